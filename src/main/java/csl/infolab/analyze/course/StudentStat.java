/*
 * Computes per-student exercise statistics from a test-history event list: the first success per
 * test method, achieved counts and rates, and delays measured against a group's standard times.
 * The constructor turns history lines into rows. setGroupFromEvents then does one of two things:
 * it picks the group from a JSON-loaded course, or it grows the course's day schedules and test
 * list from the events, in which case setGroup must supply the group. Every statistic reads one
 * class-to-method-to-first-achievement map that is built lazily and cached, and that map depends
 * on group and events, so both must be set before the first query.
 */
package csl.infolab.analyze.course;

import csl.infolab.TestHistoryFile;
import csl.infolab.TestHistoryFile.JsonTarget;
import csl.infolab.TestHistoryFile.Row;
import csl.infolab.analyze.TestCodeTree;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class StudentStat {
    protected String name;
    /**
     * Rows for this student from getClassMethodRowsFromLines; both course construction and the
     * achievement lookups read them.
     */
    protected List<Row> events;
    /**
     * Group whose tests and standard times drive every achievement, delay and rate. It is null
     * until setGroupFromEvents (JSON course) or setGroup assigns it, and most getters dereference
     * it.
     */
    protected ExerciseGroup group;
    /**
     * Cache from test class number to method number to the earliest successful achievement. It is
     * built once on first use and never rebuilt, so a later setGroup call does not refresh it.
     */
    protected Map<Integer,Map<Integer,ExerciseAchievement>> testClassToMethodToFirstAchievement;

    /**
     * Course passed to setGroupFromEvents; null before that call, and the course-based getters
     * need it.
     */
    protected ExerciseCourse course;

    public StudentStat(List<JsonTarget> lines, String name) {
        this.events = TestHistoryFile.getClassMethodRowsFromLines(lines);
        this.name = name;
    }


    public String getName() {
        return name;
    }

    public void setGroupFromEvents(ExerciseCourse course) {
        this.course = course;
        // A JSON-loaded course already has groups, so the one matching this student's event times
        // is chosen. Otherwise the events only extend the course's schedules and tests, and group
        // stays as it was.
        if (course.isLoadedFromJson()) {
            group = course.findGroupByEventTime(events);
        } else {
            constructCourseFromEvents(course);
        }
    }

    public void setGroup(ExerciseGroup group) {
        this.group = group;
    }


    /**
     * Applies each event in list order to the shared course, so calling it for several students
     * accumulates one course covering all their days and tests.
     */
    public ExerciseCourse constructCourseFromEvents(ExerciseCourse course) {
        events.forEach(e -> constructCourseFromEvent(course, e));
        return course;
    }

    /**
     * For a timed event, makes the schedule list cover the event's day by adding whole days before
     * the first or after the last scheduled day. It then registers the event's test if no course
     * test matches it.
     */
    protected void constructCourseFromEvent(ExerciseCourse course, Row event) {
        if (event.time != null) {
            OffsetDateTime time = event.getTime();
            LocalDate date = time.toLocalDate();
            // An empty list is seeded with the event's own day. date then moves one day past it so
            // the backfill loop below does not add that day again.
            if (course.getSchedules().isEmpty()) {
                constructCourseAddSchedule(course, 0, date, time.getOffset());
                date = date.plusDays(1);
            }

            // Backfill: days from the event's day up to the day before the first scheduled day are
            // inserted at the front in ascending order, with i advancing by two per day. Example:
            // if schedules start on day 10 and the event is on day 8, days 8 and 9 go in at
            // indices 0 to 3.
            int i = 0;
            LocalDate firstDate = course.getSchedules().get(i).getStart().toLocalDate();
            while (date.isBefore(firstDate)) {
                i = constructCourseAddSchedule(course, i, date, time.getOffset());
                date = date.plusDays(1);
            }

            // Forward fill: days after the last schedule's end day are appended one at a time
            // until the event's day is reached. Example: last end day 12 and event day 14 append
            // days 13 and 14.
            date = time.toLocalDate();
            i = course.getSchedules().size();
            LocalDate lastDate = course.getSchedules().get(i - 1).getEnd().toLocalDate();
            while (date.isAfter(lastDate)) {
                lastDate = lastDate.plusDays(1);
                i = constructCourseAddSchedule(course, i, lastDate, time.getOffset());
            }
        }

        // A new test takes its class number from the class name, the row's test number and a zero
        // standard duration, and constructCourseAddTest places it in order.
        if (course.getTests().stream().noneMatch(t -> t.match(event))) {
            int tc = TestCodeTree.getTestClassNumber(event.testClass);
            int tm = event.testNumber;
            constructCourseAddTest(course, new ExerciseCourseTest(tc, tm, Duration.ZERO));
        }
    }

    /**
     * Inserts one day as two schedules, 08:00–12:00 as period 1 and 13:00–17:00 as period 2, in
     * the given offset at index and index+1. It returns index+2 so successive calls keep the days
     * in order.
     */
    protected int constructCourseAddSchedule(ExerciseCourse course, int index, LocalDate date, ZoneOffset off) {
        OffsetDateTime startAm = OffsetDateTime.of(date, LocalTime.of(8, 0), off);
        OffsetDateTime endAm = OffsetDateTime.of(date, LocalTime.of(12, 0), off);
        OffsetDateTime startPm = OffsetDateTime.of(date, LocalTime.of(13, 0), off);
        OffsetDateTime endPm = OffsetDateTime.of(date, LocalTime.of(17, 0), off);

        course.getSchedules().add(index,
                new ExerciseCourseSchedule(startAm, Duration.between(startAm, endAm), null, null, 1));
        ++index;
        course.getSchedules().add(index,
                new ExerciseCourseSchedule(startPm, Duration.between(startPm, endPm), null, null, 2));
        ++index;
        return index;
    }

    /**
     * Inserts test after the last existing test it isAfter, scanning from the end, or at the front
     * if it is after none, so a list kept in isAfter order stays that way. Example: with A, B, C
     * where the new test is after B but not C, it lands between B and C.
     */
    protected void constructCourseAddTest(ExerciseCourse course, ExerciseCourseTest test) {
        List<ExerciseCourseTest> tests = course.getTests();
        boolean added = false;
        for (int i = tests.size() - 1; i >= 0; --i) {
            ExerciseCourseTest ex = tests.get(i);
            if (test.isAfter(ex)) {
                tests.add(i + 1, test);
                added = true;
                break;
            }
        }
        if (!added) {
            tests.add(0, test);
        }
    }

    /**
     *
     * @return group
     */
    public ExerciseGroup getGroup() {
        return group;
    }

    public String getGroupName() {
        return group.getName();
    }

    public ExerciseCourse getCourse() {
        return course;
    }

    /**
     * True if any method returned by getTestMethodsLaterSteps for this method has a first
     * achievement that isAchieved, so success on a listed later step also counts.
     */
    public boolean isAchieved(int testClass, int testMethod) {
        return course.getTestMethodsLaterSteps(testClass, testMethod).stream()
                .map(tm -> getFirstAchievement(testClass, tm))
                .filter(Objects::nonNull)
                .anyMatch(ExerciseAchievement::isAchieved);
    }

    /**
     * Latest of the first-achieved times of this class's achieved methods, or null when none is
     * achieved.
     */
    public OffsetDateTime getLastFirstAchievedTimeForTestClass(int testClass) {
        return course.getTestMethods(testClass).stream()
                .map(tm -> getFirstAchievement(testClass, tm))
                .filter(Objects::nonNull)
                .filter(ExerciseAchievement::isAchieved)
                .map(ExerciseAchievement::getFirstAchievedTime)
                .max(Comparator.naturalOrder())
                .orElse(null);
    }

    public OffsetDateTime getFirstAchievedTime(int testClass, int testMethod) {
        // Takes the first recorded achievement among the later steps without checking isAchieved,
        // unlike isAchieved. Result is null when none is recorded or its time is null.
        return course.getTestMethodsLaterSteps(testClass, testMethod).stream()
                .map(tm -> getFirstAchievement(testClass, tm))
                .filter(Objects::nonNull)
                .findFirst().map(ExerciseAchievement::getFirstAchievedTime).orElse(null);
    }

    //the standard start time for the group
    public OffsetDateTime getStandardStartTimeForTestMethod(int testClass, int testMethod) {
        return group.getStandardStartTimeForTestMethod(testClass, testMethod);
    }

    public double getFirstAchievedSiteRate() {
        // Sum over all course test classes of the per-class sums of per-method site rates.
        return course.getTestClasses().stream().mapToDouble(this::getFirstAchievedSiteRateForTestClass).sum();
    }

    public double getFirstAchievedSiteRateForTestClass(int testClass) {
        return course.getTestMethods(testClass).stream().mapToDouble(tm -> getFirstAchievedSiteRateForTestMethod(testClass, tm)).sum();
    }

    public double getFirstAchievedSiteRateForTestMethod(int testClass, int testMethod) {
        // Uses the site rate of the first recorded achievement among the later steps; a method
        // with none scores the group's maximum site rate. The orElse argument is evaluated every
        // time, so group must be set even when an achievement exists.
        return course.getTestMethodsLaterSteps(testClass, testMethod).stream()
                .map(tm -> getFirstAchievement(testClass, tm))
                .filter(Objects::nonNull)
                .findFirst().map(ExerciseAchievement::getFirstAchievedSiteRate)
                .orElse(group.getMaxAchievedSiteRate());
    }


    /**
     * Null when the class has no entry in the cache or the method had no successful event.
     */
    public ExerciseAchievement getFirstAchievement(int testClass, int testMethod) {
        return getTestClassToMethodToFirstAchievements()
                .getOrDefault(testClass, Collections.emptyMap())
                .get(testMethod);
    }

    public double getGroupTotalAchievedSiteRate() {
        return getGroup().getTotalAchievedSiteRate();
    }

    public double getGroupTotalAchievedSiteRateForTestClass(int testClass) {
        return getGroup().getTotalAchievedSiteRateForTestClass(testClass);
    }

    public int getAchievedTestMethodsNumber() {
        // When later steps include former ones, the highest achieved method number per class
        // stands for the steps done; otherwise achieved methods are counted. Example: achieved
        // methods 1, 2 and 5 give 5 in the first case and 3 in the second.
        return course.isLaterStepIncludesFormerSteps() ? getAchievedTestMethodsMax() : getAchievedTestMethodsCount();
    }

    public int getAchievedTestMethodsMax() {
        // Only classes present in the cache, that is the group's test classes, contribute.
        return getTestClassToMethodToFirstAchievements().keySet().stream().mapToInt(this::getAchievedTestMethodsMaxForTestClass).sum();
    }
    public int getAchievedTestMethodsCount() {
        return getTestClassToMethodToFirstAchievements().keySet().stream().mapToInt(this::getAchievedTestMethodsCountForTestClass).sum();
    }
    public int getAchievedTestMethodsNumberForTestClass(int testClass) {
        return course.isLaterStepIncludesFormerSteps() ? getAchievedTestMethodsMaxForTestClass(testClass) : getAchievedTestMethodsCountForTestClass(testClass);
    }
    /**
     * Gives 0 when the class has no achieved method.
     */
    public int getAchievedTestMethodsMaxForTestClass(int testClass) {
        return getTestClassToMethodToFirstAchievements().getOrDefault(testClass, Collections.emptyMap())
                .values().stream()
                .filter(ExerciseAchievement::isAchieved)
                .mapToInt(ExerciseAchievement::getTestMethod)
                .max()
                .orElse(0);
    }
    public int getAchievedTestMethodsCountForTestClass(int testClass) {
        // Counts distinct achieved method numbers, so repeated numbers count once.
        return (int) getTestClassToMethodToFirstAchievements().getOrDefault(testClass, Collections.emptyMap())
                .values().stream()
                .filter(ExerciseAchievement::isAchieved)
                .mapToInt(ExerciseAchievement::getTestMethod)
                .distinct()
                .count();
    }
    public double getAchievedSizeRate() {
        // Floating division: a course with no test methods yields NaN or Infinity instead of an
        // exception.
        return (double) getAchievedTestMethodsNumber() / course.getTestMethodsSize();
    }
    public double getAchievedSizeRateForTestClass(int testClass) {
        // Always uses the distinct count, whatever isLaterStepIncludesFormerSteps says.
        return (double) getAchievedTestMethodsCountForTestClass(testClass) / course.getTestMethodsSizeForTestClass(testClass);
    }

    public Duration getTotalDelay() {
        return course.getTestClasses().stream().map(this::getTotalDelayForTestClass).reduce(Duration.ZERO, Duration::plus);
    }
    public Duration getTotalDelayForTestClass(int testClass) {
        return course.getTestMethods(testClass).stream().map(tm -> getTotalDelayForTestMethod(testClass, tm))
                .reduce(Duration.ZERO, Duration::plus);
    }
    public Duration getTotalDelayForTestMethod(int testClass, int testMethod) {
        // Methods of a class missing from the cache look up in an empty map, so they fall through
        // to the standard-time default below.
        Map<Integer,ExerciseAchievement> methodToAchieve = getTestClassToMethodToFirstAchievements().getOrDefault(testClass, Collections.emptyMap());
        // The first achieved achievement among the later steps gives its total delay. If none is
        // achieved, the method is charged the group's whole standard time for it, computed only
        // then via orElseGet.
        return course.getTestMethodsLaterSteps(testClass, testMethod).stream()
                .map(methodToAchieve::get)
                .filter(Objects::nonNull)
                .filter(ExerciseAchievement::isAchieved)
                .findFirst()
                .map(ExerciseAchievement::getTotalDelay)
                .orElseGet(() -> getStandardTotalTimeForTestMethod(testClass, testMethod));
    }

    public double getTotalDelayRate() {
        return ExerciseAchievement.rate(getTotalDelay(), getAllTestsStandardTotalTime());
    }
    public double getTotalDelayRateForTestClass(int testClass) {
        return ExerciseAchievement.rate(getTotalDelayForTestClass(testClass), getStandardTotalTimeForTestClass(testClass));
    }
    public double getTotalDelayRateForTestMethod(int testClass, int testMethod) {
        return ExerciseAchievement.rate(getTotalDelayForTestMethod(testClass, testMethod), getStandardTotalTimeForTestMethod(testClass, testMethod));
    }

    public Duration getAllTestsStandardTotalTime() {
        return group.getAllTestsStandardTotalTime();
    }
    public Duration getStandardTotalTimeForTestClass(int testClass) {
        return group.getStandardTotalTimeForTestClass(testClass);
    }
    public Duration getStandardTotalTimeForTestMethod(int testClass, int testMethod) {
        return group.getStandardTotalTimeForTestMethod(testClass, testMethod);
    }

    //num of completed test methods, site-rate

    public Map<Integer, Map<Integer, ExerciseAchievement>> getTestClassToMethodToFirstAchievements() {
        // Built on first call from the group's tests, with one entry per test class in ascending
        // order because it is a TreeMap. A second group test with the same class replaces the
        // earlier entry.
        if (testClassToMethodToFirstAchievement == null) {
            Map<Integer, Map<Integer,ExerciseAchievement>> clsMap = new TreeMap<>();
            group.getTests().forEach(test -> {
                Map<Integer,ExerciseAchievement> mtdMap = getTestMethodToFirstAchievement(test);
                clsMap.put(test.getTestClass(), mtdMap);
            });
            testClassToMethodToFirstAchievement = clsMap;
        }
        return testClassToMethodToFirstAchievement;
    }

    protected Map<Integer,ExerciseAchievement> getTestMethodToFirstAchievement(ExerciseCourseTestGroup test) {
        // Keeps the earliest successful event per method of this class and wraps each as an
        // ExerciseAchievement for the current group; the TreeMap keys sort method numbers.
        List<Row> testClsSuccessEvents = getTestClassSuccessEvents(events, test.getTestClass());
        Map<Integer,ExerciseAchievement> mtdMap = new TreeMap<>();
        getTestMethodToFirstAchievedEvents(testClsSuccessEvents)
                .forEach((testMtd, e) -> mtdMap.put(testMtd, new ExerciseAchievement(group, e)));
        return mtdMap;
    }

    protected List<Row> getTestClassSuccessEvents(List<Row> rows, int testCls) {
        return rows.stream()
                .filter(e -> matchClass(e, testCls) && e.success)
                .collect(Collectors.toList());
    }

    private boolean matchClass(Row row, int ex) {
        // getTestClassNumber returns -1 for a name it cannot number, and such rows never match.
        int i = TestCodeTree.getTestClassNumber(row.testClass);
        if (i != -1) {
            return i == ex;
        } else {
            return false;
        }
    }

    protected Map<Integer,Row> getTestMethodToFirstAchievedEvents(List<Row> testClsSuccessEvents) {
        Map<Integer,Row> testMethodToEvents = new LinkedHashMap<>();
        // Keeps the earliest event per test number; on equal times the one met first stays, since
        // isBefore is strict.
        testClsSuccessEvents.forEach(e -> testMethodToEvents.compute(e.testNumber, (n, exEvent) -> {
            if (exEvent == null || e.getTime().isBefore(exEvent.getTime())) {
                return e;
            } else {
                return exEvent;
            }
        }));
        return testMethodToEvents;
    }
}
