/*
 * Adds to a frame a Window menu listing every visible frame of the application, a close shortcut,
 * and a close listener that disposes all frames when the last visible one closes. setup should run
 * after the frame's own menu bar is set, because it appends to that bar and only creates one when
 * none exists. The menu is rebuilt from Frame.getFrames each time it opens, so it shows frames
 * created or hidden since the last time.
 */
package csl.infolab;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * a utility class constructing {@link JMenuBar} and its "Window" menu having links to current windows.
 */
public class WindowMenuBuilder {
    JMenu menu;
    public static void setupLookAndFeel() {
        try {
            // A failure to set the system look and feel is only printed, and the current look and
            // feel stays in use.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
            System.err.println(ex);
        }
    }

    public JMenu getMenu() {
        return menu;
    }

    public void setup(JFrame frame) {
        menu = new JMenu("Window");
        menu.addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(MenuEvent e) {
                // Rebuilding on each open keeps the list in step with frames opened, closed or
                // retitled since.
                updateWindowMenu();
            }

            @Override
            public void menuDeselected(MenuEvent e) { }

            @Override
            public void menuCanceled(MenuEvent e) { }
        });
        updateWindowMenu();

        JMenuBar bar = frame.getJMenuBar();
        if (bar == null) {
            bar = new JMenuBar();
            frame.setJMenuBar(bar);
        }
        bar.add(menu);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                disposeAndExitIfNoWindowVisible(e.getWindow());
            }
        });

        ActionMap actionMap = frame.getRootPane().getActionMap();
        InputMap inputMap = frame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        // The close action is registered on the root pane's window-wide input map, so the
        // shortcut works whenever focus is inside the frame.
        CloseAction ca = new CloseAction(frame, true);
        actionMap.put(ca.getName(), ca);
        // The close action is bound by its name in the action map, and the keystroke maps to that
        // name in the window-wide input map.
        inputMap.put(ca.getKey(), ca.getName());
    }

    /** updates the "window" menu */
    public void updateWindowMenu() {
        menu.removeAll();
        // Only visible frames are listed; the active one is added as a check-box item that appears
        // checked through SELECTED_KEY.
        Arrays.stream(Frame.getFrames())
                .filter(Component::isVisible)
                .forEach(f -> {
                    if (f.isActive()) {
                        menu.add(new JCheckBoxMenuItem(new ToFrontAction(f)));
                    } else {
                        menu.add(new ToFrontAction(f));
                    }
                });
    }

    static class ToFrontAction extends AbstractAction {
        Frame frame;
        boolean active;
        /**
         * Active and iconified state are captured when the item is built; since the menu is
         * rebuilt each time it opens, they reflect that moment.
         */
        boolean iconified;

        public ToFrontAction(Frame frame) {
            this.frame = frame;
            putValue(NAME, frame.getTitle());
            if (frame.isActive()) {
                active = true;
                putValue(SELECTED_KEY, true);
            }
            if (frame.getState() == Frame.ICONIFIED) {
                iconified = true;
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (iconified) {
                // An iconified frame is restored to normal before being brought to the front.
                frame.setState(Frame.NORMAL);
            }
            frame.toFront();
        }
    }

    public void disposeAndExitIfNoWindowVisible(Window closing) {
        // True when no visible frame other than the closing one exists, for example when the
        // closing frame is the only visible one; then every frame, hidden ones included, is
        // disposed, which lets AWT shut down if nothing else keeps it running.
        if (Arrays.stream(Frame.getFrames())
                .filter(Component::isVisible)
                .noneMatch(f -> f != closing)) {
            Arrays.stream(Frame.getFrames()).forEach(Window::dispose);
        }
    }

    public static class CloseAction extends AbstractAction {
        private static final long serialVersionUID = 1L;
        private Window frame;
        private boolean dispose;
        public CloseAction(Window frame, boolean dispose) {
            super();
            this.frame = frame;
            this.dispose = dispose;
            putValue(AbstractAction.NAME, "Close");
            putValue(AbstractAction.ACCELERATOR_KEY, getCloseKey());
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // dispose closes the window directly without a WINDOW_CLOSING event, so windowClosing
            // handlers do not run; the other branch sends that event so those handlers and the
            // default close operation run.
            if (dispose) {
                frame.dispose();
            } else {
                frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
            }
        }

        public String getName() {
            return (String) getValue(NAME);
        }

        public KeyStroke getKey() {
            return (KeyStroke) getValue(ACCELERATOR_KEY);
        }
    }

    public static KeyStroke getCloseKey() {
        // The menu shortcut modifier is Ctrl on most platforms and Command on macOS, giving Ctrl+W
        // or Command+W.
        return KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().
                getMenuShortcutKeyMaskEx());
    }
}
