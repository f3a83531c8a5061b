/*
 * Holds a course's schedules, tests and periods, loaded from a JSON-like tree of maps and lists,
 * and builds per-group views of them on demand. getGroups splits the flat schedule list into named
 * groups by their groupFirst/groupEnd markers, gives each schedule its elapsed offset within its
 * group, and binds every test to a schedule of that group. Groups are built once, on first access,
 * so schedules or tests added afterwards do not appear in them. The counting methods report test
 * classes and methods, with laterStepIncludesFormerSteps choosing whether a later step also covers
 * earlier ones.
 */
package csl.infolab.analyze.course;

import csl.infolab.TestHistoryFile;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ExerciseCourse {
    protected List<ExerciseCourseSchedule> schedules = new ArrayList<>();
    protected List<ExerciseCourseTest> tests = new ArrayList<>();
    /**
     * Copied into a new list so the course does not use the shared static default list directly.
     */
    protected List<ExerciseCoursePeriod> periods = new ArrayList<>(ExerciseCoursePeriod.getDefaultPeriods());
    protected List<ExerciseGroup> groups;
    protected boolean laterStepIncludesFormerSteps = false;
    protected boolean loadedFromJson;

    /**
     * These two limits default to 150 minutes and 10 hours. JSON may override them, and they are
     * handed to every test group built in toGroupTests.
     */
    protected Duration maxOffSite = Duration.ofMinutes(150);
    protected Duration maxDeadLineOffSite = Duration.ofHours(10);

    public ExerciseCourse() {}

    public ExerciseCourse(Object json) {
        loadFromJson(json);
    }

    /**
     * Expects a Map whose list-valued keys may be missing (treated as empty). Values of other
     * types fail with ClassCastException. Schedules and tests are appended, so calling this twice
     * accumulates entries.
     */
    public void loadFromJson(Object json) {
        Map<String, Object> map = (Map<String, Object>) json;
        List<Object> schedules = (List<Object>) map.getOrDefault("schedules", Collections.emptyList());
        List<Object> tests = (List<Object>) map.getOrDefault("tests", Collections.emptyList());
        List<Object> periods = (List<Object>) map.getOrDefault("periods", Collections.emptyList());

        maxOffSite = toDurationFromJson(map.get("maxOffSite"), maxOffSite);
        maxDeadLineOffSite = toDurationFromJson(map.get("maxDeadLineOffSite"), maxDeadLineOffSite);
        // The value must be a Boolean when present.
        laterStepIncludesFormerSteps = (boolean) map.getOrDefault("laterStepIncludesFormerSteps", false);

        if (!periods.isEmpty()) { // otherwise keep the default periods
            this.periods = new ArrayList<>(ExerciseCoursePeriod.loadPeriodsFromJson(periods));
        }
        // Must run after the periods are settled, because period-based schedules resolve their
        // times against this.periods.
        this.schedules.addAll(ExerciseCourseSchedule.loadSchedulesFromJson(schedules, this.periods));
        this.tests.addAll(ExerciseCourseTest.loadTestsFromJson(tests));

        loadedFromJson = true;
    }

    /**
     * Whole numbers are minutes. A Double is hours, converted to minutes and truncated, so 2.5
     * becomes 150 minutes. Anything else is parsed as an ISO-8601 duration text such as "PT2H".
     */
    protected Duration toDurationFromJson(Object obj, Duration defaultValue) {
        if (obj == null) {
            return defaultValue;
        } else if (obj instanceof Integer || obj instanceof Long) {
            return Duration.ofMinutes(((Number) obj).longValue());
        } else if (obj instanceof Double) {
            return Duration.ofMinutes((long) (((Number) obj).doubleValue() * 60));
        } else {
            return Duration.parse(obj.toString());
        }
    }

    public boolean isLoadedFromJson() {
        return loadedFromJson;
    }

    public ExerciseGroup findGroupByEventTime(List<TestHistoryFile.Row> events) {
        // The first event with a timestamp alone decides the group. Needs at least one group,
        // since get(0) is evaluated even when an event matches.
        return events.stream()
                .filter(e -> e.time != null)
                .map(this::findGroupByEventTime)
                .findFirst()
                .orElse(getGroups().get(0)); // if no event has a time, use the default group
    }

    public ExerciseGroup findGroupByEventTime(TestHistoryFile.Row event) {
        // Returns null only for a null event. Otherwise it returns the first containing group,
        // else group 0. get(0) is evaluated eagerly, so an empty group list throws.
        return event == null ? null : getGroups().stream()
                .filter(g -> g.contains(event))
                .findFirst().orElse(getGroups().get(0)); // if no group contains the event, use the default group
    }

    public List<ExerciseGroup> getGroups() {
        if (groups == null) {
            initGroups();
        }
        return groups;
    }

    protected void initGroups() {
        groups = new ArrayList<>();
        // Groups are added in the order their names first appear among the sorted schedules.
        splitSchedulesByGroup(schedules)
                .forEach((groupName, rawGroupSchedules) ->
                        addGroup(groupName, rawGroupSchedules, tests));
    }

    public void addGroup(String groupName, List<ExerciseCourseSchedule> rawGroupSchedules, List<ExerciseCourseTest> tests) {
        // Calling getGroups here triggers initGroups first if groups were not yet built, so an
        // external call appends after the derived groups.
        List<ExerciseCourseScheduleGroup> groupSchedules = toGroupSchedules(rawGroupSchedules);
        getGroups().add(new ExerciseGroup(groupName, groupSchedules, toGroupTests(tests, groupSchedules)));
    }

    /**
     * Schedules outside any open group go under the "" key. A schedule inside several open groups
     * is added to each of them. A groupEnd schedule belongs to its group, because removal happens
     * after adding. Example: A(first x), B, C(end x), D gives x=[A,B,C] and ""=[D].
     */
    protected Map<String, List<ExerciseCourseSchedule>> splitSchedulesByGroup(List<ExerciseCourseSchedule> schedules) {
        String nonGroupKey = "";
        Map<String, List<ExerciseCourseSchedule>> groupToSchedules = new LinkedHashMap<>();
        Map<String, Boolean> currentGroups = new HashMap<>(); // group name and valid (having groupEnd)
        for (ExerciseCourseSchedule schedule : schedules) {
            if (schedule.isGroupFirst()) { // cut the former groups without groupEnd
                // When a new group starts, open groups that have no groupEnd anywhere are closed.
                // So an unterminated group runs only until the next group start.
                currentGroups.entrySet().removeIf(e -> !e.getValue());

                String nextGroupName = schedule.getGroupFirst();
                // Searches the whole list, so a groupEnd placed before the start still counts as
                // present.
                boolean hasGroupEnd = ExerciseCourseSchedule.findGroupFirstOrEnd(schedules, nextGroupName, false) != null;
                currentGroups.put(schedule.getGroupFirst(), hasGroupEnd);
            }

            if (currentGroups.isEmpty()) {
                groupToSchedules.computeIfAbsent(nonGroupKey, g -> new ArrayList<>()).add(schedule);
            } else {
                currentGroups.keySet().forEach(currentGroup ->
                    groupToSchedules.computeIfAbsent(currentGroup, g -> new ArrayList<>()).add(schedule));
            }

            if (schedule.isGroupEnd()) {
                currentGroups.remove(schedule.getGroupEnd());
            }
        }
        return groupToSchedules;
    }

    protected List<ExerciseCourseScheduleGroup> toGroupSchedules(List<ExerciseCourseSchedule> schedules) {
        List<ExerciseCourseScheduleGroup> groupSchedules = new ArrayList<>(schedules.size());
        // Each wrapper receives the summed length of the schedules before it in the group. Lengths
        // 90, 90 and 60 give offsets 0, 90 and 180 minutes.
        Duration groupElapsed = Duration.ZERO;
        for (ExerciseCourseSchedule schedule : schedules) {
            ExerciseCourseScheduleGroup scheduleGroup = new ExerciseCourseScheduleGroup(schedule, groupElapsed);
            groupSchedules.add(scheduleGroup);
            groupElapsed = groupElapsed.plus(scheduleGroup.getLength());
        }

        return groupSchedules;
    }

    protected List<ExerciseCourseTestGroup> toGroupTests(List<ExerciseCourseTest> tests, List<ExerciseCourseScheduleGroup> groupSchedules) {
        // Each group gets its own wrapper per test. A test matching no schedule of the group is
        // kept in the list but attached to no schedule.
        List<ExerciseCourseTestGroup> tgs = new ArrayList<>(tests.size());
        for (ExerciseCourseTest test : tests) {
            ExerciseCourseScheduleGroup targetSchedule = test.findTestSchedule(groupSchedules);
            ExerciseCourseTestGroup testWithGroup = new ExerciseCourseTestGroup(test, targetSchedule);
            testWithGroup.setMaxOffSite(maxOffSite);
            testWithGroup.setMaxDeadLineOffSite(maxDeadLineOffSite);
            tgs.add(testWithGroup);
            if (targetSchedule != null) {
                targetSchedule.getTests().add(testWithGroup);
            }
        }
        return tgs;
    }

    public List<ExerciseCourseSchedule> getSchedules() {
        return schedules;
    }

    public List<ExerciseCourseTest> getTests() {
        return tests;
    }

    public List<ExerciseCoursePeriod> getPeriods() {
        return periods;
    }

    public List<Integer> getTestClasses() {
        // Distinct class numbers, in order of first appearance.
        return tests.stream().map(ExerciseCourseTest::getTestClass).distinct().collect(Collectors.toList());
    }

    public List<Integer> getTestMethods(int tc) {
        return tests.stream()
                .filter(t -> t.getTestClass() == tc)
                .map(ExerciseCourseTest::getTestMethod)
                .distinct()
                .collect(Collectors.toList());
    }

    public boolean isLaterStepIncludesFormerSteps() {
        return laterStepIncludesFormerSteps;
    }

    /**
     * With methods 1 to 4 and tm = 2, the including mode gives [2, 3, 4]. Otherwise it gives [2],
     * or an empty list if method 2 does not exist.
     */
    public List<Integer> getTestMethodsLaterSteps(int tc, int tm) {
        if (isLaterStepIncludesFormerSteps()) {
            return getTestMethods(tc).stream().filter(m -> m >= tm).collect(Collectors.toList());
        } else {
            if (getTestMethods(tc).contains(tm)) {
                return Collections.singletonList(tm);
            } else {
                return Collections.emptyList();
            }
        }
    }

    /** the number of existing tests if laterStepIncludesFormerSteps = true or the count of tests if laterStepIncludesFormerSteps = false */
    public int getTestMethodsSize() {
        // The two modes can differ: methods {1, 3} count as 3 in max mode and as 2 in count mode.
        if (isLaterStepIncludesFormerSteps()) {
            return getTestMethodsSizeMax();
        } else {
            return getTestMethodsSizeCount();
        }
    }

    public int getTestMethodsSizeForTestClass(int tc) {
        if (isLaterStepIncludesFormerSteps()) {
            return getTestMethodsSizeMaxForTestClass(tc);
        } else {
            return getTestMethodsSizeCountForTestClass(tc);
        }
    }

    /** the max number of existing tests */
    public int getTestMethodsSizeMax() {
        // Sums each class's highest method number. A class with methods 1, 2 and 5 contributes 5.
        return getTestClasses().stream().mapToInt(this::getTestMethodsSizeMaxForTestClass).sum();
    }

    public int getTestMethodsSizeMaxForTestClass(int tc) {
        return getTestMethods(tc).stream().mapToInt(Integer::intValue)
                .max().orElse(0);
    }

    /** the count of tests */
    public int getTestMethodsSizeCount() {
        // Counts every test entry, including repeated class/method pairs, unlike the per-class
        // count, which counts distinct methods.
        return tests.size();
    }

    /** the count of tests */
    public int getTestMethodsSizeCountForTestClass(int tc) {
        return getTestMethods(tc).size();
    }
}
