/*
 * Tests that TestHistoryFileCollector finds a student's history together with older histories kept
 * under extra/, both in a plain folder and inside a zip. It also checks that the merged lines come
 * out in time order and that a run found in both histories is kept only once, with its revision.
 * Each test builds its files from the two histories made by histories().
 */
package csl.infolab.analyze;

import csl.infolab.StudentHistory;
import csl.infolab.TestCodeRevision;
import csl.infolab.TestCodeRunner;
import csl.infolab.TestHistoryFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

public class TestHistoryFileCollectorTest {
    @TempDir
    Path dir;

    /** the same student's history, and an older one kept in extra/ that repeats its first run */
    StudentHistory[] histories() throws Exception {
        // One revision, then test1 failing and test2 passing.
        StudentHistory main = new StudentHistory(dir.resolve("student"), StudentHistory.T0)
                .write("Calc.java", "class Calc {}\n")
                .revision()
                .test("Ex01Test", "test1", false)
                .test("Ex01Test", "test2", true);
        // Repeats main's revision and failing test1, then adds test0 recorded an hour earlier,
        // which the merge must put first.
        StudentHistory old = new StudentHistory(dir.resolve("old"), StudentHistory.T0)
                .write("Calc.java", "class Calc {}\n")
                .revision()
                .test("Ex01Test", "test1", false)
                .later(Duration.ofHours(-1))
                .test("Ex01Test", "test0", true);
        return new StudentHistory[] {main, old};
    }

    /**
     * Runners become their method name, with ":rev" when they have a current revision; any other
     * line becomes its class name. Because the expected list names only runners, the merged result
     * must contain no revision lines of its own.
     */
    void assertMerged(List<TestHistoryFile.JsonTarget> lines) {
        // test0 is the earliest; the run repeated in extra/ is kept once with its revision
        assertEquals(List.of("test0", "test1:rev", "test2"), lines.stream()
                .map(l -> l instanceof TestCodeRunner ? ((TestCodeRunner) l).getTestMethod().getName()
                        + (((TestCodeRunner) l).getCurrentRevision() != null ? ":rev" : "")
                        : l.getClass().getSimpleName())
                .collect(Collectors.toList()));
    }

    @Test
    public void findsHistoryAndExtraInAFolder() throws Exception {
        StudentHistory[] hs = histories();
        // Copies the old history into extra/ and adds a file that is not a history; find returning
        // 2 shows that the notes file is skipped.
        Files.createDirectories(hs[0].dir.resolve("extra"));
        Files.copy(hs[1].history.getFile().toPath(), hs[0].dir.resolve("extra/history-old"));
        Files.writeString(hs[0].dir.resolve("extra/notes"), "not a history\n");

        TestHistoryFileCollector collector = TestHistoryFileCollector.getInstance();
        assertEquals(2, collector.find(hs[0].dir).size());
        assertMerged(collector.loadLines(hs[0].dir));
    }

    @Test
    public void findsHistoryAndExtraInAZip() throws Exception {
        StudentHistory[] hs = histories();
        // The zip has the infolab2-123 top folder, the same layout that Archiver writes in
        // ArchiverTest.
        Path zip = dir.resolve("infolab2-123.zip");
        // create=true makes a new zip; leaving the try closes the file system, which writes the
        // archive before find reads it.
        try (FileSystem fs = FileSystems.newFileSystem(zip, Map.of("create", "true"))) {
            Files.createDirectories(fs.getPath("infolab2-123/extra"));
            Files.copy(hs[0].history.getFile().toPath(), fs.getPath("infolab2-123/history-file"));
            Files.copy(hs[1].history.getFile().toPath(), fs.getPath("infolab2-123/extra/history-old"));
        }

        List<TestHistoryFile> found = TestHistoryFileCollector.getInstance().find(zip);
        assertEquals(2, found.size());
        // A single file's lines start with a revision, even though the merged list checked next
        // holds runners only.
        assertTrue(found.get(0).loadLines().get(0) instanceof TestCodeRevision);
        assertMerged(TestHistoryFileCollector.getInstance().loadLines(found));
    }
}
