/*
 * Shows a generated list of multiple-choice questions one at a time and counts how many the user
 * answers correctly. The constructor asks QuestionMaker for the questions, builds the window and
 * calls displayQuestion. Each submit compares the chosen radio button with the question's
 * correctAnswer index, advances currentIndex and calls displayQuestion again. When currentIndex
 * passes the last question, displayQuestion hands over to showResult, which opens ResultFrame with
 * the score and disposes this window. If no questions come back, the user is sent back to
 * GradeSelectionFrame instead.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

import model.Grade;
import model.Question;
import model.QuestionMaker;

/**
 * 答题窗口类,继承自JFrame
 * 负责显示题目并处理用户的答题交互
 * 包含题目显示区域、选项按钮、提交按钮和进度显示
 */
public class QuizFrame extends JFrame {
    private static final long serialVersionUID = 1L;

    /**用户邮箱*/
    private final String email;
    /**用户当前选择的年级类型*/
    private final Grade gradeType;
    /**生成的题目列表*/
    private final List<Question> questions;
    /**当前显示的题目索引(从0开始)*/
    private int currentIndex;
    /**答对的题目数量*/
    private int correctCount;
    /**题目显示标签*/
    private JLabel questionLabel;
    /**进度标签,显示"第X/Y题"*/
    private JLabel progressLabel;
    /**选项按钮数组,A/B/C/D四个选项*/
    private JRadioButton[] optionButtons;
    /**选项按钮组,用于单选*/
    private ButtonGroup optionGroup;
    /**提交答案按钮*/
    private JButton submitButton;
    /**
     * 构造答题窗口
     * @param email 用户邮箱
     * @param gradeType 选择的年级类型
     * @param questionCount 题目数量
     */
    public QuizFrame(String email, Grade gradeType, int questionCount) {
        this.email = email;
        this.gradeType = gradeType;
        this.currentIndex = 0;
        this.correctCount = 0;

        // 生成题目
        QuestionMaker generator = new QuestionMaker();
        this.questions = generator.makeQuestions(gradeType, questionCount, email);

        // When the list is empty, the constructor opens the grade selection window and returns
        // before any component is created, so displayQuestion is never reached.
        if (questions.isEmpty()) {
            JOptionPane.showMessageDialog(null, 
                "生成题目失败,返回主界面", 
                "错误", 
                JOptionPane.ERROR_MESSAGE);
            returnToGradeSelection();
            return;
        }

        // 基本设置
        setTitle("数学学习软件 - 答题");
        setSize(900, 600);
        // Closing this window with the title-bar button ends the whole application rather than
        // returning to another screen.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLocationRelativeTo(null);
        setResizable(true);

        // 主面板
        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        // 顶部进度信息
        progressLabel = new JLabel("", SwingConstants.CENTER);
        progressLabel.setFont(new Font("微软雅黑", Font.BOLD, 14));
        mainPanel.add(progressLabel, BorderLayout.NORTH);

        // 中央题目区域
        JPanel centerPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(10, 10, 10, 10);
        gbc.fill = GridBagConstraints.HORIZONTAL;

		// 答案格式说明标签
        JLabel answerFormatLabel = new JLabel("注意：所有计算结果的答案均保留两位小数。",SwingConstants.CENTER);
        answerFormatLabel.setFont(new Font("微软雅黑", Font.ITALIC, 12));
        gbc.gridx = 0; gbc.gridy = 0; gbc.gridwidth = 2;
        centerPanel.add(answerFormatLabel, gbc);
        // The question label goes on row 1 across both columns, under the answer format note on
        // row 0.
        gbc.gridx = 0; gbc.gridy = 1; gbc.gridwidth = 2;
        // 题目标签
        questionLabel = new JLabel();
        questionLabel.setFont(new Font("Cambria Math", Font.PLAIN, 18));
        questionLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 20, 10));
        centerPanel.add(questionLabel, gbc);

        // 选项按钮
        optionGroup = new ButtonGroup();
        optionButtons = new JRadioButton[4];
        for (int i = 0; i < 4; i++) {
            optionButtons[i] = new JRadioButton();
            optionButtons[i].setFont(new Font("Cambria Math", Font.PLAIN, 14));
            optionGroup.add(optionButtons[i]);
            // Options take rows 2 to 5, one per row, each across both columns; gridwidth is reset
            // to 1 afterwards.
            gbc.gridy = i + 2;
            gbc.gridwidth = 2;
            centerPanel.add(optionButtons[i], gbc);
            gbc.gridwidth = 1;
        }

        mainPanel.add(centerPanel, BorderLayout.CENTER);

        // 底部按钮
        JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        submitButton = new JButton("提交答案");
        submitButton.setPreferredSize(new Dimension(150, 35));
        submitButton.setFont(new Font("微软雅黑", Font.BOLD, 14));
        bottomPanel.add(submitButton);

        mainPanel.add(bottomPanel, BorderLayout.SOUTH);

        add(mainPanel);

        // 事件监听
        submitButton.addActionListener(e -> handleSubmit());

        // 显示第一题
        displayQuestion();
    }
    /**
     * 显示当前题目
     * 更新题目标签、进度信息和选项按钮文字
     */
    private void displayQuestion() {
        // This check makes displayQuestion also the end-of-quiz hook, since handleSubmit calls it
        // right after incrementing currentIndex.
        if (currentIndex >= questions.size()) {
            // 已完成所有题目
            showResult();
            return;
        }

        Question question = questions.get(currentIndex);

        // 更新进度和题目文本
        progressLabel.setText(String.format("第 %d/%d 题", currentIndex + 1, questions.size()));
        // The HTML body with a fixed width lets long question text wrap inside the label instead
        // of widening the window.
        questionLabel.setText("<html><body style='width: 500px'>" + question.questionText() + "</body></html>");

        // 清空选择
        optionGroup.clearSelection();

        // 更新选项
        String[] options = question.options();
        // Exactly four options are read, so each Question must supply at least four. The selection
        // is cleared just before this so the previous answer does not stay selected.
        for (int i = 0; i < 4; i++) {
            optionButtons[i].setText(options[i]);
        }

        submitButton.setEnabled(true);
    }
    /**
     * 处理提交答案事件
     * 检查答案正确性,跳转到下一题或显示结果
     */
    private void handleSubmit() {
        // 检查是否选择了答案
        int selectedIndex = -1;
        // Because the buttons share one ButtonGroup, at most one is selected and the first match
        // is the choice. A value of -1 means nothing was chosen.
        for (int i = 0; i < 4; i++) {
            if (optionButtons[i].isSelected()) {
                selectedIndex = i;
                break;
            }
        }

        if (selectedIndex == -1) {
            JOptionPane.showMessageDialog(this, "请选择一个答案", "提示", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // 检查答案是否正确
        Question question = questions.get(currentIndex);
        // correctAnswer is compared as a 0-based option index, 0 for the first button through 3
        // for the last.
        if (selectedIndex == question.correctAnswer()) {
            correctCount++;
        }

        // 进入下一题
        currentIndex++;
        displayQuestion();
    }
    /**
     * 显示结果
     */
    private void showResult() {
        // The percentage is truncated, not rounded. For example, 7 correct out of 9 gives 77.77...
        // and a score of 77.
        double percentage = (double) correctCount / questions.size() * 100;
        int score = (int) percentage;

        // 打开结果界面
        ResultFrame resultFrame = new ResultFrame(email, gradeType, score, correctCount, questions.size());
        resultFrame.setVisible(true);
        dispose();
    }
    /**
     * 返回年级选择界面
     */
    private void returnToGradeSelection() {
        GradeSelectionFrame frame = new GradeSelectionFrame(email, gradeType);
        frame.setVisible(true);
        dispose();
    }
}
