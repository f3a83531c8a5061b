/*
 * Opens TestHistoryViewer, the list window, and TestHistoryDetailedViewer over a fixed history and
 * checks their tables, selection, sorting, color switch and Ctrl+W; all Swing work goes through
 * onEdt, and tearDown disposes every frame and resets the reduced-color preference, which later
 * windows read back.
 */
package csl.infolab;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.*;

public class ViewerTest {
    @TempDir
    Path dir;

    StudentHistory history;

    @BeforeEach
    public void setUp() throws Exception {
        // The reduced-color choice is saved and read back by later windows, so each test starts
        // from the full color set.
        ColorSet.setPrefsColorReduced(false);
        // Times: the first revision and test1's failure at T0, test2 at T0+1 s, the second
        // revision and test1's success at T0+2 s, Ex02Test's test1 at T0+3 s, since each test call
        // moves the clock by one second.
        history = new StudentHistory(dir, StudentHistory.T0)
                .write("Calc.java", "class Calc { int add(int a, int b) { return a - b; } }\n")
                .write("Ex01Test.java", "class Ex01Test {}\n")
                .revision()
                .test("Ex01Test", "test1", false, "Error: add wrong")
                .test("Ex01Test", "test2", false)
                .write("Calc.java", "class Calc { int add(int a, int b) { return a + b; } }\n")
                .revision()
                .test("Ex01Test", "test1", true)
                .test("Ex02Test", "test1", true);
    }

    @AfterEach
    public void tearDown() throws Exception {
        ColorSet.setPrefsColorReduced(false);
        disposeWindows();
    }

    public static void disposeWindows() throws Exception {
        onEdt(() -> {
            // Frame.getFrames lists every frame the JVM created, so windows opened from a viewer's
            // menu are closed too.
            Arrays.stream(Frame.getFrames()).forEach(Window::dispose);
            return null;
        });
    }

