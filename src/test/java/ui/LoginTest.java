/*
 * Drives the login window. Correct credentials lead to the grade-selection frame showing the
 * username and grade. Empty or wrong input shows a message box and leaves the login window open.
 */
package ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import model.Grade;
import model.UserManager;

class LoginTest {
    /**
     * Both annotations run the reset, so no window or user file leaks into or out of a test.
     */
    @BeforeEach
    @AfterEach
    void reset() throws Exception {
        Gui.reset();
    }

    @Test
    void rightAccountOpensTheGradeSelection() throws Exception {
        GradeSelectionFrame frame = Gui.logIn("anna@qq.com", "Abc123", Grade.middle, "anna");
        assertTrue(Gui.hasLabel(frame, "欢迎, anna"));
        assertTrue(Gui.hasLabel(frame, "当前年级: 初中"));
    }

    @Test
    void emptyFieldsAndWrongPasswordShowErrors() throws Exception {
        new UserManager().register("anna@qq.com", "Abc123", Grade.middle, "anna");
        LoginFrame login = Gui.openLogin();
        JTextField account = Gui.nth(login, JTextField.class, 0);
        JPasswordField password = Gui.nth(login, JPasswordField.class, 0);

        Gui.type(account, "anna");
        Gui.click(Gui.button(login, "登录"));
        assertEquals("账号和密码不能为空", Gui.answer());

        // The account field still holds its earlier text, so this click has both fields filled and
        // reaches the password check.
        Gui.type(password, "Abc124");
        Gui.click(Gui.button(login, "登录"));
        assertEquals("账号或密码错误", Gui.answer());
        assertTrue(Gui.get(login::isShowing));
    }
}
