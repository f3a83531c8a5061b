/*
 * Ties a course test to a group's schedule and measures how long the group has to work on it.
 * collect walks the group's sessions in start order, splits each on-site session and each off-site
 * gap around the test's standard start time, and passes each interval to a collector that adds it
 * up. The default collector gives the standard time, the achieved-delay collector stops counting
 * at an achieved time, and the deadline-delay collector counts only off-site time before the group
 * end session. collect reads getGroup(), so setGroup must run first; ExerciseGroup's constructor
 * does this.
 */
package csl.infolab.analyze.course;

import java.time.Duration;
import java.time.OffsetDateTime;

/** 各グループのテスト (group schedules内の{@link csl.infolab.analyze.course.ExerciseCourseTest})  */
public class ExerciseCourseTestGroup extends ExerciseCourseTest {
    /**
     * This schedule's start and groupElapsed turn the course-wide start offset into a wall-clock
     * time.
     */
    protected ExerciseCourseScheduleGroup schedule;
    /** このテストが属するグループ */
    protected ExerciseGroup group;

    /** 達成時間を計算するときに、offline作業時間として加算する最大時間 */
    protected Duration maxOffSite = Duration.ofMinutes(150);
    /**
     * Caps off-site time before the group end session. Change this, and maxOffSite, before the
     * first getStandardTotalTime call, because that result is cached.
     */
    protected Duration maxDeadLineOffSite = Duration.ofHours(10);

    /** {@link #getStandardTotalTime()}の計算結果の保持。遅延しない場合の達成時間 */
    protected Duration standardTotalTime;

    public ExerciseCourseTestGroup(ExerciseCourseTest test, ExerciseCourseScheduleGroup schedule) {
        this(test.getTestClass(), test.getTestMethod(), test.getStart(), schedule);
    }

    public ExerciseCourseTestGroup(int testClass, int testMethod, Duration start, ExerciseCourseScheduleGroup schedule) {
        super(testClass, testMethod, start);
        this.schedule = schedule;
    }

    public void setMaxDeadLineOffSite(Duration time) {
        this.maxDeadLineOffSite = time;
    }

    public void setMaxOffSite(Duration time) {
        this.maxOffSite = time;

    }

    public ExerciseCourseScheduleGroup getSchedule() {
        return schedule;
    }

    /** schedule中のテスト開始時間。その演習回およびテストのcourseSchedule通りにテストを開始する場合の開始時刻 */
    public OffsetDateTime getStartTime() {
        // Example: schedule start 10:00, groupElapsed 180m, test start 200m gives 10:20. A start
        // smaller than groupElapsed gives a time before the schedule starts.
        return getSchedule().getStart().plus(getStart().minus(getSchedule().getGroupElapsed()));
    }

    @Override
    public String toString() {
        return String.format("%s group:%s start:%s",
                super.toString(), schedule, getStartTime());
    }

    public void setGroup(ExerciseGroup group) {
        this.group = group;
    }

    public ExerciseGroup getGroup() {
        return group;
    }

    /** 締め切りを遵守した場合の達成時間(={@link #collect(ExerciseTestTimeCollector)})。計算結果は保持される */
    public Duration getStandardTotalTime() {
        if (standardTotalTime == null) {
            // Computed once; later changes to the caps or the group's schedules do not change the
            // stored value.
            standardTotalTime = collect(createTotalCollector());
        }
        return standardTotalTime;
    }

    public Duration calculateTotalDelay(OffsetDateTime achievedTime) {
        // With a null achievedTime nothing is cut off, so this equals the standard total.
        return collect(createAchievedDelayCollector(achievedTime));
    }

    public Duration calculateDeadLineDelay(OffsetDateTime achievedTime) {
        // Only off-site intervals before the deadline count, because this collector ignores
        // on-site and ordinary off-site intervals.
        return collect(createDeadLineDelayCollector(achievedTime));
    }

    protected ExerciseTestTimeCollector createTotalCollector() {
        return new ExerciseTestTimeCollectorDefault(maxOffSite, maxDeadLineOffSite);
    }

    protected ExerciseTestTimeCollector createAchievedDelayCollector(OffsetDateTime achievedTime) {
        return new ExerciseTestTimeCollectorAchievedDelay(maxOffSite, maxDeadLineOffSite, achievedTime);
    }

    protected ExerciseTestTimeCollector createDeadLineDelayCollector(OffsetDateTime achievedTime) {
        return new ExerciseTestTimeCollectorDeadLineDelay(maxDeadLineOffSite, achievedTime);
    }

    /** onSiteの実演習、offSiteの自主学習の連続の時間を計算する。締め切り前のofflineは別の最大時間で制限される。 */
    public Duration collect(ExerciseTestTimeCollector collector) {
        // Each session first adds the gap before it, then itself. The loop stops at the first
        // group end session, so later sessions are never visited. prevOnSite supplies the end of
        // the previous session, where the gap starts.
        var testStandardStartTime = getStartTime();
        ExerciseCourseScheduleGroup prevOnSite = null;
        for (var onSite : getGroup().getSchedules()) {
            collectOffSite(collector, testStandardStartTime, onSite, prevOnSite);
            collectOnSite(collector, testStandardStartTime, onSite, prevOnSite);
            if (onSite.isGroupEnd()) {
                break;
            }
            prevOnSite = onSite;
        }
        return collector.total();
    }

