/*
 * Checks TestCodeHistoryBrowser against a student history. Loading builds a tree whose top nodes
 * are Files, Cycles and Tests, and selecting a file node fills the history pane with one view per
 * save of that file. It also checks that a laid-out header row appears above the cards, and that
 * loading another history keeps the current views. When a selection that queued many batches is
 * followed by one with no events, no views must be left. Browser state is read and changed inside
 * ViewerTest.onEdt calls, and windows are disposed after each test.
 */
package csl.infolab.analyze;

import csl.infolab.StudentHistory;
import csl.infolab.ViewerTest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.text.StyleConstants;
import javax.swing.text.TabSet;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import java.awt.Component;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

public class TestCodeHistoryBrowserTest {
    /**
     * JUnit gives each test a fresh temporary folder, so the histories written under it never mix
     * between tests.
     */
    @TempDir
    Path dir;

    /**
     * Runs after every test, so windows from one test's browser are not left over for the next.
     */
    @AfterEach
    public void tearDown() throws Exception {
        ViewerTest.disposeWindows();
    }

    /**
     * Copies the node's child enumeration into a list and casts each child; a leaf gives an empty
     * list, and a child of another TreeNode class would throw ClassCastException.
     */
    static List<DefaultMutableTreeNode> children(DefaultMutableTreeNode node) {
        return Collections.list(node.children()).stream()
                .map(DefaultMutableTreeNode.class::cast)
                .collect(Collectors.toList());
    }

    /** @return the header's label row, other than the former one, once it is laid out */
    static Component waitForHeader(TestCodeHistoryBrowser browser, Component former) throws Exception {
        // Polls up to 60 times, 50 ms apart (about 3 seconds), and evaluates the condition on the
        // event thread each time. Running out of tries does not fail here; the asserts below do.
        // Passing null as former accepts any single row.
        for (int i = 0; i < 60 && !ViewerTest.onEdt(() -> browser.headerPane.isValid()
                && browser.headerPane.getComponentCount() == 1
                && browser.headerPane.getComponent(0) != former); ++i) {
            Thread.sleep(50);
        }
        // A width above zero shows that the row has been laid out, not only added.
        return ViewerTest.onEdt(() -> {
            assertTrue(browser.headerPane.isValid());
            assertEquals(1, browser.headerPane.getComponentCount());
            Component row = browser.headerPane.getComponent(0);
            assertNotSame(former, row);
            assertTrue(row.getWidth() > 0);
            return row;
        });
    }

    @Test
    public void showsFilesCyclesTestsAndTheCardsOfAFile() throws Exception {
        // Calc.java is saved wrong, then mended, with one test run after each save.
        StudentHistory alice = TestCodeMapsTest.edits(dir.resolve("alice"));
        TestCodeHistoryBrowser browser = ViewerTest.onEdt(() -> {
            TestCodeHistoryBrowser b = new TestCodeHistoryBrowser();
            assertTrue(b.load(alice.dir.toFile()));
            return b;
        });
        DefaultMutableTreeNode calc = ViewerTest.onEdt(() -> {
            List<DefaultMutableTreeNode> top = children((DefaultMutableTreeNode) browser.tree.getModel().getRoot());
            // The nodes' toString gives their labels, so this pins both the names and the order of
            // the three branches.
            assertEquals("[Files, Cycles, Tests]", top.toString());
            assertEquals(List.of("Calc.java", "Ex01Test.java"), children(top.get(0)).stream()
                    .map(n -> ((TestCodeTree.TestCodeTreeFileName) n.getUserObject()).fileName)
                    .collect(Collectors.toList()));
            // One child per test run of the fixture, which has two runs.
            assertEquals(2, top.get(1).getChildCount());
            DefaultMutableTreeNode cls = children(top.get(2)).get(0);
            assertEquals("Ex01Test", ((TestCodeTree.TestCodeTreeClass) cls.getUserObject()).className);
            assertEquals(List.of("test1", "test2"), children(cls).stream()
                    .map(n -> ((TestCodeTree.TestCodeTreeClassMethod) n.getUserObject()).label)
                    .collect(Collectors.toList()));

            // Selecting Calc.java's node is what fills the history pane that is read in the next
            // onEdt call.
            DefaultMutableTreeNode node = children(top.get(0)).get(0);
            browser.tree.setSelectionPath(new TreePath(node.getPath()));
            return node;
        });
        List<TestCodeFileView> views = ViewerTest.onEdt(() -> browser.historyPane.getFileViews());
        // One view per save in order: the wrong code with test1 failing, then the mended code with
        // both tests passing.
        assertEquals(List.of("test1:fail test2:ok", "test1:ok test2:ok"), views.stream()
                .map(v -> TestCodeMapsTest.runs(v.getEvent()))
                .collect(Collectors.toList()));
        // the header above the cards shows a card's header, laid out
        waitForHeader(browser, null);

        // loading another history keeps the cards until a node of the new tree is chosen
        StudentHistory bob = TestCodeMapsTest.edits(dir.resolve("bob"));
        // Loads a second history but selects nothing in the new tree.
        ViewerTest.onEdt(() -> browser.load(bob.dir.toFile()));
        ViewerTest.onEdt(() -> {
            List<TestCodeFileView> after = browser.historyPane.getFileViews();
            assertEquals(views.size(), after.size());
            for (int i = 0; i < views.size(); ++i) {
                // assertSame requires the very same view objects, not equal rebuilt ones.
                assertSame(views.get(i), after.get(i));
            }
            assertNotSame(calc, browser.tree.getModel().getRoot());
            return null;
        });
    }

    @Test
    public void anEarlierSelectionsBatchesStop() throws Exception {
        // more saves than the first batch can show, so the rest are queued
        StudentHistory h = new StudentHistory(dir, StudentHistory.T0);
        // Each save gets a different value of n, so all 505 contents differ and each becomes a
        // save of its own.
        for (int i = 0; i < 505; ++i) {
            h.write("Calc.java", "class Calc { int n = " + i + "; }\n").revision().later(Duration.ofMinutes(1));
        }
        TestCodeHistoryBrowser browser = ViewerTest.onEdt(() -> {
            TestCodeHistoryBrowser b = new TestCodeHistoryBrowser();
            assertTrue(b.load(h.dir.toFile()));
            DefaultMutableTreeNode files = children((DefaultMutableTreeNode) b.tree.getModel().getRoot()).get(0);
            // Selecting the file node starts the batched filling of the pane with the 505 saves.
            b.tree.setSelectionPath(new TreePath(children(files).get(0).getPath()));
            // then a selection without events
            b.update(new TestCodeTree.TestCodeEventSource(Collections::emptyList));
            return b;
        });
        // Read in a later event-thread call, so zero views means no batch queued by the first
        // selection added views after the second one.
        assertEquals(0, (int) ViewerTest.onEdt(() -> browser.historyPane.getFileViews().size()));
    }

    @Test
    public void eachTabOfACardStepsAFullWidth() {
        // Reads the TabSet stored on the first paragraph of the default card document built with
        // false. With stops at 20 and 40, the first stop past position 21 is 40.
        TabSet tabs = StyleConstants.getTabSet(TestCodeFileView.getDefaultDocument(false)
                .getParagraphElement(0).getAttributes());
        // a second tab goes as far past the first as the first goes past the line start
        assertEquals(40, tabs.getTabAfter(21).getPosition());
    }
}
