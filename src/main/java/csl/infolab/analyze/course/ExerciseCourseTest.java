/*
 * Turns JSON-like test entries into (test class, test method, start offset) records and matches
 * them against test history rows. loadTestsFromJson sends each entry to loadFromJson, which reads
 * the start in minutes and uses testsFromJson to expand the "test" spec into class/method pairs.
 * The start offset is measured across the schedules laid end to end, and findTestSchedule uses
 * that to pick the session in which a test begins.
 */
package csl.infolab.analyze.course;

import csl.infolab.TestHistoryFile;
import csl.infolab.analyze.TestCodeTree;

import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/** 講義スケジュール上のテスト開始時間と、テストクラス・テストメソッドの番号 */
public class ExerciseCourseTest {
    protected int testClass;
    /** テストメソッド。-1はテストクラス全体を表す */
    protected int testMethod;
    /** coursesから獲得したスケジュールに記載された時間でのテスト開始時間 */
    protected Duration start;

    /**
     * Entries that are not maps add nothing. The result is sorted by start, and because the stream
     * is ordered the sort is stable, so tests with equal starts keep their JSON order.
     */
    public static List<ExerciseCourseTest> loadTestsFromJson(List<Object> tests) {
        return tests.stream().map(ExerciseCourseTest::loadFromJson)
                .flatMap(Collection::stream)
                .sorted(Comparator.comparing(ExerciseCourseTest::getStart))
                .collect(Collectors.toList());
    }

    /**
     * {"start":int,"test":"testclass-testmethod" or range specification}
     */
    public static List<ExerciseCourseTest> loadFromJson(Object json) {
        if (json instanceof Map) {
            var map = (Map<String,Object>) json;
            // A missing "start" means 0 minutes; a present value must be an Integer for the cast
            // to succeed.
            var start = Duration.ofMinutes(((int) map.getOrDefault("start", 0)));
            var testNums = testsFromJson(map.get("test"));
            // Every class/method pair expanded from one entry gets the same start.
            return testNums.stream().map(tc ->
                    new ExerciseCourseTest(tc[0], tc[1], start)).collect(Collectors.toList());
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Example specs: "3" gives [3,-1] (the whole class), "3-*4" gives [3,1] to [3,4], and "3-1,5"
     * gives [3,1],[3,5]. Fields after the second are ignored, a non-string gives an empty list,
     * and a non-numeric part throws NumberFormatException.
     */
    public static List<int[]> testsFromJson(Object json) {
        if (json instanceof String) {
            var fields = ((String) json).split(Pattern.quote("-"));
            int testClass = Integer.valueOf(fields[0]);
            if (fields.length >= 2) {
                var m = fields[1];
                if (m.startsWith("*")) {
                    var max = Integer.parseInt(m.substring(1));
                    // The upper bound is exclusive, so max+1 includes max; "*0" yields an empty
                    // list.
                    return IntStream.range(1, max + 1).mapToObj(i -> new int[]{testClass, i})
                            .collect(Collectors.toList());
                } else {
                    return Stream.of(m.split(Pattern.quote(",")))
                            .mapToInt(Integer::parseInt)
                            .mapToObj(i -> new int[]{testClass, i})
                            .collect(Collectors.toList());
                }
            } else {
                return Collections.singletonList(new int[]{testClass, -1});
            }
        } else {
            return Collections.emptyList();
        }
    }

    public ExerciseCourseTest(int testClass, int testMethod, Duration start) {
        this.testClass = testClass;
        this.testMethod = testMethod;
        this.start = start;
    }

    public int getTestClass() {
        return testClass;
    }

    public int getTestMethod() {
        return testMethod;
    }

    public Duration getStart() {
        return start;
    }

    /** 講義のschedules上でテスト開始時間を含むscheduleを返す。どれにも含まれなければ最後のschedule、空ならnull
     * @param <ExSchedule> 講義のschedule(orグループ内schedule) */
    public <ExSchedule extends ExerciseCourseSchedule> ExSchedule findTestSchedule(List<ExSchedule> schedules) {
        // Subtracts each schedule's length until the remainder fits inside one. With lengths 90m
        // and 90m and a start of 100m: 100 is not below 90, so d becomes 10; 10 is below 90, so
        // the second schedule is returned.
        var d = start;
        for (var s : schedules) {
            if (d.compareTo(s.getLength()) < 0) {
                return s;
            }
            d = d.minus(s.getLength());
        }
        if (schedules.isEmpty()) {
            return null;
        } else {
            return schedules.get(schedules.size() - 1);
        }
    }

    public boolean match(TestHistoryFile.Row event) {
        // The event's class name is turned into a number before comparing; a method of -1 here
        // accepts any method number.
        return TestCodeTree.getTestClassNumber(event.testClass) == testClass &&
                (testMethod == -1 || testMethod == event.testNumber);
    }

    public boolean match(int testCls, int testMethod) {
        return testCls == testClass && (this.testMethod == -1 || this.testMethod == testMethod);
    }

    /**
     * Compares by class, then by method, and is strict, so a whole-class test (-1) counts as
     * before every method of the same class.
     */
    public boolean isAfter(ExerciseCourseTest test) {
        return getTestClass() > test.getTestClass() ||
                (getTestClass() == test.getTestClass() && getTestMethod() > test.getTestMethod());
    }

    @Override
    public String toString() {
        // Minutes are truncated; for example, 150 seconds prints as 2m.
        return String.format("test%d-%d:%dm", testClass, testMethod, start.getSeconds() / 60);
    }
}