    private void collectOffSite(ExerciseTestTimeCollector collector, OffsetDateTime testStandardStartTime, ExerciseCourseScheduleGroup onSite, ExerciseCourseScheduleGroup prevOnSite) {
        // The gap before the group end session counts only if the test starts before that session.
        // If the test starts inside the gap, the gap is split at the test start.
        if (onSite.isGroupEnd()) {
            // グループ成果物提出までのofflineの時間は、maxDeadLineOffSiteまで加算
            if (testStandardStartTime.isBefore(onSite.getStart())) { // groupEndの前にテストスタートなら加算
                if (prevOnSite == null) { // いきなり提出も無いと思うけど
                    collector.offSiteBeforeDeadLine(testStandardStartTime, onSite.getStart());
                } else {
                    // Example: previous session ends 12:00, test starts 14:00, deadline 17:00.
                    // Then 12:00–14:00 goes to offSiteBeforeTestStart and 14:00–17:00 goes to
                    // offSiteBeforeDeadLine.
                    if (prevOnSite.getEnd().isBefore(testStandardStartTime)) {
                        collector.offSiteBeforeTestStart(prevOnSite.getEnd(), testStandardStartTime);
                        collector.offSiteBeforeDeadLine(testStandardStartTime, onSite.getStart());
                    } else {
                        collector.offSiteBeforeDeadLine(prevOnSite.getEnd(), onSite.getStart());
                    }
                }
            }
        } else {
            // offsite
            if (testStandardStartTime.isBefore(onSite.getStart())) { // テストの通常開始時刻が演習開始の前なら全部offsitetime
                // For the first session there is no previous end, so the gap is measured from the
                // test start.
                if (prevOnSite == null) {
                    collector.offSite(testStandardStartTime, onSite.getStart());
                } else {
                    if (prevOnSite.getEnd().isBefore(testStandardStartTime)) { // テスト通常開始時刻が前講義の終わり後
                        collector.offSiteBeforeTestStart(prevOnSite.getEnd(), testStandardStartTime);
                        collector.offSite(testStandardStartTime, onSite.getStart()); // テスト通常開始~同グループの演習開始間もofflineで動く場合はtotalに加算
                    } else { // テスト通常開始時刻が前講義の終わり前
                        collector.offSite(prevOnSite.getEnd(), onSite.getStart());
                    }
                }
            } else if (prevOnSite != null) { // テスト通常開始時刻が演習開始以降なら、前講義の終わりからの間はテスト開始前
                // For the first session with the test starting at or after it, no gap is reported
                // at all.
                collector.offSiteBeforeTestStart(prevOnSite.getEnd(), onSite.getStart());
            }
        }
    }

    /**
     * The group end session adds no on-site time. Example: session 9:00–10:30 with the test at
     * 9:40 gives 9:00–9:40 before test start and 9:40–10:30 (50m) on-site.
     */
    private void collectOnSite(ExerciseTestTimeCollector collector, OffsetDateTime testStandardStartTime, ExerciseCourseScheduleGroup onSite, ExerciseCourseScheduleGroup prevOnSite) {
        if (!onSite.isGroupEnd()) {
            if (testStandardStartTime.isBefore(onSite.getStart())) {
                collector.onSite(onSite.getStart(), onSite.getEnd());
            } else if (testStandardStartTime.isBefore(onSite.getEnd())) {
                collector.onSiteBeforeTestStart(onSite.getStart(), testStandardStartTime);
                collector.onSite(testStandardStartTime, onSite.getEnd());
            } else {
                collector.onSiteBeforeTestStart(onSite.getStart(), onSite.getEnd());
            }
        }
    }

    /** テストに関わる時間区間を受け取って集計する関数の集合。Visitor風 */
    public interface ExerciseTestTimeCollector {
        /** テスト通常開始前の演習の開始と終了 */
        void onSiteBeforeTestStart(OffsetDateTime start, OffsetDateTime end);
        /** テスト通常開始前のofflineの開始と終了 */
        void offSiteBeforeTestStart(OffsetDateTime start, OffsetDateTime end);
        /** 演習の開始と終了 */
        void onSite(OffsetDateTime start, OffsetDateTime end);
        /** offlineの開始と終了 */
        void offSite(OffsetDateTime start, OffsetDateTime end);
        /** 締め切り(グループ成果物提出)前のofflineの開始と終了 */
        void offSiteBeforeDeadLine(OffsetDateTime start, OffsetDateTime end);
        /** 結果 */
        Duration total();
    }
    /**
     * Adds up on-site and off-site time from the test start onward and ignores intervals before
     * the test start. Ordinary off-site gaps are capped by maxOffSite, and gaps before the
     * deadline by maxDeadLineOffSite.
     */
    public static class ExerciseTestTimeCollectorDefault implements ExerciseTestTimeCollector {
        /** 集計した時間 */
        protected Duration total = Duration.ZERO;
        /** offSiteの時間の上限 */
        protected Duration maxOffSite;
        /** 締め切り前のoffSiteの時間の上限 */
        protected Duration maxDeadLineOffSite;

