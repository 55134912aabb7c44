/*
 * Runs the first registration step: it checks the email, sends a six-digit code by mail and, once
 * the user types that code back, opens PasswordSetupDialog for the same address.
 * sendVerificationCode validates the input, stores a fresh code in generatedCode and sends the
 * mail on a SwingWorker so the dialog stays responsive. Only a successful send unlocks the code
 * field and verify button. verifyCode compares the typed code with generatedCode.
 * openPasswordDialog closes this dialog only if the password step reports completion.
 */
package ui;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.security.SecureRandom;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import model.UserManager;

/**
 * 注册对话框类,继承自JDialog
 * 负责用户注册的第一步:邮箱验证
 * 包含邮箱输入、发送验证码、验证码输入等功能
 */
public class RegisterDialog extends JDialog {
    private static final long serialVersionUID = 1L;
    /**QQ邮箱格式验证正则表达式*/
    private static final Pattern EMAIL_PATTERN = 
        Pattern.compile("^[A-Za-z0-9+_.-]+@qq\\.com$");

    /**
     * Host, port and password can be set at launch with -Dsmtp.host, -Dsmtp.port and
     * -Dsmtp.password. Each falls back to the default given here when the property is absent.
     */
    private static final String SMTP_HOST = System.getProperty("smtp.host", "smtp.qq.com");
    private static final String SMTP_PORT = System.getProperty("smtp.port", "587");
    private static final String FROM_EMAIL = "sender@mail.example";// 修改为自己的邮箱
    private static final String EMAIL_PASSWORD = System.getProperty("smtp.password", "YOUR_SMTP_AUTH_CODE");// 启动时用 -Dsmtp.password 给出"授权码"
    
