/*
 * Exercises the account actions of the grade-selection frame for a freshly logged-in primary user.
 * These are the settings dialog showing email and username, password change through its own
 * dialog, and logout behind a yes/no confirmation. Outcomes are read from the message boxes and,
 * for passwords, from a fresh manager loading the user file.
 */
package ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import model.Grade;
import model.UserManager;

class SettingsTest {
    private GradeSelectionFrame frame;

    @BeforeEach
    void logIn() throws Exception {
        Gui.reset();
        frame = Gui.logIn("anna@qq.com", "Abc123", Grade.primary, "anna");
    }

    @AfterEach
    void reset() throws Exception {
        Gui.reset();
    }

    private ChangePasswordDialog openChangePassword() throws Exception {
        Gui.click(Gui.button(frame, "用户设置"));
        UserSettingsDialog settings = Gui.window(UserSettingsDialog.class);
        assertTrue(Gui.hasLabel(settings, "anna@qq.com"));
        assertTrue(Gui.hasLabel(settings, "anna"));
        Gui.click(Gui.button(settings, "修改密码"));
        return Gui.window(ChangePasswordDialog.class);
    }

    private String change(ChangePasswordDialog dialog, String old, String new1, String new2) throws Exception {
        // The three password fields are taken in order as old password, new password and
        // confirmation.
        Gui.type(Gui.nth(dialog, JPasswordField.class, 0), old);
        Gui.type(Gui.nth(dialog, JPasswordField.class, 1), new1);
        Gui.type(Gui.nth(dialog, JPasswordField.class, 2), new2);
        Gui.click(Gui.button(dialog, "确认修改"));
        // Returns the message box text for whichever outcome the click leads to.
        return Gui.answer();
    }

    @Test
    void rightOldPasswordSavesTheNewOne() throws Exception {
        ChangePasswordDialog dialog = openChangePassword();
        assertEquals("密码修改成功!", change(dialog, "Abc123", "Xyz789", "Xyz789"));
        Gui.closed(dialog);

        UserManager users = new UserManager();
        assertNotNull(users.loginWithEmailOrUsername("anna", "Xyz789"));
        // The old password must stop working once the new one is saved.
        assertNull(users.loginWithEmailOrUsername("anna", "Abc123"));
    }

    @Test
    void wrongOldPasswordEmptyFieldsAndBadNewPasswordsAreRefused() throws Exception {
        ChangePasswordDialog dialog = openChangePassword();
        assertEquals("所有字段都不能为空", change(dialog, "", "Xyz789", "Xyz789"));
        assertEquals("两次输入的新密码不一致", change(dialog, "Abc123", "Xyz789", "Xyz788"));
        // A new password without an upper-case letter is refused; only the message prefix is
        // compared.
        assertTrue(change(dialog, "Abc123", "xyz789", "xyz789").startsWith("新密码不符合要求"));
        assertEquals("原密码错误", change(dialog, "Abc124", "Xyz789", "Xyz789"));
        // After the four refusals the original password still logs in.
        assertNotNull(new UserManager().loginWithEmailOrUsername("anna", "Abc123"));
    }

    @Test
    void logoutAsksFirst() throws Exception {
        Gui.click(Gui.button(frame, "退出登录"));
        // Answering no must leave the frame showing.
        assertEquals("确定要退出登录吗?", Gui.answer(JOptionPane.NO_OPTION));
        assertTrue(Gui.get(frame::isShowing));

        Gui.click(Gui.button(frame, "退出登录"));
        Gui.answer(JOptionPane.YES_OPTION);
        // Answering yes opens a login window and closes the grade-selection frame.
        Gui.window(LoginFrame.class);
        Gui.closed(frame);
    }
}
