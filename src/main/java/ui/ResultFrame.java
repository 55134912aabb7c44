/*
 * Shows the outcome of one finished quiz: the score, the number answered correctly and the total,
 * all computed by the caller. It also lets the user go back to choosing a grade. The continue
 * button is the only way forward; it opens a grade-selection frame for the same email and grade,
 * then disposes this frame.
 */
package ui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import model.Grade;

/**
 * 答题结果窗口类,继承自JFrame
 * 显示得分和答对题数,并可返回年级选择界面继续答题
 */
public class ResultFrame extends JFrame {
    private static final long serialVersionUID = 1L;

    /**
     * 构造答题结果窗口
     * @param email 用户邮箱
     * @param gradeType 本次答题的年级类型
     * @param score 得分(百分制)
     * @param correctCount 答对的题目数量
     * @param total 题目总数
     */
    public ResultFrame(String email, Grade gradeType, int score, int correctCount, int total) {
        setTitle("数学学习软件 - 答题结果");
        setSize(600, 400);
        // Closing this window ends the whole program, not just this window.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLocationRelativeTo(null);
        setResizable(true);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(10, 10, 10, 10);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // gridx stays 0 for all three rows and only gridy changes, so the components stack in one
        // column.
        gbc.gridx = 0;

        // 得分
        JLabel scoreLabel = new JLabel("得分: " + score, SwingConstants.CENTER);
        scoreLabel.setFont(new Font("微软雅黑", Font.BOLD, 24));
        gbc.gridy = 0;
        panel.add(scoreLabel, gbc);

        // 答对题数
        JLabel countLabel = new JLabel("答对 " + correctCount + "/" + total + " 题", SwingConstants.CENTER);
        countLabel.setFont(new Font("微软雅黑", Font.PLAIN, 16));
        gbc.gridy = 1;
        panel.add(countLabel, gbc);

        // 继续答题按钮
        JButton continueButton = new JButton("继续答题");
        continueButton.setPreferredSize(new Dimension(150, 35));
        continueButton.setFont(new Font("微软雅黑", Font.BOLD, 14));
        gbc.gridy = 2;
        // Switching fill to NONE keeps the button at its preferred 150 by 35 size instead of
        // stretching it across the column like the labels above it.
        gbc.fill = GridBagConstraints.NONE;
        panel.add(continueButton, gbc);

        add(panel);

        continueButton.addActionListener(e -> {
            // The next frame is opened before this one is disposed, so a window stays on screen
            // throughout.
            new GradeSelectionFrame(email, gradeType).setVisible(true);
            dispose();
        });
    }
}
