/*
 * Records whether and when one test of a course group was first passed, tying a history row to
 * that group's test entry and to the schedule the pass fell in. The row-based constructor derives
 * the test class number, method number, schedule and schedule index from the row. The other two
 * constructors leave the event and schedule null, so isAchieved is false for them. The total delay
 * and the site rate are computed on their first call and cached in fields, so later changes to the
 * group do not change them.
 */
package csl.infolab.analyze.course;

import csl.infolab.TestHistoryFile;
import csl.infolab.analyze.TestCodeTree;

import java.time.Duration;
import java.time.OffsetDateTime;

/** an achievement status of the test */
public class ExerciseAchievement {
    protected ExerciseCourseTestGroup testOfGroup;
    protected ExerciseGroup group;
    protected TestHistoryFile.Row firstAchievedEvent;

    protected int testClass;
    protected int testMethod;

    /**
     * -1 means no schedule of the group was found for the first achieved event.
     */
    protected int achievedSiteIndex = -1;
    protected ExerciseCourseScheduleGroup achievedSchedule;

    protected Duration totalDelay;
    protected Double firstAchievedSiteRate;

    public ExerciseAchievement(ExerciseGroup group, TestHistoryFile.Row firstAchievedEvent) {
        this.group = group;
        this.firstAchievedEvent = firstAchievedEvent;
        testClass = TestCodeTree.getTestClassNumber(firstAchievedEvent.testClass);
        testMethod = firstAchievedEvent.testNumber;
        testOfGroup = group.findTest(testClass, testMethod);
        // A failed row is passed to findSchedule as null instead of the row itself.
        achievedSchedule = group.findSchedule(firstAchievedEvent.success ? firstAchievedEvent : null);
        // The position within the group's schedule list, or -1 when no schedule was found.
        achievedSiteIndex = achievedSchedule == null ? -1 : group.getSchedules().indexOf(achievedSchedule);
    }

    public ExerciseAchievement(ExerciseGroup group, int testClass, int testMethod) {
        this.group = group;
        this.testClass = testClass;
        this.testMethod = testMethod;
        testOfGroup = group.findTest(testClass, testMethod);
    }

    public ExerciseAchievement(ExerciseGroup group, ExerciseCourseTestGroup testOfGroup) {
        this.group = group;
        this.testOfGroup = testOfGroup;
    }

    /**
     * All four conditions are needed: a row, a successful row, a timestamp, and a matching
     * schedule.
     */
    public boolean isAchieved() {
        return firstAchievedEvent != null && firstAchievedEvent.success && firstAchievedEvent.time != null &&
                achievedSchedule != null;
    }

    public OffsetDateTime getFirstAchievedTime() {
        return isAchieved() ? firstAchievedEvent.time : null;
    }

    public Duration getTotalDelay() {
        // Cached on first call. When not achieved, the test's standard total time is used as the
        // delay.
        if (totalDelay == null) {
            if (isAchieved()) {
                totalDelay = testOfGroup.calculateTotalDelay(getFirstAchievedTime());
            } else {
                totalDelay = testOfGroup.getStandardTotalTime();
            }
        }
        return totalDelay;
    }

    /** achieved site rate: if achieved within a non-groupEnd schedule,
     * then x = achievedSiteIndex + 1;
     * otherwise x = size + 1 - deadLineDelay / standardTotalTime  */
    public double getFirstAchievedSiteRate() {
        if (firstAchievedSiteRate == null) {
            // Example: 5 schedules, achieved in a groupEnd schedule 30 minutes late against a
            // 120-minute standard gives 5 + (1 - 1800/7200) = 5.75. Achieved in the schedule at
            // index 2 gives 3.0.
            if (getAchievedSchedule() == null || getAchievedSchedule().isGroupEnd()) { // not achieved or groupEnd schedule
                int size = getGroup().getScheduleSize();
                Duration delay = getTestOfGroup().calculateDeadLineDelay(getFirstAchievedTime());
                Duration total = getTestOfGroup().getStandardTotalTime();
                firstAchievedSiteRate = size + rate(delay, total);
            } else {
                firstAchievedSiteRate = (double) (getAchievedSiteIndex() + 1);
            }
        }
        return firstAchievedSiteRate;
    }

    public static double rate(Duration delay, Duration total) {
        // Uses whole seconds only, so sub-second parts are dropped. Because the division is on
        // doubles, a zero total gives an infinite or NaN rate rather than an exception.
        return 1.0 - (((double) delay.getSeconds()) / total.getSeconds());
    }

    public ExerciseGroup getGroup() {
        return group;
    }

    public int getTestClass() {
        return testClass;
    }

    public int getTestMethod() {
        return testMethod;
    }

    public TestHistoryFile.Row getFirstAchievedEvent() {
        return firstAchievedEvent;
    }

    public ExerciseCourseTestGroup getTestOfGroup() {
        return testOfGroup;
    }

    public int getAchievedSiteIndex() {
        return achievedSiteIndex;
    }

    public ExerciseCourseScheduleGroup getAchievedSchedule() {
        return achievedSchedule;
    }
}
