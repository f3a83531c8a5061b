/*
 * Builds three students' histories, one as a folder and two as zips in a submissions folder, runs
 * TestCodeCsv.main over it, and parses its tab-separated tables, one per blank-line-separated
 * block, into maps from student name to the rest of the row.
 */
package csl.infolab.analyze;

import csl.infolab.OutChecker;
import csl.infolab.StudentHistory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

public class TestCodeCsvTest {
    /**
     * subs holds what TestCodeCsv reads; work holds the folders the zips are made from, so only
     * the zips appear in subs.
     */
    @TempDir
    Path subs;
    @TempDir
    Path work;

    /**
     * The real System.err, restored in tearDown after the --log output has been captured into
     * errBytes.
     */
    PrintStream err = System.err;
    ByteArrayOutputStream errBytes = new ByteArrayOutputStream();

    /**
     * alice ran every test of Ex01Test in her folder; eve and frank ran only their highest test,
     * and handed in zips as the archiver saves them.
     */
    @BeforeEach
    public void setUp() throws Exception {
        // The folder 2024-alice and the zip infolab2-eve.zip show up in the tables as alice and
        // eve.
        new StudentHistory(subs.resolve("2024-alice"), StudentHistory.T0)
                .write("Calc.java", "class Calc {}\n")
                .revision()
                .test("Ex01Test", "test1", true)
                .test("Ex01Test", "test2", true);
        zip("eve", new StudentHistory(work.resolve("eve"), StudentHistory.T0)
                .write("Calc.java", "class Calc {}\n")
                .revision()
                .test("Ex01Test", "test2", true));
        zip("frank", new StudentHistory(work.resolve("frank"), StudentHistory.T0)
                .write("Calc.java", "class Calc {}\n")
                .revision()
                .test("Ex01Test", "test1", false));
        System.setErr(new PrintStream(errBytes, true));
    }

    @AfterEach
    public void tearDown() {
        System.setErr(err);
    }

    void zip(String name, StudentHistory h) throws Exception {
        // Opening a zip file system with create=true makes a new zip; closing it at the end of the
        // try writes the file.
        try (FileSystem fs = FileSystems.newFileSystem(subs.resolve("infolab2-" + name + ".zip"), Map.of("create", "true"))) {
            Files.createDirectories(fs.getPath(name));
            // Only history-file is copied, under a folder named after the student.
            Files.copy(h.history.getFile().toPath(), fs.getPath(name, "history-file"));
        }
    }

    static String run(String... args) {
        OutChecker out = new OutChecker(AssertionError::new);
        try {
            TestCodeCsv.main(args);
            return out.takeOutput();
        } finally {
            out.close();
        }
    }

    /** @return the rows of the table headed by head, a student's name to the rest of its row */
    static Map<String, String> table(String out, String head) {
        Map<String, String> rows = new LinkedHashMap<>();
        // Blocks are separated by a blank line; a table's header starts with "#file", a tab and
        // head followed by "#".
        for (String block : out.split("\n\n")) {
            String[] lines = block.trim().split("\n");
            if (lines[0].startsWith("#file\t" + head + "#")) {
                // Each row splits at its first tab only, so the rest keeps its own tabs; a row
                // without a tab maps to "".
                Arrays.stream(lines).skip(1)
                        .map(l -> l.split("\t", 2))
                        .forEach(l -> rows.put(l[0], l.length > 1 ? l[1] : ""));
            }
        }
        return rows;
    }

    @Test
    public void tablesPerStudentWithoutCourse() {
        String out = run("--log", subs.toString());

        // TC counts successes: alice 2, eve only test2, frank none since his test1 failed.
        assertEquals(Map.of("alice", "2", "eve", "1", "frank", "0"), table(out, "TC"), out);
        // numbers a student never ran add no test
        assertEquals(Map.of("alice", "1.000000", "eve", "0.500000", "frank", "0.000000"), table(out, "TR"), out);
        // eve's 0.5 is her one success out of Ex01Test's two numbers.
        assertEquals(Map.of("alice", "1.000000", "eve", "0.500000", "frank", "0.000000"), table(out, "CR01"), out);

        String log = errBytes.toString();
        // --log reports each target on System.err, either a folder holding its history-file or a
        // zip.
        assertTrue(log.contains("target: dir " + subs.resolve("2024-alice") + " contains history-file\n"), log);
        assertTrue(log.contains("target: zip-file " + subs.resolve("infolab2-eve.zip") + "\n"), log);
    }

    @Test
    public void tablesPerStudentWithCourse() throws Exception {
        Path course = work.resolve("course.json");
        Files.writeString(course, "{\n" +
                "  \"schedules\": [{\"date\": \"2026/12/01\", \"time\": \"00:00\", \"length\": 1440,\n" +
                "                  \"groupFirst\": \"A\", \"groupEnd\": \"A\"}],\n" +
                "  \"tests\": [{\"start\": 0, \"test\": \"1-*3\"}]\n" +
                "}\n");
        String out = run("--course", course.toString(), subs.toString());

        assertEquals(Map.of("alice", "A", "eve", "A", "frank", "A"), table(out, "GN"), out);
        assertEquals(Map.of("alice", "2", "eve", "1", "frank", "0"), table(out, "TC"), out);
        // With the course's test entry the base becomes three: alice 2/3 = 0.666667, eve 1/3 =
        // 0.333333.
        assertEquals(Map.of("alice", "0.666667", "eve", "0.333333", "frank", "0.000000"), table(out, "TR"), out);
    }

    @Test
    public void aBareHistoryFileIsNamedAfterItsFolder() throws Exception {
        // Without a path, the child reads the history file in its working folder, and the folder
        // 2024-alice yields the name alice.
        Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
                TestCodeCsv.class.getName(), "--tableTotalCount")
                .directory(subs.resolve("2024-alice").toFile())
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor());
        assertEquals(Map.of("alice", "2"), table(out, "TC"), out);
    }
}
