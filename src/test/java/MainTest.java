/*
 * Starts the program through main and checks that the login window with its title label appears;
 * teardown disposes windows and removes the user file.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ui.Gui;
import ui.LoginFrame;

class MainTest {
    @AfterEach
    void tearDown() throws Exception {
        Gui.reset();
    }

    @Test
    void startShowsTheLoginWindow() throws Exception {
        Main.main(new String[0]);
        LoginFrame login = Gui.window(LoginFrame.class);
        assertTrue(Gui.hasLabel(login, "小初高数学学习系统"));
    }
}
