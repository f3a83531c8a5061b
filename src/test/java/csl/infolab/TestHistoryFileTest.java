/*
 * Builds histories with StudentHistory and checks how TestHistoryFile prints, reads and writes
 * them: one record per line, unreadable lines kept in place, write failures thrown as
 * RuntimeException, and the cache file standing in for the last revision.
 */
package csl.infolab;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

public class TestHistoryFileTest {
    @TempDir
    Path dir;

    @Test
    public void mainPrintsEachRecord() throws Exception {
        StudentHistory h = new StudentHistory(dir, StudentHistory.T0)
                .write("Calc.java", "public class Calc {}\n")
                .revision()
                .test("Ex01Test", "test1", true, "[OK]");

        OutChecker out = new OutChecker(AssertionError::new);
        String[] lines;
        try {
            TestHistoryFile.main(new String[] {h.history.getFile().getPath()});
            // main prints to System.out, captured here and split into one line per record: the
            // revision, then the run.
            lines = out.takeOutput().split("\n");
        } finally {
            out.close();
        }
        assertEquals(2, lines.length);
        assertTrue(lines[0].startsWith("{class=csl.infolab.TestCodeRevision"), lines[0]);
        assertTrue(lines[0].contains("Calc.java"), lines[0]);
        assertTrue(lines[1].contains("testMethod=test1") && lines[1].contains("success=true"), lines[1]);
    }

    @Test
    public void aBrokenLineIsKeptAsErrorData() throws Exception {
        StudentHistory h = new StudentHistory(dir, StudentHistory.T0)
                .test("Ex01Test", "test1", true);
        // The raw line is appended between two saved records, so the second test's record comes
        // after it.
        Files.writeString(h.history.getFile().toPath(), "not a record\n", StandardOpenOption.APPEND);
        h.test("Ex01Test", "test2", false);

        List<TestHistoryFile.JsonTarget> lines = h.history.loadLines();
        assertEquals(3, lines.size());
        assertInstanceOf(TestCodeRunner.class, lines.get(0));
        // loadLines keeps the order of the file and wraps the broken line in TestErrorData holding
        // its text.
        assertEquals("not a record", ((TestErrorData) lines.get(1)).getLine());
        assertEquals("test2", ((TestCodeRunner) lines.get(2)).getTestMethod().getName());
    }

    @Test
    public void aFailedWriteIsReported() throws Exception {
        StudentHistory h = new StudentHistory(dir, StudentHistory.T0);
        // every write to /dev/full fails with "no space left on device"
        Files.createSymbolicLink(h.history.getFile().toPath(), Path.of("/dev/full"));

        // test saves through the history, so the failed write surfaces from it as well as from
        // saves.
        assertThrows(RuntimeException.class, () -> h.test("Ex01Test", "test1", true));
        assertThrows(RuntimeException.class, () -> h.history.saves(List.of(h.history.toData(new TestErrorData("x")))));
    }

    @Test
    public void anEmptyCacheFallsBackToTheHistory() throws Exception {
        StudentHistory h = new StudentHistory(dir, StudentHistory.T0)
                .write("Calc.java", "public class Calc {}\n")
                .revision();
        // An empty cache holds no revision, so loadLastRevision reads the history file, which
        // still has the one revision written above.
        Files.writeString(h.history.getCacheFile().toPath(), "");

        TestCodeRevision last = h.history.loadLastRevision();
        assertNotNull(last);
        assertEquals("Calc.java", last.getFiles().get(0).getFile().getName());
    }
}
