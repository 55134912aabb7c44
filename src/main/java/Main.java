/*
 * Shows the login window, building it on the Swing event thread.
 */
import javax.swing.SwingUtilities;

import ui.LoginFrame;

/**
 * 程序入口: 在Swing事件线程中显示登录窗口
 */
public class Main {
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> new LoginFrame().setVisible(true));
    }
}