    private final JTextField emailField;/**邮箱输入框*/
    private final JTextField codeField;/**验证码输入框*/
    private final JButton sendCodeButton;/**发送验证码按钮*/
    private final JButton verifyButton;/**验证按钮*/
    private final UserManager userManager;/**用户管理器*/
    /** 当前生成的验证码*/
    private String generatedCode;
    /**
     * 构造注册对话框
     * @param parent 父窗口
     * @param userManager 用户管理器
     */
    public RegisterDialog(Frame parent, UserManager userManager) {
        super(parent, "用户注册", true);
        this.userManager = userManager;
        
        setSize(600, 300);
        setLocationRelativeTo(parent);
        setResizable(false);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.fill = GridBagConstraints.HORIZONTAL;

        // 邮箱输入
        gbc.gridx = 0; gbc.gridy = 0;
        panel.add(new JLabel("邮箱:"), gbc);
        
        emailField = new JTextField(25);
        gbc.gridx = 1; gbc.gridwidth = 2;
        panel.add(emailField, gbc);
        
        sendCodeButton = new JButton("发送验证码");
        gbc.gridx = 3; gbc.gridwidth = 1;
        panel.add(sendCodeButton, gbc);

        // 验证码输入
        gbc.gridx = 0; gbc.gridy = 1;
        panel.add(new JLabel("验证码:"), gbc);
        
        codeField = new JTextField(25);
        // The code field and verify button start disabled and are enabled only after a code has
        // been mailed, so verification cannot run before generatedCode is set.
        codeField.setEnabled(false);
        gbc.gridx = 1; gbc.gridwidth = 2;
        panel.add(codeField, gbc);
        
        verifyButton = new JButton("验证");
        verifyButton.setEnabled(false);
        gbc.gridx = 3; gbc.gridwidth = 1;
        panel.add(verifyButton, gbc);

        add(panel);

        // 事件监听
        sendCodeButton.addActionListener(e -> sendVerificationCode());
        verifyButton.addActionListener(e -> verifyCode());
    }
    /**
     * 发送验证码到用户邮箱
     * 验证邮箱格式和可用性,生成验证码并发送
     */
    private void sendVerificationCode() {
        String email = emailField.getText().trim();

        if (email.isEmpty()) {
            showError("邮箱不能为空");
            return;
        }

        if (!EMAIL_PATTERN.matcher(email).matches()) {
            showError("请输入有效的QQ邮箱(以@qq.com结尾)");
            return;
        }

        // An address already registered is rejected before any code is generated or mail is sent.
        if (userManager.userExists(email)) {
            showError("该邮箱已注册");
            return;
        }

        // 生成6位验证码
        generatedCode = generateCode();
        
        // 禁用按钮，显示发送中
        sendCodeButton.setEnabled(false);
        // Disabling the button while sending stops a second click from starting another send and
        // replacing generatedCode.
        sendCodeButton.setText("发送中...");

        // 在新线程中发送邮件
        SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() {
                // Runs off the event thread, so the SMTP exchange does not freeze the dialog.
                // generatedCode is read here after being set on the event thread above.
                return sendEmail(email, generatedCode);
            }

            @Override
            protected void done() {
                try {
                    // done runs on the event thread. get returns the sendEmail result, or throws
                    // if doInBackground threw, which the catch below treats like a failed send.
                    boolean success = get();
                    if (success) {
                        JOptionPane.showMessageDialog(RegisterDialog.this, 
                            "验证码已发送到您的邮箱，请查收！", 
                            "发送成功", 
                            JOptionPane.INFORMATION_MESSAGE);
                        // Locking the email field keeps the address that received the code.
                        // openPasswordDialog re-reads this field, so the registered email is the
                        // verified one. The send button stays disabled, so one dialog sends at
                        // most one successful code.
                        emailField.setEnabled(false);
                        codeField.setEnabled(true);
                        verifyButton.setEnabled(true);
                        sendCodeButton.setText("已发送");
                    } else {
                        showError("验证码发送失败，请检查邮箱地址或稍后重试");
                        sendCodeButton.setEnabled(true);
                        sendCodeButton.setText("发送验证码");
                    }
                } catch (Exception e) {
                    showError("验证码发送失败: " + e.getMessage());
                    sendCodeButton.setEnabled(true);
                    sendCodeButton.setText("发送验证码");
                }
            }
        };
        worker.execute();
    }
    /**
     * 使用SMTP协议发送验证码邮件
     * @param toEmail 目标邮箱地址
     * @param code 验证码
     * @return true表示发送成功,false表示失败
     */
    private boolean sendEmail(String toEmail, String code) {
        try {
            Properties props = new Properties();
            props.put("mail.smtp.host", SMTP_HOST);
            props.put("mail.smtp.port", SMTP_PORT);
            props.put("mail.smtp.auth", "true");
            // Sends with SMTP authentication and STARTTLS. A new Session is built on each call,
            // with the Authenticator supplying the sender credentials.
            props.put("mail.smtp.starttls.enable", "true");

            Session session = Session.getInstance(props, new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(FROM_EMAIL, EMAIL_PASSWORD);
                }
            });

            Message message = new MimeMessage(session);
            message.setFrom(new InternetAddress(FROM_EMAIL));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toEmail));
            message.setSubject("注册验证码");
            
            String content = String.format(
                "<html><body>" +
                "<h2>欢迎注册</h2>" +
                "<p>您的验证码是：<strong style='font-size: 24px; color: #007bff;'>%s</strong></p>" +
                "<p>验证码有效期为10分钟，请及时使用。</p>" +
                "<p>如果这不是您的操作，请忽略此邮件。</p>" +
                "</body></html>", 
                code
            );
            
            message.setContent(content, "text/html; charset=utf-8");
            
            // Any MessagingException, such as an authentication or connection failure, is printed
            // and reported as false. Other exceptions propagate to done through get.
            Transport.send(message);
            return true;
            
        } catch (MessagingException e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * 验证用户输入的验证码
     * 验证成功后打开密码设置对话框
     */
    private void verifyCode() {
        String inputCode = codeField.getText().trim();
        
        if (inputCode.isEmpty()) {
            showError("请输入验证码");
            return;
        }
        
        // An exact string comparison, so leading zeros count: for a code of 000042, typing 42 is
        // rejected.
        if (!inputCode.equals(generatedCode)) {
            showError("验证码错误");
            return;
        }

        // 验证通过，打开密码设置对话框
        openPasswordDialog();
    }
    /**
     * 打开密码设置对话框
     */
    private void openPasswordDialog() {
        String email = emailField.getText().trim();
        PasswordSetupDialog passwordDialog = 
            new PasswordSetupDialog((Frame) getOwner(), userManager, email);
        // The password dialog is modal, so this call blocks until it closes, and only then is its
        // completion flag read. If the user closes it without registering, this dialog stays open
        // and the code can be verified again.
        passwordDialog.setVisible(true);
        
        if (passwordDialog.isRegistrationComplete()) {
            dispose();
        }
    }
    /**
     * 生成6位验证码
     * @return 6位数字验证码字符串
     */
    private String generateCode() {
        // nextInt(1000000) yields 0 to 999999 and %06d pads to six digits, so 42 becomes 000042.
        return String.format("%06d", new SecureRandom().nextInt(1000000));
    }
    /**
     * 显示错误消息对话框
     * @param message 错误消息
     */
    private void showError(String message) {
        JOptionPane.showMessageDialog(this, message, "错误", JOptionPane.ERROR_MESSAGE);
    }
}
