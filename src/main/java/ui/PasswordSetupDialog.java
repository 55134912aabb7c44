/*
 * Runs the second registration step as a modal dialog for an email address that has already been
 * verified. The user enters a password twice, a username and a grade. Pressing the confirm button
 * or Enter runs handleConfirm, which checks the inputs in a fixed order and stops at the first
 * failure with an error box. Otherwise it passes everything to UserManager.register. Only a
 * successful register sets registrationComplete and disposes the dialog, so the caller must read
 * isRegistrationComplete after setVisible(true) returns to learn whether an account was created.
 */
package ui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import model.Grade;
import model.UserManager;

/**
 * 密码设置对话框类,继承自JDialog
 * 负责用户注册的第二步:设置密码、用户名和年级
 * 包含布局组件、密码验证逻辑和注册完成跳转
 */
public class PasswordSetupDialog extends JDialog {
    private static final long serialVersionUID = 1L;
    /**密码格式正则表达式:6-10位,必须包含大小写字母和数字*/
    private static final Pattern PASSWORD_PATTERN = Pattern.compile("^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)[a-zA-Z0-9]{6,10}$");

    private final JTextField usernameField;/**用户名输入框*/
    private final JPasswordField password1Field;/**密码输入框*/
    private final JPasswordField password2Field;/**确认密码输入框*/
    private final JComboBox<String> gradeComboBox;/**年级选择下拉框*/
    private final JButton confirmButton;/**确认注册按钮*/
    private final UserManager userManager;/**用户管理器*/

    /**已验证的邮箱*/
    private final String email;
    /**注册是否完成*/
    private boolean registrationComplete;
    /**
     * 构造密码设置对话框
     * @param parent 父窗口
     * @param userManager 用户管理器
	 * @param email 用户已验证的邮箱地址
     */
    public PasswordSetupDialog(Frame parent, UserManager userManager, String email) {
        super(parent, "设置密码和用户名", true);
        this.userManager = userManager;
        this.email = email;
        // Stays false unless registration succeeds, so closing the window any other way reports no
        // completion to the caller.
        this.registrationComplete = false;
        
        // 基本设置
        setSize(600, 420);
        setLocationRelativeTo(parent);
        setResizable(true);

        // 面板
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.fill = GridBagConstraints.HORIZONTAL;

        // 密码要求说明
        JLabel infoLabel = new JLabel("<html>密码要求:<br>" +
                "1. 长度 6-10位<br>" +
                "2. 必须包含大写字母<br>" +
                "3. 必须包含小写字母<br>" +
                "4. 必须包含数字<br>" +
                "5. 不能包含其他特殊字符</html>");
        infoLabel.setFont(new Font("微软雅黑", Font.PLAIN, 11));
        
        gbc.gridx = 0; gbc.gridy = 0; gbc.gridwidth = 2;
        panel.add(infoLabel, gbc);

        // 密码输入
        gbc.gridwidth = 1;
        gbc.gridy = 1;
        panel.add(new JLabel("输入密码:"), gbc);
        
        password1Field = new JPasswordField(20);
        // The input column gets weightx 1.0 so the fields take the extra width. weightx is reset
        // to 0 before each following label so the label column stays narrow.
        gbc.gridx = 1; gbc.weightx = 1.0;
        panel.add(password1Field, gbc);

        // 确认密码
        gbc.weightx = 0; gbc.gridx = 0; gbc.gridy = 2;
        panel.add(new JLabel("确认密码:"), gbc);
        
        password2Field = new JPasswordField(20);
        gbc.gridx = 1; gbc.weightx = 1.0;
        panel.add(password2Field, gbc);

        // 用户名输入
        gbc.weightx = 0; gbc.gridx = 0; gbc.gridy = 3;
        panel.add(new JLabel("设置用户名:"), gbc);
        
        usernameField = new JTextField(20);
        gbc.gridx = 1; gbc.weightx = 1.0;
        panel.add(usernameField, gbc);

        // 年级选择
        gbc.weightx = 0; gbc.gridx = 0; gbc.gridy = 4;
        panel.add(new JLabel("选择年级:"), gbc);
        
        // These labels must match the case strings in getSelectedGradeType, which maps them to
        // Grade values.
        String[] grades = {"小学", "初中", "高中"};
        gradeComboBox = new JComboBox<>(grades);
        gbc.gridx = 1; gbc.weightx = 1.0;
        panel.add(gradeComboBox, gbc);

        // 确认按钮
        gbc.weightx = 0;
        confirmButton = new JButton("确认注册");
        confirmButton.setPreferredSize(new Dimension(120, 30));
        gbc.gridx = 0; gbc.gridy = 5; gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.CENTER;
        panel.add(confirmButton, gbc);

        add(panel);

        // 事件监听
        confirmButton.addActionListener(e -> handleConfirm());
        
        // Makes Enter in any field trigger the confirm button, the same as a click.
        getRootPane().setDefaultButton(confirmButton);
    }
    /**
     * 处理确认注册按钮点击事件
     */
    private void handleConfirm() {
        String password1 = new String(password1Field.getPassword());
        String password2 = new String(password2Field.getPassword());
        // Only the username is trimmed. The passwords are compared and checked exactly as typed,
        // so a trailing space makes a password fail the pattern.
        String username = usernameField.getText().trim();

        if (username.isEmpty() || password1.isEmpty() || password2.isEmpty()) {
            showError("用户名和密码不能为空");
            return;
        }

        // The username lookup comes before the password checks, so a taken name is reported even
        // when the passwords also differ.
        if (userManager.usernameExists(username)) {
            showError("该用户名已被使用，请更换一个");
            return;
        }

        if (!password1.equals(password2)) {
            showError("两次输入的密码不一致");
            return;
        }

        if (!PASSWORD_PATTERN.matcher(password1).matches()) {
            showError("密码不符合要求:\n长度6-10位, 必须包含大小写字母和数字, 且不能包含特殊字符");
            return;
        }

        // 注册
        Grade gradeType = getSelectedGradeType();
        // A false result is shown as a possibly taken email. The dialog stays open so the user can
        // change the inputs and try again.
        boolean success = userManager.register(email, password1, gradeType, username);
        
        if (success) {
            JOptionPane.showMessageDialog(this, 
                "注册成功！请返回登录。", 
                "成功", 
                JOptionPane.INFORMATION_MESSAGE);
            // Set before dispose so that the caller, unblocked when this modal dialog closes,
            // reads true.
            registrationComplete = true;
            dispose();
        } else {
            showError("注册失败，该邮箱可能已被注册");
        }
    }
    /**
    * 获取选中的年级类型
    * @return Grade枚举值
    */
    private Grade getSelectedGradeType() {
        // Any label not listed falls back to Grade.primary, though the fixed combo box items never
        // produce one.
        String selected = (String) gradeComboBox.getSelectedItem();
        switch (selected) {
            case "小学": return Grade.primary;
            case "初中": return Grade.middle;
            case "高中": return Grade.high;
            default: return Grade.primary;
        }
    }
    /**
     * 显示错误消息对话框
     * @param message 错误消息
     */
    private void showError(String message) {
        JOptionPane.showMessageDialog(this, message, "错误", JOptionPane.ERROR_MESSAGE);
    }
    /**
     * 判断注册是否完成
     * @return true表示注册完成,false表示未完成或取消
     */
    public boolean isRegistrationComplete() {
        return registrationComplete;
    }
}
