package ui;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import model.Grade;
import model.UserManager;

/**
 * Test helper: finds the program's windows and controls, and answers its message boxes.
 * Everything that touches Swing runs on the event thread; clicks are queued there, so a click
 * that opens a modal dialog does not block the test.
 */
public final class Gui {
    private Gui() {
    }

    /** Disposes every window and removes users.json, so each test starts as the program does. */
    public static void reset() throws Exception {
        // Dispose runs on the event thread. Windows left over from an earlier test would otherwise
        // be found by window().
        run(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
        Files.deleteIfExists(Path.of("users.json"));
    }

    public static void run(Runnable r) throws Exception {
        // invokeAndWait waits for r to finish. It must not be called from the event thread itself.
        SwingUtilities.invokeAndWait(r);
    }

    public static <T> T get(Supplier<T> s) {
        AtomicReference<T> result = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> result.set(s.get()));
        } catch (Exception e) {
            // Checked exceptions are wrapped so that get can be used inside lambdas.
            throw new IllegalStateException(e);
        }
        return result.get();
    }

    /** Polls on the event thread until s gives a value other than null or false. */
    public static <T> T await(String what, Supplier<T> s) throws InterruptedException {
        // 200 polls spaced 50 ms apart give about 10 seconds before the test fails.
        for (int i = 0; i < 200; i++) {
            T value = get(s);
            // Boolean.FALSE counts as not ready, so boolean suppliers such as the one in closed()
            // can be awaited.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        // fail always throws; its generic return only satisfies the compiler.
        return fail("timed out waiting for " + what);
    }

    public static <T extends Window> T window(Class<T> type) throws InterruptedException {
        // Only showing windows count, so disposed or hidden windows of the same type are skipped.
        return await(type.getSimpleName(), () -> Arrays.stream(Window.getWindows())
                .filter(w -> w.isShowing() && type.isInstance(w)).map(type::cast).findFirst().orElse(null));
    }

    public static void closed(Window w) throws InterruptedException {
        await("closing " + w.getClass().getSimpleName(), () -> !w.isShowing());
    }

    public static <T extends Component> List<T> all(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth-first in add order, so nth indexes follow the order in which controls were placed.
        // JPasswordField is a JTextField, so password fields also count in JTextField searches.
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(all((Container) c, type));
            }
        }
        return found;
    }

    public static <T extends Component> T nth(Container root, Class<T> type, int index) {
        return get(() -> all(root, type).get(index));
    }

    public static JButton button(Container root, String text) {
        JButton b = get(() -> all(root, JButton.class).stream()
                .filter(x -> text.equals(x.getText())).findFirst().orElse(null));
        assertNotNull(b, "button " + text);
        return b;
    }

    public static boolean hasLabel(Container root, String text) {
        return get(() -> all(root, JLabel.class).stream().anyMatch(l -> text.equals(l.getText())));
    }

    public static void click(AbstractButton b) {
        // The click is queued, not waited for. A click that opens a modal dialog would otherwise
        // block the test thread.
        SwingUtilities.invokeLater(b::doClick);
    }

    public static void type(JTextComponent field, String text) throws Exception {
        run(() -> field.setText(text));
    }

    /** Waits for a message box, gives it the option and returns its message. */
    public static String answer(int option) throws InterruptedException {
        JOptionPane pane = await("a message box", () -> Arrays.stream(Window.getWindows())
                .filter(Window::isShowing).flatMap(w -> all(w, JOptionPane.class).stream())
                .findFirst().orElse(null));
        return get(() -> {
            // The message is read before setValue closes the box that JOptionPane opened.
            String message = String.valueOf(pane.getMessage());
            pane.setValue(option);
            return message;
        });
    }

    public static String answer() throws InterruptedException {
        return answer(JOptionPane.OK_OPTION);
    }

    /** Shows a LoginFrame as the program starts it. */
    public static LoginFrame openLogin() throws Exception {
        LoginFrame login = get(LoginFrame::new);
        run(() -> login.setVisible(true));
        return login;
    }

    /** Registers a user, then logs in through a LoginFrame as the program starts it. */
    public static GradeSelectionFrame logIn(String email, String password, Grade grade, String username)
            throws Exception {
        // The register result is not checked.
        new UserManager().register(email, password, grade, username);
        LoginFrame login = openLogin();
        // Field 0 of each type is the login frame's account field or password field.
        type(nth(login, JTextField.class, 0), email);
        type(nth(login, JPasswordField.class, 0), password);
        click(button(login, "登录"));
        return window(GradeSelectionFrame.class);
    }
}
