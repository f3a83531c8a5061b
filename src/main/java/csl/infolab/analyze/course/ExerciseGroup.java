/*
 * Holds one group's sessions, sorted by start, and its tests, and links each of them back to the
 * group. It answers which session a history row belongs to, which test matches a class and method,
 * the total on-site length, rate scales and sums of standard times. start, totalOnSite and
 * allTestsStandardTotalTime are cached the first time they are asked for, so later changes to the
 * lists or tests do not show up in them.
 */
package csl.infolab.analyze.course;

import csl.infolab.TestHistoryFile;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class ExerciseGroup {
    protected String name;
    protected List<ExerciseCourseScheduleGroup> schedules;
    protected List<ExerciseCourseTestGroup> tests;
    protected ExerciseCourseScheduleGroup start;
    protected Duration totalOnSite;
    protected Duration allTestsStandardTotalTime;

    public ExerciseGroup(String name, List<ExerciseCourseScheduleGroup> schedules, List<ExerciseCourseTestGroup> tests) {
        this.name = name;
        // A sorted copy; the caller's list keeps its own order, but it holds the same objects, so
        // setGroup below reaches them.
        this.schedules = schedules.stream()
                .sorted(Comparator.comparing(ExerciseCourseSchedule::getStart))
                .collect(Collectors.toList());
        this.tests = tests;
        // This must happen before any test's collect, which reads getGroup().getSchedules().
        schedules.forEach(e -> e.setGroup(this));
        tests.forEach(e -> e.setGroup(this));
    }

    public String getName() {
        return name;
    }

    public ExerciseCourseScheduleGroup getStart() {
        if (start == null) {
            // Picks the first session flagged as group first, otherwise the earliest; with no
            // schedules this throws IndexOutOfBoundsException.
            start = schedules.stream().filter(ExerciseCourseSchedule::isGroupFirst)
                    .findFirst().orElse(schedules.get(0));
        }
        return start;
    }

    public Duration getTotalOnSite() {
        if (totalOnSite == null) {
            // Group end sessions' lengths are included as well.
            totalOnSite = schedules.stream()
            .map(ExerciseCourseSchedule::getLength).reduce(Duration.ZERO, Duration::plus);
        }
        return totalOnSite;
    }

    public int getScheduleSize() {
        return (int) getSchedules().stream().filter(e -> !e.isGroupEnd()).count();
    }

    public double getMaxAchievedSiteRate() {
        // Example: 3 non-end sessions give 4.0.
        return getScheduleSize() + 1.0;
    }

    public double getTotalAchievedSiteRate() {
        // Example: 4.0 times 5 tests gives 20.0.
        return getMaxAchievedSiteRate() * getTests().size();
    }

    public double getTotalAchievedSiteRateForTestClass(int tc) {
        return getMaxAchievedSiteRate() * getTests().stream().filter(t -> t.getTestClass() == tc).count();
    }

    public List<ExerciseCourseScheduleGroup> getSchedules() {
        return schedules;
    }

    public List<ExerciseCourseTestGroup> getTests() {
        return tests;
    }

    /** rowの時刻がこのグループのscheduleの期間内か */
    public boolean contains(TestHistoryFile.Row row) {
        if (schedules.isEmpty()) {
            return false;
        }
        // Runs from the first session's start to the last session's end, including both ends; rows
        // without a time are never contained.
        var start = schedules.get(0).getStart();
        var end = schedules.get(schedules.size() - 1).getEnd(); // 最後のend
        return row.time != null && inRange(row.time, start, end);
    }

    public boolean inRange(OffsetDateTime point, OffsetDateTime start, OffsetDateTime end) {
        return (start.isBefore(point) || point.equals(start)) &&
                (point.isBefore(end) || point.equals(end));
    }

    /** @return eventが属するschedule */
    public ExerciseCourseScheduleGroup findSchedule(TestHistoryFile.Row event) {
        if (schedules.isEmpty()) {
            return null;
        }
        if (event == null) { // 空eventは最後とみなす
            return schedules.get(schedules.size() - 1);
        }
        // The first session is the default, so an event before every session maps to it. Example:
        // with sessions 9–10 and 13–14, an event at 11:00 misses the first session but is not
        // before it, so the first session is kept; it is before the second, so the loop stops and
        // returns the first. An event after every session maps to the last.
        var schedule = schedules.get(0);
        for (ExerciseCourseScheduleGroup s : schedules) {
            if (inRange(event.time, s.getStart(), s.getEnd())) { // eventを含むschedule
                schedule = s;
                break;
            }
            if (event.time.isBefore(s.getStart())) { // schedule間のeventは直前のscheduleに属する
                break;
            }
            schedule = s;
        }
        return schedule;
    }

    public ExerciseCourseTestGroup findTest(int testCls, int testMethod) {
        // Returns the first match in list order; a whole-class test (-1) matches any method
        // number.
        return tests.stream().filter(t -> t.match(testCls, testMethod)).findFirst().orElse(null);
    }

    public boolean isLast(ExerciseCourseScheduleGroup g) {
        return schedules.indexOf(g) == schedules.size() - 1;
    }

    @Override
    public String toString() {
        return String.format("group:%s:%s",
                getName(), getStart());
    }

    public Duration getAllTestsStandardTotalTime() {
        if (allTestsStandardTotalTime == null) {
            // Uses each test's own cached standard time.
            allTestsStandardTotalTime = getTests().stream().map(ExerciseCourseTestGroup::getStandardTotalTime)
                    .reduce(Duration.ZERO, Duration::plus);
        }
        return allTestsStandardTotalTime;
    }

    public Duration getStandardTotalTimeForTestClass(int tc) {
        return getTests().stream().filter(t -> t.getTestClass() == tc).map(ExerciseCourseTestGroup::getStandardTotalTime)
                .reduce(Duration.ZERO, Duration::plus);
    }

    public Duration getStandardTotalTimeForTestMethod(int tc, int tm) {
        // This is an exact method match, so a whole-class test is found only when tm is -1.
        return getTests().stream().filter(t -> t.getTestClass() == tc && t.getTestMethod() == tm)
                .map(ExerciseCourseTestGroup::getStandardTotalTime)
                .reduce(Duration.ZERO, Duration::plus);
    }

    /** 実行した順では無く、schedule上での開始時刻を返す */
    public OffsetDateTime getStandardStartTimeForTestMethod(int tc, int tm) {
        // Returns the first matching test's start time in list order, or null if none matches.
        return getTests().stream().filter(t -> t.getTestClass() == tc && t.getTestMethod() == tm)
                .map(ExerciseCourseTestGroup::getStartTime).findFirst().orElse(null);
    }
}
