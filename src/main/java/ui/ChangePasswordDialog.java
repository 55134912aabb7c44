/*
 * Modal dialog that checks a new password twice and against fixed format rules, then asks a
 * UserManager to replace the stored hash for the given email. It builds its own UserManager, so it
 * reads the user file when opened and shares account state with other windows only through that
 * file. On success it shows a message and closes. On any failure it reports the reason and stays
 * open for another try.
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
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import model.UserManager;

public class ChangePasswordDialog extends JDialog {
    private static final long serialVersionUID = 1L;
    /**
     * Example: "Abc123" passes. "abc123" lacks an upper-case letter, "Abc12345678" is 11
     * characters, and "Abc12!" has a character outside a-z, A-Z and 0-9.
     */
    private static final Pattern PASSWORD_PATTERN = Pattern.compile("^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)[a-zA-Z0-9]{6,10}$");
    
    private final JPasswordField oldPasswordField;
    private final JPasswordField newPassword1Field;
    private final JPasswordField newPassword2Field;
    private final JButton confirmButton;
    private final UserManager userManager;
    private final String email;

    public ChangePasswordDialog(Frame parent, String email) {
        super(parent, "修改密码", true);
        this.email = email;
        this.userManager = new UserManager();
        
        setSize(600, 360);
        setLocationRelativeTo(parent);
        setResizable(true);

        // 创建主面板
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.fill = GridBagConstraints.HORIZONTAL;

        // 提示信息
        JLabel infoLabel = new JLabel("<html>新密码要求:<br>" +
                "1. 长度 6-10位<br>" +
                "2. 必须包含大写字母<br>" +
                "3. 必须包含小写字母<br>" +
                "4. 必须包含数字<br>" +
                "5. 不能包含特殊字符</html>");
        infoLabel.setFont(new Font("微软雅黑", Font.PLAIN, 11));
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 2;
        panel.add(infoLabel, gbc);

        // 重置gridwidth
        gbc.gridwidth = 1;

        // 原密码
        gbc.gridy = 1;
        // gridx is still 0 from the info row, so this label lands in the first column.
        panel.add(new JLabel("原密码:"), gbc);
        oldPasswordField = new JPasswordField(20);
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        panel.add(oldPasswordField, gbc);

        // 新密码
        gbc.weightx = 0;
        gbc.gridx = 0;
        gbc.gridy = 2;
        panel.add(new JLabel("新密码:"), gbc);
        newPassword1Field = new JPasswordField(20);
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        panel.add(newPassword1Field, gbc);

        // 确认新密码
        gbc.weightx = 0;
        gbc.gridx = 0;
        gbc.gridy = 3;
        panel.add(new JLabel("确认新密码:"), gbc);
        newPassword2Field = new JPasswordField(20);
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        panel.add(newPassword2Field, gbc);

        // 确认按钮
        gbc.weightx = 0;
        confirmButton = new JButton("确认修改");
        confirmButton.setPreferredSize(new Dimension(120, 30));
        gbc.gridx = 0;
        gbc.gridy = 4;
        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.CENTER;
        panel.add(confirmButton, gbc);

        add(panel);

        // 添加事件监听器
        confirmButton.addActionListener(e -> handleConfirm());

        // 设置回车键默认按钮
        getRootPane().setDefaultButton(confirmButton);
    }

    private void handleConfirm() {
        // getPassword returns a char array; converting it to String is what the equality and regex
        // checks below need.
        String oldPassword = new String(oldPasswordField.getPassword());
        String newPassword1 = new String(newPassword1Field.getPassword());
        String newPassword2 = new String(newPassword2Field.getPassword());

        // 验证输入
        if (oldPassword.isEmpty() || newPassword1.isEmpty() || newPassword2.isEmpty()) {
            showError("所有字段都不能为空");
            return;
        }

        if (!newPassword1.equals(newPassword2)) {
            showError("两次输入的新密码不一致");
            return;
        }

        // The old password is not held to this format. It is only verified by changePassword,
        // after the new one passes.
        if (!PASSWORD_PATTERN.matcher(newPassword1).matches()) {
            showError("新密码不符合要求:\n长度6-10位, 必须包含大小写字母和数字, 且不能包含特殊字符");
            return;
        }

        // 尝试修改密码
        if (userManager.changePassword(email, oldPassword, newPassword1)) {
            JOptionPane.showMessageDialog(this, "密码修改成功!", "成功", JOptionPane.INFORMATION_MESSAGE);
            // Closing only on success keeps the typed values available for correction after an
            // error.
            dispose();
        } else {
            // changePassword returns false both for a wrong old password and for an email with no
            // account, and both end in this message.
            showError("原密码错误");
        }
    }

    private void showError(String message) {
        JOptionPane.showMessageDialog(this, message, "错误", JOptionPane.ERROR_MESSAGE);
    }
}