    /**
     * Runs task on the event thread and waits; a checked exception from it is rethrown here, while
     * an Error such as a failed assertion escapes the catch and comes out of invokeAndWait wrapped
     * in InvocationTargetException.
     */
    public static <T> T onEdt(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception ex) {
                error.set(ex);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    /**
     * Returns the index-th component of type found depth-first, parents before children; an index
     * past the matches throws IndexOutOfBoundsException.
     */
    static <T extends Component> T find(Container c, Class<T> type, int index) {
        List<Component> found = new java.util.ArrayList<>();
        collect(c, type, found);
        return type.cast(found.get(index));
    }

    static void collect(Component c, Class<?> type, List<Component> found) {
        if (type.isInstance(c)) {
            found.add(c);
        }
        // A JMenu's items sit in its popup, not among its components, so getMenuComponents is
        // needed to reach ColorSet.MenuItem in the menu bar.
        if (c instanceof JMenu) {
            Arrays.stream(((JMenu) c).getMenuComponents()).forEach(m -> collect(m, type, found));
        } else if (c instanceof Container) {
            Arrays.stream(((Container) c).getComponents()).forEach(s -> collect(s, type, found));
        }
    }

    /** the cell as the table renders it */
    static JLabel cell(JTable table, int row, int column) {
        // prepareRenderer applies the renderer's text and colors for that cell, so the label shows
        // what the user sees.
        return (JLabel) table.prepareRenderer(table.getCellRenderer(row, column), row, column);
    }

    @Test
    public void listWindowShowsARowPerClassAndNumber() throws Exception {
        TestHistoryViewer viewer = onEdt(() -> new TestHistoryViewer(history.history.getFile()));
        JTable table = find(viewer.frame, JTable.class, 0);
        onEdt(() -> {
            // Three rows: Ex01Test numbers 1 and 2 and Ex02Test number 1; the two runs of Ex01Test
            // test1 share a row.
            assertEquals(3, table.getRowCount());
            // test2 never succeeded, so its result reads "---"; times are shown to the minute, so
            // every row reads 10:00 though they lie seconds apart.
            String[][] expected = {
                    {"Ex01Test", "1", "test1", "OK", "2026/12/01 10:00"},
                    {"Ex01Test", "2", "test2", "---", "2026/12/01 10:00"},
                    {"Ex02Test", "1", "test1", "OK", "2026/12/01 10:00"}};
            for (int r = 0; r < 3; ++r) {
                for (int c = 1; c < 6; ++c) {
                    assertEquals(expected[r][c - 1], cell(table, r, c).getText(), "row " + r + " column " + c);
                }
            }
            // the first success of test1 is shown, not its earlier failure
            assertEquals(StudentHistory.T0.plusSeconds(2), table.getModel().getValueAt(0, 5));
            return null;
        });
    }

    @Test
    public void detailedWindowListsRecordsAndShowsFileContents() throws Exception {
        // as the list window's Tool menu opens it, with the list window's delegation
        TestHistoryDetailedViewer viewer = onEdt(() -> new TestHistoryDetailedViewer(
                new ColorSet.ColorSetDelegation(ColorSet.getDefaultColorSet()), history.history));
        onEdt(() -> {
            // revisions are merged into the first run of the same time
            assertEquals(4, viewer.table.getRowCount());
            // Row 2 is test1's success at T0+2 s, which carries the second revision, the one where
            // only Calc.java changed.
            viewer.table.setRowSelectionInterval(2, 2);
            // the run itself, then the files of its revision
            assertEquals(3, viewer.filesTable.getRowCount());
            int calc = -1;
            int test = -1;
            for (int r = 1; r < 3; ++r) {
                String name = cell(viewer.filesTable, r, 1).getText();
                if (name.equals("Calc.java")) {
                    calc = r;
                } else if (name.equals("Ex01Test.java")) {
                    test = r;
                }
            }
            assertEquals(Color.black, cell(viewer.filesTable, calc, 1).getForeground());
            // an unchanged file is grey, also through the delegation
            assertEquals(Color.gray, cell(viewer.filesTable, test, 1).getForeground());

            viewer.filesTable.setRowSelectionInterval(calc, calc);
            assertEquals("class Calc { int add(int a, int b) { return a + b; } }\n", viewer.textContents.getText());
            return null;
        });
    }

    @Test
    public void sortingByAMovedColumnUsesThatColumnsOrder() throws Exception {
        TestHistoryDetailedViewer viewer = onEdt(() -> new TestHistoryDetailedViewer(history.history.getFile()));
        onEdt(() -> {
            // "#" dragged after "Time"
            viewer.table.getColumnModel().moveColumn(0, 2);
            int time = viewer.table.getColumn("Time").getModelIndex();
            // The Time column's renderer doubles as the comparator its column is sorted with.
            assertSame(viewer.table.getColumn("Time").getCellRenderer(),
                    ((TestHistoryViewer.RowSorter) viewer.table.getRowSorter()).getComparator(time));
            return null;
        });
    }

    @Test
    public void reducedColorSwitchesAndIsSaved() throws Exception {
        TestHistoryViewer viewer = onEdt(() -> new TestHistoryViewer(history.history.getFile()));
        onEdt(() -> {
            JTable table = find(viewer.frame, JTable.class, 0);
            ColorSet.MenuItem item = find(viewer.frame.getJMenuBar(), ColorSet.MenuItem.class, 0);
            // Column 4 shows row 0's OK, whose foreground follows the color set.
            Color before = cell(table, 0, 4).getForeground();
            assertFalse(item.isSelected());

            // doClick toggles the menu item, which switches the window's delegation and saves the
            // choice.
            item.doClick();
            assertSame(ColorSet.getReducedColorSet(), viewer.colorSet.getColorSet());
            assertNotEquals(before, cell(table, 0, 4).getForeground());
            assertTrue(ColorSet.isPrefsColorReduced());
            // a window opened later reads the choice back
            ColorSet.ColorSetDelegation later = new ColorSet.ColorSetDelegation(ColorSet.getDefaultColorSet());
            assertTrue(new ColorSet.MenuItem(later).isSelected());
            assertSame(ColorSet.getReducedColorSet(), later.getColorSet());

            item.doClick();
            assertFalse(ColorSet.isPrefsColorReduced());
            assertEquals(before, cell(table, 0, 4).getForeground());
            return null;
        });
    }

    @Test
    public void ctrlWClosesTheFocusedFrame() throws Exception {
        TestHistoryViewer viewer = onEdt(() -> new TestHistoryViewer(history.history.getFile()));
        JFrame frame = viewer.frame;
        JTable table = find(frame, JTable.class, 0);
        // Robot sends real mouse and key events, so this test needs a display.
        Robot robot = new Robot();
        robot.setAutoDelay(50);
        robot.waitForIdle();
        // Clicks inside the table up to 50 times until it has focus, since the window may not be
        // focused as soon as it appears.
        for (int i = 0; i < 50 && !table.hasFocus(); ++i) {
            java.awt.Point p = onEdt(() -> {
                java.awt.Point s = table.getLocationOnScreen();
                return new java.awt.Point(s.x + 20, s.y + 10);
            });
            robot.mouseMove(p.x, p.y);
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            robot.waitForIdle();
        }
        assertTrue(table.hasFocus());

        robot.keyPress(KeyEvent.VK_CONTROL);
        robot.keyPress(KeyEvent.VK_W);
        robot.keyRelease(KeyEvent.VK_W);
        robot.keyRelease(KeyEvent.VK_CONTROL);
        robot.waitForIdle();
        // The frame may close after the key events are handled, so this waits up to 50 × 50 ms =
        // 2.5 s.
        for (int i = 0; i < 50 && frame.isDisplayable(); ++i) {
            Thread.sleep(50);
        }
        assertFalse(frame.isDisplayable());
    }
}
