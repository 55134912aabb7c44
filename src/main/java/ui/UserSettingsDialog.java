/*
 * Modal dialog that shows a user's email and username as read-only labels in a two-column grid,
 * and opens the password-change dialog from its only button. It keeps no state of its own; the
 * email it was given is passed on to the password dialog.
 */
package ui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * 用户设置对话框类,继承自JDialog
 * 显示用户的邮箱和用户名,并可打开修改密码对话框
 */
public class UserSettingsDialog extends JDialog {
    private static final long serialVersionUID = 1L;

    /**
     * 构造用户设置对话框
     * @param parent 父窗口
     * @param email 用户邮箱
     * @param username 用户名
     */
    public UserSettingsDialog(Frame parent, String email, String username) {
        // The true flag makes the dialog modal, so setVisible on it blocks the caller until it is
        // closed.
        super(parent, "用户设置", true);

        setSize(400, 250);
        setLocationRelativeTo(parent);
        setResizable(true);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.fill = GridBagConstraints.HORIZONTAL;

        // 邮箱
        gbc.gridx = 0;
        gbc.gridy = 0;
        panel.add(new JLabel("邮箱:"), gbc);
        JLabel emailLabel = new JLabel(email);
        emailLabel.setFont(new Font("微软雅黑", Font.PLAIN, 12));
        gbc.gridx = 1;
        // Weight 1.0 on the value column lets it take the extra width when the dialog is resized.
        gbc.weightx = 1.0;
        panel.add(emailLabel, gbc);

        // 用户名
        gbc.weightx = 0;
        gbc.gridx = 0;
        gbc.gridy = 1;
        panel.add(new JLabel("用户名:"), gbc);
        JLabel usernameLabel = new JLabel(username);
        usernameLabel.setFont(new Font("微软雅黑", Font.PLAIN, 12));
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        panel.add(usernameLabel, gbc);

        // 修改密码按钮
        gbc.weightx = 0;
        JButton changePasswordButton = new JButton("修改密码");
        changePasswordButton.setPreferredSize(new Dimension(120, 30));
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.CENTER;
        panel.add(changePasswordButton, gbc);

        add(panel);

        // The password dialog is owned by the parent frame passed in, not by this dialog, and
        // receives only the email.
        changePasswordButton.addActionListener(e -> new ChangePasswordDialog(parent, email).setVisible(true));
    }
}
