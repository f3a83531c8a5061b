/*
 * Runs SampleEx01Test's main in a child JVM and checks the history file it leaves there: the
 * csl.infolab.runall property chooses between running every test method and only the one with the
 * highest number, and the revision of src is recorded before the results.
 */
package csl.infolab;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

public class TestCodeRunnerTest {
    @TempDir
    Path dir;

    /** runs SampleEx01Test's main in a child JVM whose working folder is dir */
    String runStudentTest(boolean all) throws Exception {
        Files.createDirectories(dir.resolve("src"));
        Files.writeString(dir.resolve("src/Calc.java"), "public class Calc {}\n");
        // The working folder is dir, so the runner finds src and writes history-file there; dir
        // also comes first on the class path.
        Process p = new ProcessBuilder("java", "-Dcsl.infolab.runall=" + all,
                "-cp", dir + File.pathSeparator + System.getProperty("java.class.path"),
                SampleEx01Test.class.getName())
                .directory(dir.toFile())
                .redirectErrorStream(true)
                .start();
        String out = new String(p.getInputStream().readAllBytes());
        // A nonzero exit fails with the child's combined output as the message.
        assertEquals(0, p.waitFor(), out);
        // Ends any agent process left naming dir before the temporary folder is removed.
        StudentHistory.endAgents(dir);
        return out;
    }

    List<TestCodeRunner> runners(List<TestHistoryFile.JsonTarget> lines) {
        return lines.stream()
                .filter(TestCodeRunner.class::isInstance)
                .map(TestCodeRunner.class::cast)
                .collect(Collectors.toList());
    }

    @Test
    public void runAllRecordsRevisionAndResults() throws Exception {
        String out = runStudentTest(true);

        List<TestHistoryFile.JsonTarget> lines = new TestHistoryFile(dir.resolve("history-file").toFile()).loadLines();
        TestCodeRevision rev = (TestCodeRevision) lines.get(0);
        // The path is kept relative, src/Calc.java, because the child ran with dir as its working
        // folder.
        assertEquals("src/Calc.java", rev.getFiles().get(0).getFile().getPath());
        assertTrue(rev.getFiles().get(0).isUpdated());

        List<TestCodeRunner> rs = runners(lines);
        assertEquals(List.of("test1", "test2"),
                rs.stream().map(r -> r.getTestMethod().getName()).collect(Collectors.toList()));
        assertTrue(rs.get(0).isSuccess());
        // test2 calls printError, which marks it failed and records "Error: add is wrong".
        assertFalse(rs.get(1).isSuccess());
        assertTrue(rs.get(1).getMessages().contains("Error: add is wrong"));
        // the revision and the first run share their time, so they are merged into one event
        assertEquals(rev.getTime(), rs.get(0).getTime());

        // the error trace shows the test's own line, not the JDK's reflection frames
        assertTrue(out.contains("from " + SampleEx01Test.class.getName() + ".test2"), out);
        assertFalse(out.contains("jdk.internal"), out);
    }

    @Test
    public void withoutRunAllOnlyTheHighestNumberRuns() throws Exception {
        runStudentTest(false);

        List<TestCodeRunner> rs = runners(new TestHistoryFile(dir.resolve("history-file").toFile()).loadLines());
        // Of test1 and test2, only test2 runs, 2 being the highest number.
        assertEquals(1, rs.size());
        assertEquals("test2", rs.get(0).getTestMethod().getName());
    }
}
