/*
 * Tests TestCodeMaps on a fixture history in which Calc.java is saved with subtraction and test1
 * fails, then saved with addition and both tests pass. They check main's printout per file, class
 * and method, the lookups of test methods and of events per file or method, and how getLines
 * splits CRLF text into lines with ranges. The edits and runs helpers are also used by
 * TestCodeHistoryBrowserTest.
 */
package csl.infolab.analyze;

import csl.infolab.OutChecker;
import csl.infolab.StudentHistory;
import csl.infolab.TestCodeRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

public class TestCodeMapsTest {
    /**
     * The two contents differ only in the sign of the return, and neither ends with a line end.
     */
    static final String CALC_WRONG = "class Calc {\n    int add(int a, int b) {\n        return a - b; }}";
    static final String CALC_RIGHT = "class Calc {\n    int add(int a, int b) {\n        return a + b; }}";

    @TempDir
    Path dir;

    /**
     * Two runs of Ex01Test, with add mended in between. The mended save is recorded first by the
     * agent, then again by the runner. Calc.java's last line has no line end.
     */
    static StudentHistory edits(Path dir) throws Exception {
        // The first two test calls follow the first revision and the last two follow
        // revision(true); main reports these as cycles 2.
        return new StudentHistory(dir, StudentHistory.T0)
                .write("Calc.java", CALC_WRONG)
                .write("Ex01Test.java", "class Ex01Test {}\n")
                .revision()
                .test("Ex01Test", "test1", false, "Error: add wrong")
                .test("Ex01Test", "test2", true)
                .write("Calc.java", CALC_RIGHT)
                .later(Duration.ofSeconds(30))
                .revision()
                .later(Duration.ofSeconds(30))
                .revision(true)
                .test("Ex01Test", "test1", true)
                .test("Ex01Test", "test2", true);
    }

    /**
     * One word per runner, such as "test1:fail", joined by spaces in the order getRunners gives
     * them; an event without runners gives an empty string.
     */
    static String runs(TestCodeLogEvent e) {
        return e.getRunners().stream()
                .map(r -> r.getTestMethod().getName() + (r.isSuccess() ? ":ok" : ":fail"))
                .collect(Collectors.joining(" "));
    }

    @Test
    public void mainPrintsClassesMethodsAndCycles() throws Exception {
        // The history sits in a folder named 2024-alice, which the expected history-file line
        // below includes.
        edits(dir.resolve("2024-alice"));
        // Closed in finally so that it is closed even when an assertion fails.
        OutChecker out = new OutChecker(AssertionError::new);
        try {
            TestCodeMaps.main(new String[] {dir.toString()});
            // Each expected part only has to be contained in some output line; the lines need not
            // match exactly.
            out.assertOutputParts((part, line) -> line.contains(part),
                    "history-file: " + dir.resolve("2024-alice/history-file"),
                    "Calc.java : cls: [Ex01Test], cycles 2, events 2",
                    "class Ex01Test: cycles 2,  events 4",
                    "method Ex01Test.test1: cycles 2, events 4",
                    "method Ex01Test.test2: cycles 2, events 4",
                    "files: 1");
        } finally {
            out.close();
        }
    }

    @Test
    public void eachRunSitsOnTheCodeItRanOn() throws Exception {
        TestCodeMaps maps = new TestCodeMaps(edits(dir).history);

        // Test methods are keyed as "Class.method".
        assertEquals(List.of("Ex01Test.test1", "Ex01Test.test2"), maps.getTestMethodsForTestClass("Ex01Test"));
        assertFalse(maps.getEventsForTestClassMethod("Ex01Test.test1").isEmpty());

        // one card per save: the agent's and the runner's record of the same save are one
        List<TestCodeLogEvent> calc = maps.getEventsForFileName("Calc.java");
        // Three revisions were recorded but only two cards come back, because the agent's and the
        // runner's records of the mended save count as one.
        assertEquals(2, calc.size());
        assertEquals(CALC_WRONG, new String(calc.get(0).getFile().getContents(), StandardCharsets.UTF_8));
        assertEquals("test1:fail test2:ok", runs(calc.get(0)));
        assertEquals(CALC_RIGHT, new String(calc.get(1).getFile().getContents(), StandardCharsets.UTF_8));
        assertEquals("test1:ok test2:ok", runs(calc.get(1)));
    }

    @Test
    public void aLastLineWithoutLineEndHasItsRange() {
        List<int[]> ranges = new ArrayList<>();
        // CRLF becomes LF in the returned text, and each range is [start, length] in that text:
        // "ab\n" is 0,3 and "cd" is 3,2. The last line still gets a range without a line end.
        assertEquals("ab\ncd", new TestCodeMaps().getLines("ab\r\ncd".getBytes(StandardCharsets.UTF_8), ranges));
        assertEquals(List.of("0,3", "3,2"), ranges.stream().map(r -> r[0] + "," + r[1]).collect(Collectors.toList()));
    }
}