        /**
         * total builds up over calls, so each collect needs a new instance; the create methods
         * provide one.
         */
        public ExerciseTestTimeCollectorDefault(Duration maxOffSite, Duration maxDeadLineOffSite) {
            this.maxOffSite = maxOffSite;
            this.maxDeadLineOffSite = maxDeadLineOffSite;
        }
        @Override
        public void onSiteBeforeTestStart(OffsetDateTime start, OffsetDateTime end) {
            // beforeは無視
        }
        @Override
        public void offSiteBeforeTestStart(OffsetDateTime start, OffsetDateTime end) {
            // beforeは無視
        }
        @Override
        public void onSite(OffsetDateTime start, OffsetDateTime end) {
            total = total.plus(Duration.between(start, end));
        }
        @Override
        public void offSite(OffsetDateTime start, OffsetDateTime end) {
            total = total.plus(offSiteLimit(start, end, Duration.between(start, end), maxOffSite));
        }
        /**
         * Hours are read in each time's own offset. Examples: 11:30–13:30 gives 2h minus 1h, which
         * is 1h; 16:00–16:10 gives 0; 12:00–12:30 gives -30m, which becomes 0. When the lunch
         * check applies, the 15-minute rule is skipped.
         */
        protected Duration offSiteLimit(OffsetDateTime start, OffsetDateTime end, Duration len, Duration limit) {
            if (11 <= start.getHour() && start.getHour() <= 12 && 12 <= end.getHour() && end.getHour() <= 13) { // 昼休みを挟む場合は1時間除く
                len = len.minus(Duration.ofHours(1));
            } else if (len.compareTo(Duration.ofMinutes(15)) < 0) { // 15分未満は無視
                len = Duration.ZERO;
            }
            if (len.isNegative()) {
                len = Duration.ZERO;
            }
            // Returns the smaller of len and limit; for example, a 4h gap with a 150m limit gives
            // 150m.
            if (limit.minus(len).isNegative()) {
                return limit;
            } else {
                return len;
            }
        }
        @Override
        public void offSiteBeforeDeadLine(OffsetDateTime start, OffsetDateTime end) {
            total = total.plus(offSiteLimit(start, end, Duration.between(start, end), maxDeadLineOffSite));
        }

        @Override
        public Duration total() {
            return total;
        }
    }


    /** 実際にテストを達成した時刻をセットすると、その時刻以降の時間は集計に含まれない */
    public static class ExerciseTestTimeCollectorAchievedDelay extends ExerciseTestTimeCollectorDefault {
        /**
         * Null means no cut-off.
         */
        protected OffsetDateTime achievedTime;
        public ExerciseTestTimeCollectorAchievedDelay(Duration maxOffSite, Duration maxDeadLineOffSite, OffsetDateTime achievedTime) {
            super(maxOffSite, maxDeadLineOffSite);
            this.achievedTime = achievedTime;
        }
        @Override
        public void onSite(OffsetDateTime start, OffsetDateTime end) {
            total = total.plus(duration(start, end));
        }
        /**
         * Example: 10:00–11:00 with achievement at 10:20 gives 20m. offSiteLimit then applies its
         * 15-minute rule to this shortened length, while the lunch check still uses the original
         * start and end hours.
         */
        protected Duration duration(OffsetDateTime start, OffsetDateTime end) {
            if (achievedTime != null && achievedTime.isBefore(start)) {
                return Duration.ZERO;
            } else if (achievedTime != null && achievedTime.isBefore(end)) {
                return Duration.between(start, achievedTime);
            } else {
                return Duration.between(start, end);
            }
        }

        @Override
        public void offSite(OffsetDateTime start, OffsetDateTime end) {
            total = total.plus(offSiteLimit(start, end, duration(start, end), maxOffSite));
        }

        @Override
        public void offSiteBeforeDeadLine(OffsetDateTime start, OffsetDateTime end) {
            total = total.plus(offSiteLimit(start, end, duration(start, end), maxDeadLineOffSite));
        }
    }

    /** 実際にテストを達成した時刻をセットすると、offSiteBeforeDeadLine()の時間のみが計算される */
    public static class ExerciseTestTimeCollectorDeadLineDelay extends ExerciseTestTimeCollectorAchievedDelay {
        public ExerciseTestTimeCollectorDeadLineDelay(Duration maxDeadLineOffSite, OffsetDateTime achievedTime) {
            // maxOffSite is zero here, and offSite is overridden below anyway.
            super(Duration.ZERO, maxDeadLineOffSite, achievedTime);
        }

        /**
         * On-site time is not counted in the deadline delay.
         */
        @Override
        public void onSite(OffsetDateTime start, OffsetDateTime end) {
        }

        @Override
        public void offSite(OffsetDateTime start, OffsetDateTime end) {

        }
    }

}
