/*
 * Tests registration end to end. An email address is checked, a six-digit code is mailed to a
 * local GreenMail server, a wrong code is refused, and the right code opens the password setup
 * dialog. Before each test a taken account already exists and the register dialog is open, so
 * duplicate email and username checks can run. Each refused step must leave the dialog open and
 * the account unsaved.
 */
package ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;
import model.Grade;
import model.UserManager;

/**
 * Registration through the dialogs that LoginFrame opens, with GreenMail as the SMTP server; it takes
 * only the sender's auth code that the smtp.password setting gives.
 */
class RegisterTest {
    /**
     * Server host and port are read from the smtp.host and smtp.port system properties.
     */
    @RegisterExtension
    static final GreenMailExtension MAIL = new GreenMailExtension(new ServerSetup(
            Integer.getInteger("smtp.port"), System.getProperty("smtp.host"), ServerSetup.PROTOCOL_SMTP))
            .withConfiguration(GreenMailConfiguration.aConfig()
                    .withUser("sender@mail.example", System.getProperty("smtp.password")));

    /**
     * Register dialog opened during setup and used by the helpers below.
     */
    private RegisterDialog register;

    @BeforeEach
    void openRegistration() throws Exception {
        Gui.reset();
        new UserManager().register("taken@qq.com", "Abc123", Grade.primary, "taken");
        Gui.click(Gui.button(Gui.openLogin(), "注册"));
        register = Gui.window(RegisterDialog.class);
    }

    @AfterEach
    void reset() throws Exception {
        Gui.reset();
    }

    private String sendCode(String email) throws Exception {
        Gui.type(Gui.nth(register, JTextField.class, 0), email);
        Gui.click(Gui.button(register, "发送验证码"));
        // Returns the text of the message box the click raises, whether it reports success or an
        // error.
        return Gui.answer();
    }

    /** Sends a code to the address and enters it; returns the password dialog. */
    private PasswordSetupDialog verify(String email) throws Exception {
        assertEquals("验证码已发送到您的邮箱，请查收！", sendCode(email));
        MimeMessage[] mails = MAIL.getReceivedMessages();
        // Exactly one mail must have arrived at this point, and it must be addressed to the email
        // just entered.
        assertEquals(1, mails.length);
        assertEquals(email, mails[0].getAllRecipients()[0].toString());
        // The code is taken as six digits standing alone between > and <, as in an HTML body.
        Matcher code = Pattern.compile(">(\\d{6})<").matcher((String) mails[0].getContent());
        assertTrue(code.find());

        JTextField codeField = Gui.nth(register, JTextField.class, 1);
        // Whatever the real code is, this picks a six-digit value that differs from it, so the
        // refusal is certain.
        Gui.type(codeField, code.group(1).equals("000000") ? "000001" : "000000");
        Gui.click(Gui.button(register, "验证"));
        assertEquals("验证码错误", Gui.answer());

        Gui.type(codeField, code.group(1));
        Gui.click(Gui.button(register, "验证"));
        return Gui.window(PasswordSetupDialog.class);
    }

    private void fill(PasswordSetupDialog dialog, String password1, String password2, String username)
            throws Exception {
        Gui.type(Gui.nth(dialog, JPasswordField.class, 0), password1);
        Gui.type(Gui.nth(dialog, JPasswordField.class, 1), password2);
        // JPasswordField extends JTextField, so the two password fields are also counted by this
        // lookup of text fields, which is why the index is 2.
        Gui.type(Gui.nth(dialog, JTextField.class, 2), username);
        Gui.click(Gui.button(dialog, "确认注册"));
    }

    @Test
    void verifiedAddressRegistersTheUser() throws Exception {
        PasswordSetupDialog dialog = verify("anna@qq.com");
        // This combo choice is checked at the end as Grade.high on the saved user.
        Gui.run(() -> Gui.all(dialog, JComboBox.class).get(0).setSelectedItem("高中"));
        fill(dialog, "Abc123", "Abc123", "anna");
        assertEquals("注册成功！请返回登录。", Gui.answer());
        Gui.closed(dialog);
        Gui.closed(register);

        UserManager.UserInfo user = new UserManager().getUserInfo("anna@qq.com");
        assertEquals("anna", user.getUsername());
        assertEquals(Grade.high, user.getGrade());
    }

    @Test
    void emptyForeignAndTakenAddressesGetNoMail() throws Exception {
        assertEquals("邮箱不能为空", sendCode(""));
        assertEquals("请输入有效的QQ邮箱(以@qq.com结尾)", sendCode("anna@163.com"));
        assertEquals("该邮箱已注册", sendCode("taken@qq.com"));
        // None of the three refusals may send a mail.
        assertEquals(0, MAIL.getReceivedMessages().length);
    }

    @Test
    void emptyDifferingOrWeakPasswordsAndTakenUsernamesRegisterNothing() throws Exception {
        PasswordSetupDialog dialog = verify("anna@qq.com");
        fill(dialog, "Abc123", "Abc123", "");
        assertEquals("用户名和密码不能为空", Gui.answer());
        fill(dialog, "Abc123", "Abc124", "anna");
        assertEquals("两次输入的密码不一致", Gui.answer());
        fill(dialog, "abc123", "abc123", "anna");
        // A password of only lower-case letters and digits is refused; only the message prefix is
        // compared.
        assertTrue(Gui.answer().startsWith("密码不符合要求"));
        fill(dialog, "Abc123", "Abc123", "taken");
        assertEquals("该用户名已被使用，请更换一个", Gui.answer());
        // After all four refusals the dialog is still open and no account exists for the address.
        assertTrue(Gui.get(dialog::isShowing));
        assertFalse(new UserManager().userExists("anna@qq.com"));
    }
}
