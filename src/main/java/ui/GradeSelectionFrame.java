/*
 * Main menu shown after login: the user picks a grade and a question count, then starts a quiz,
 * opens settings or logs out. The chosen grade lives only in currentGrade, which the combo box
 * listener updates and startQuiz passes on with the email; nothing here writes it back to stored
 * user data. The combo box labels and getGradeName must use the same three strings, since the
 * initial selection and updateGrade translate between them. Starting a quiz or logging out shows
 * the next window before disposing this one.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

import model.Grade;
import model.UserManager;

public class GradeSelectionFrame extends JFrame {
    private static final long serialVersionUID = 1L;
    private final String email;
    private final String username;
    private Grade currentGrade;

    private final JLabel gradeLabel;
    private final JComboBox<String> gradeComboBox;
    private final JSpinner questionSpinner;
    private final JButton startButton;
    private final JButton userSettingsButton;
    private final JButton logoutButton;

    /**
     * Used where only an email is known, so the welcome line shows the email.
     */
    public GradeSelectionFrame(String email, Grade initialGrade) {
        this(email, initialGrade, email); // 默认使用email作为username
    }
    
    public GradeSelectionFrame(UserManager.UserInfo userInfo) {
        this(userInfo.getEmail(), userInfo.getGrade(), userInfo.getUsername());
    }
    
    private GradeSelectionFrame(String email, Grade initialGrade, String username) {
        this.email = email;
        this.username = username;
        this.currentGrade = initialGrade;
        
        setTitle("数学学习软件 - 选择年级");
        setSize(700, 450);
        // EXIT_ON_CLOSE ends the program when this window is closed directly, unlike the dispose
        // calls made by the buttons.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLocationRelativeTo(null);
        setResizable(true);

        // 创建主面板
        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        // 顶部面板 - 显示欢迎信息和用户设置按钮
        JPanel topPanel = new JPanel(new BorderLayout());
        
        JLabel welcomeLabel = new JLabel("欢迎, " + username, SwingConstants.LEFT);
        welcomeLabel.setFont(new Font("微软雅黑", Font.BOLD, 16));
        topPanel.add(welcomeLabel, BorderLayout.WEST);

        userSettingsButton = new JButton("用户设置");
        JPanel topRightPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        topRightPanel.add(userSettingsButton);
        topPanel.add(topRightPanel, BorderLayout.EAST);

        // 添加当前年级显示
        gradeLabel = new JLabel("当前年级: " + getGradeName(currentGrade), SwingConstants.CENTER);
        gradeLabel.setFont(new Font("微软雅黑", Font.PLAIN, 14));
        gradeLabel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        topPanel.add(gradeLabel, BorderLayout.SOUTH);

        mainPanel.add(topPanel, BorderLayout.NORTH);

        // 中间面板 - 年级和题目选择
        JPanel centerPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(10, 5, 10, 5);
        gbc.fill = GridBagConstraints.HORIZONTAL;

        // 年级选择
        gbc.gridx = 0;
        gbc.gridy = 0;
        centerPanel.add(new JLabel("选择年级:"), gbc);

        String[] grades = {"小学", "初中", "高中"};
        gradeComboBox = new JComboBox<>(grades);
        // Set before the listener is attached below, so this initial selection does not run
        // updateGrade.
        gradeComboBox.setSelectedItem(getGradeName(currentGrade));
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        centerPanel.add(gradeComboBox, gbc);

        // 题目数量选择
        gbc.weightx = 0;
        gbc.gridx = 0;
        gbc.gridy = 1;
        centerPanel.add(new JLabel("题目数量:"), gbc);

        // Value 10, minimum 10, maximum 30, step 1. With typing turned off below, the arrows are
        // the only input and keep the count inside that range.
        SpinnerNumberModel spinnerModel = new SpinnerNumberModel(10, 10, 30, 1);
        questionSpinner = new JSpinner(spinnerModel);
        
        // 禁用手动输入
        JSpinner.DefaultEditor editor = (JSpinner.DefaultEditor) questionSpinner.getEditor();
        editor.getTextField().setEditable(false);
        
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        centerPanel.add(questionSpinner, gbc);

        // 开始按钮
        gbc.weightx = 0;
        startButton = new JButton("开始答题");
        startButton.setPreferredSize(new Dimension(200, 40));
        startButton.setFont(new Font("微软雅黑", Font.BOLD, 14));
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.CENTER;
        centerPanel.add(startButton, gbc);

        mainPanel.add(centerPanel, BorderLayout.CENTER);

        // 底部面板 - 退出按钮
        JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 0));
        logoutButton = new JButton("退出登录");
        bottomPanel.add(logoutButton);
        mainPanel.add(bottomPanel, BorderLayout.SOUTH);

        add(mainPanel);

        // 添加事件监听器
        startButton.addActionListener(e -> startQuiz());
        userSettingsButton.addActionListener(e -> openUserSettings());
        logoutButton.addActionListener(e -> logout());
        gradeComboBox.addActionListener(e -> updateGrade());
    }

    private void updateGrade() {
        String selected = (String) gradeComboBox.getSelectedItem();
        // A label outside the three cases leaves currentGrade unchanged, so the label below
        // repeats the previous grade.
        switch (selected) {
            case "小学":
                currentGrade = Grade.primary;
                break;
            case "初中":
                currentGrade = Grade.middle;
                break;
            case "高中":
                currentGrade = Grade.high;
                break;
        }
        gradeLabel.setText("当前年级: " + getGradeName(currentGrade));
    }

    private void startQuiz() {
        // The spinner's number model holds an Integer, so the cast unboxes it.
        int questionCount = (int) questionSpinner.getValue();
        QuizFrame quizFrame = new QuizFrame(email, currentGrade, questionCount);
        quizFrame.setVisible(true);
        // Disposing only after the quiz window is visible keeps at least one window open
        // throughout.
        this.dispose();
    }

    private void openUserSettings() {
        // Passes the same email and username this frame was built with.
        UserSettingsDialog dialog = new UserSettingsDialog(this, email, username);
        dialog.setVisible(true);
    }

    private void logout() {
        int confirm = JOptionPane.showConfirmDialog(
                this,
                "确定要退出登录吗?",
                "确认",
                JOptionPane.YES_NO_OPTION
        );

        // Any answer but Yes, including closing the prompt, keeps the user on this frame.
        if (confirm == JOptionPane.YES_OPTION) {
            // A new LoginFrame builds a new UserManager, which rereads the user file and so sees
            // changes saved by other windows.
            LoginFrame loginFrame = new LoginFrame();
            loginFrame.setVisible(true);
            this.dispose();
        }
    }

    /**
     * Inverse of updateGrade's mapping; the default branch covers any other grade value.
     */
    private String getGradeName(Grade grade) {
        switch (grade) {
            case primary:
                return "小学";
            case middle:
                return "初中";
            case high:
                return "高中";
            default:
                return "未知";
        }
    }
}
