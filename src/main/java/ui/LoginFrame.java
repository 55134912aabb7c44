/*
 * Start window that signs a user in by email or username and opens the grade menu, or opens
 * registration. It owns one UserManager, loaded from the user file when the frame is built, and
 * hands that same instance to the registration dialog. A successful login passes the returned
 * account to GradeSelectionFrame and disposes this frame.
 */
package ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import model.UserManager;

public class LoginFrame extends JFrame {
    private static final long serialVersionUID = 1L;
    private final JTextField accountField;
    private final JPasswordField passwordField;
    private final JButton loginButton;
    private final JButton registerButton;
    private final UserManager userManager;

    public LoginFrame() {
        // Built before any component, so handleLogin and handleRegister always have it.
        this.userManager = new UserManager();
        
        setTitle("数学学习软件 - 登录");
        setSize(600, 450);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLocationRelativeTo(null);
        setResizable(true);

        // 创建主面板
        JPanel mainPanel = new JPanel(new GridBagLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.fill = GridBagConstraints.HORIZONTAL;

        // 标题
        JLabel titleLabel = new JLabel("小初高数学学习系统", SwingConstants.CENTER);
        titleLabel.setFont(new Font("微软雅黑", Font.BOLD, 20));
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 2;
        mainPanel.add(titleLabel, gbc);

        // 添加提示
        JLabel hintLabel = new JLabel("支持邮箱或用户名登录", SwingConstants.CENTER);
        hintLabel.setFont(new Font("微软雅黑", Font.PLAIN, 11));
        hintLabel.setForeground(Color.GRAY);
        gbc.gridy = 1;
        mainPanel.add(hintLabel, gbc);

        // 重置gridwidth
        gbc.gridwidth = 1;

        // 账号输入
        gbc.gridy = 2;
        mainPanel.add(new JLabel("账号:"), gbc);
        // The label column keeps weightx 0 while the field column gets 1.0, so extra width goes to
        // the inputs.
        accountField = new JTextField(25);
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        mainPanel.add(accountField, gbc);

        // 密码输入
        gbc.weightx = 0;
        gbc.gridx = 0;
        gbc.gridy = 3;
        mainPanel.add(new JLabel("密码:"), gbc);
        passwordField = new JPasswordField(25);
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        mainPanel.add(passwordField, gbc);

        // 按钮面板
        gbc.weightx = 0;
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 0));
        loginButton = new JButton("登录");
        registerButton = new JButton("注册");
        loginButton.setPreferredSize(new Dimension(100, 30));
        registerButton.setPreferredSize(new Dimension(100, 30));
        buttonPanel.add(loginButton);
        buttonPanel.add(registerButton);

        gbc.gridx = 0;
        gbc.gridy = 4;
        gbc.gridwidth = 2;
        mainPanel.add(buttonPanel, gbc);

        add(mainPanel);

        // 添加事件监听器
        loginButton.addActionListener(e -> handleLogin());
        registerButton.addActionListener(e -> handleRegister());

        // 设置回车键默认按钮
        getRootPane().setDefaultButton(loginButton);
    }

    private void handleLogin() {
        // The account is trimmed but the password is not, so spaces around a password count as
        // part of it.
        String account = accountField.getText().trim();
        String password = new String(passwordField.getPassword());

        // Blank input is rejected here, so no lookup or hashing runs for it.
        if (account.isEmpty() || password.isEmpty()) {
            JOptionPane.showMessageDialog(this, "账号和密码不能为空", "错误", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Tries the text as an email first, then as a username. A null result covers both an
        // unknown account and a wrong password, which share one message.
        UserManager.UserInfo userInfo = userManager.loginWithEmailOrUsername(account, password);
        if (userInfo != null) {
            // 登录成功，打开年级选择界面
            openGradeSelection(userInfo);
        } else {
            JOptionPane.showMessageDialog(this, "账号或密码错误", "登录失败", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void handleRegister() {
        // The dialog receives this frame's own UserManager instance, not a freshly loaded one.
        RegisterDialog dialog = new RegisterDialog(this, userManager);
        dialog.setVisible(true);
    }

    private void openGradeSelection(UserManager.UserInfo userInfo) {
        GradeSelectionFrame gradeFrame = new GradeSelectionFrame(userInfo);
        gradeFrame.setVisible(true);
        // Disposed only after the grade menu is visible, so a window stays open throughout.
        this.dispose();
    }
}
