/*
 * Extends a course schedule with the time already elapsed in the group's exercise and a link back
 * to the owning group. The copy constructor takes start, length, group-first and group-end markers
 * and period from an existing schedule and adds the elapsed time. The group is not set here;
 * ExerciseGroup's constructor assigns it through setGroup.
 */
package csl.infolab.analyze.course;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

/** 各グループの{@link csl.infolab.analyze.course.ExerciseCourseSchedule} */
public class ExerciseCourseScheduleGroup extends ExerciseCourseSchedule {
    /**
     * getTests returns this list itself, so callers add to it directly; nothing shown here fills
     * it.
     */
    protected List<ExerciseCourseTestGroup> tests = new ArrayList<>();
    /** グループの講義における演習開始からの時間 */
    protected Duration groupElapsed;
    /** このscheduleが属するグループ({@link ExerciseGroup}が設定する) */
    protected ExerciseGroup group;

    public ExerciseCourseScheduleGroup(ExerciseCourseSchedule schedule, Duration groupElapsed) {
        this(schedule.getStart(), schedule.getLength(), schedule.getGroupFirst(), schedule.getGroupEnd(), schedule.getPeriod(), groupElapsed);
    }

    public ExerciseCourseScheduleGroup(OffsetDateTime start, Duration length, String groupFirst, String groupEnd, int period, Duration groupElapsed) {
        super(start, length, groupFirst, groupEnd, period);
        // ExerciseCourseTestGroup.getStartTime subtracts this value from a test's course-wide
        // start, which places the test on this schedule's own clock.
        this.groupElapsed = groupElapsed;
    }

    public List<ExerciseCourseTestGroup> getTests() {
        return tests;
    }

    public Duration getGroupElapsed() {
        return groupElapsed;
    }

    @Override
    public String toString() {
        return String.format("%s groupElapsed:%s",
                super.toString(), groupElapsed);
    }

    public void setGroup(ExerciseGroup group) {
        this.group = group;
    }

    public ExerciseGroup getGroup() {
        return group;
    }
}
