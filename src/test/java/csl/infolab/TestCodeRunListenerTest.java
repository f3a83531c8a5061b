/*
 * Feeds a TestCodeRunListener the calls a testing library makes for one passing and one failing
 * test, then reads the history file back: a revision of src comes first, then one TestCodeRunner
 * record per test in call order.
 */
package csl.infolab;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

public class TestCodeRunListenerTest {
    @TempDir
    Path dir;

    /** an adapter as a testing library would hand in, describing tests by their method names */
    class NameListener extends TestCodeRunListener<String> {
        @Override
        public TestCodeRunner.TestMethod getTestMethodFromDescription(String description) {
            // Every description becomes a method of Ex01Test named by the description string
            // itself.
            return new TestCodeRunner.TestMethodName("Ex01Test", description);
        }

        @Override
        public File getHistoryFilePath() {
            return dir.resolve("history-file").toFile();
        }

        @Override
        public File getSourceDir() {
            return dir.resolve("src").toFile();
        }
    }

    @Test
    public void writesRevisionAndResults() throws Exception {
        Files.createDirectories(dir.resolve("src"));
        Files.writeString(dir.resolve("src/Calc.java"), "public class Calc {}\n");

        NameListener listener = new NameListener();
        try {
            listener.started("test1");
            listener.finished("test1");
            listener.started("test2");
            // The failure message is recorded with an "Error: " prefix, as checked below.
            listener.addFailure("expected 3 but was 4", "test2");
            listener.finished("test2");
            listener.runFinished();
        } finally {
            // Ending any agent process that names dir and clearing the current runner keeps later
            // tests independent, even when a call above throws.
            StudentHistory.endAgents(dir);
            TestCodeRunner.setCurrentRunner(null);
        }

        List<TestHistoryFile.JsonTarget> lines = new TestHistoryFile(listener.getHistoryFilePath()).loadLines();
        assertEquals(3, lines.size());
        TestCodeRevision rev = (TestCodeRevision) lines.get(0);
        assertEquals("Calc.java", rev.getFiles().get(0).getFile().getName());
        // With no earlier revision in the history, Calc.java is marked updated.
        assertTrue(rev.getFiles().get(0).isUpdated());

        TestCodeRunner r1 = (TestCodeRunner) lines.get(1);
        TestCodeRunner r2 = (TestCodeRunner) lines.get(2);
        assertEquals("test1", r1.getTestMethod().getName());
        assertTrue(r1.isSuccess());
        assertEquals("test2", r2.getTestMethod().getName());
        assertFalse(r2.isSuccess());
        assertTrue(r2.getMessages().contains("Error: expected 3 but was 4"), r2.getMessages().toString());
    }
}
