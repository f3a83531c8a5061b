/*
 * Runs ExerciseCoursePrinter.main on a small course JSON and checks that the printout contains
 * each schedule, test, period and group with its derived values.
 */
package csl.infolab.analyze.course;

import csl.infolab.OutChecker;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

public class ExerciseCoursePrinterTest {
    @TempDir
    Path dir;

    @Test
    public void printsSchedulesTestsAndGroups() throws Exception {
        Path json = dir.resolve("course.json");
        // The first schedule takes period 1's 90 minutes (PT1H30M), and the second gives its own
        // 120 (PT2H). The test "1-*2" becomes two tests of class 1 with methods 1 and 2, and "2"
        // becomes class 2 with method -1. Its start of 60 is read as minutes and printed as PT1H.
        Files.writeString(json, "{\n" +
                "  \"periods\": [{\"number\": 1, \"time\": \"09:00\", \"length\": 90}],\n" +
                "  \"schedules\": [\n" +
                "    {\"date\": \"2026/04/10\", \"periods\": [1], \"groupFirst\": \"A\", \"groupEnd\": \"A\"},\n" +
                "    {\"date\": \"2026/04/11\", \"time\": \"13:00\", \"length\": 120, \"groupFirst\": \"B\", \"groupEnd\": \"B\"}\n" +
                "  ],\n" +
                "  \"tests\": [{\"start\": 0, \"test\": \"1-*2\"}, {\"start\": 60, \"test\": \"2\"}],\n" +
                "  \"maxOffSite\": 1.5\n" +
                "}\n");
        // Closed in finally so that it is closed even when an assertion fails.
        OutChecker out = new OutChecker(AssertionError::new);
        try {
            ExerciseCoursePrinter.main(new String[] {json.toString()});
            // Each part only has to be contained in some output line.
            out.assertOutputParts((part, line) -> line.contains(part),
                    "schedules[0] ExerciseCourseSchedule", "length: PT1H30M", "period: 1", "groupFirst: A",
                    "schedules[1] ExerciseCourseSchedule", "length: PT2H", "groupFirst: B",
                    "test[0] ExerciseCourseTest", "testClass: 1", "testMethod: 1",
                    "test[1] ExerciseCourseTest", "testMethod: 2",
                    "test[2] ExerciseCourseTest", "testClass: 2", "testMethod: -1", "start: PT1H",
                    "period[0] ExerciseCoursePeriod", "time: 09:00",
                    "group[0] ExerciseGroup", "name: A", "group[1] ExerciseGroup", "name: B");
        } finally {
            out.close();
        }
    }
}
