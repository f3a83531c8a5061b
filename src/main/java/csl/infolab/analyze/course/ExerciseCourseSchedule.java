/*
 * Models a dated time slot of the course, built from JSON entries that give either an explicit
 * time or a list of period numbers. One entry can expand into several schedules, and
 * loadSchedulesFromJson flattens them and sorts them by start. groupFirst and groupEnd name groups
 * that open or close at a schedule, and findGroupFirstOrEnd returns the first schedule carrying a
 * given marker. Start times use the zone offset in effect when loading.
 */
package csl.infolab.analyze.course;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ExerciseCourseSchedule {
    protected OffsetDateTime start; /* start time */
    protected Duration length;
    protected String groupFirst; /* a group name that begins from this schedule */
    protected String groupEnd; /* a group name that ends at this schedule */
    /**
     * -1 for schedules given by explicit time.
     */
    protected int period; /* period number (if >= 0) */

    /**
     * Dates must look like "2019/04/01".
     */
    protected static DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("uuuu/MM/dd");

    public static DateTimeFormatter getDateFormatter() {
        return dateFormatter;
    }

    public static List<ExerciseCourseSchedule> loadSchedulesFromJson(List<Object> json, List<ExerciseCoursePeriod> periods) {
        return json.stream().map(j -> loadFromJson(j, periods))
                .flatMap(Collection::stream)
                .sorted(Comparator.comparing(ExerciseCourseSchedule::getStart))
                .collect(Collectors.toList());
    }

    public static List<ExerciseCourseSchedule> loadFromJson(Object json, List<ExerciseCoursePeriod> periods) {
        List<ExerciseCourseSchedule> schedules = new ArrayList<>();
        if (json instanceof Map<?,?>) {
            Map<String,Object> map = (Map<String,Object>) json;
            // An entry without "date" falls back to this fixed default date.
            LocalDate date = LocalDate.parse((String) map.getOrDefault("date", "2019/04/01"), getDateFormatter());
            String groupFirst = (String) map.get("groupFirst");
            String groupEnd = (String) map.get("groupEnd");
            // In minutes. For period-based entries, zero means each schedule takes its period's
            // own length. For time-based entries, zero stays zero.
            Duration length = Duration.ofMinutes((Integer) map.getOrDefault("length", 0));
            // The offset in effect now on this machine, applied to every date in the entry.
            ZoneOffset offset = OffsetDateTime.now().getOffset();

            String time = (String) map.get("time");

            // An explicit time takes precedence over "periods". An entry with neither yields no
            // schedules.
            if (time != null) {
                OffsetDateTime start = OffsetDateTime.of(date, LocalTime.parse(time), offset);
                schedules.add(new ExerciseCourseSchedule(start, length, groupFirst, groupEnd, -1));
            } else {
                List<Object> periodNumbers = (List<Object>) map.get("periods");
                if (periodNumbers != null) {
                    // Group markers go only to schedules whose number equals the first listed
                    // period. With periods [3, 4] and groupFirst "a", period 3 gets "a" and period
                    // 4 gets none. A number with no matching period makes p null and throws
                    // NullPointerException.
                    int topPeriod = periodNumbers.isEmpty() ? -1 : (Integer) periodNumbers.get(0);
                    periodNumbers.stream().map(Integer.class::cast)
                            .map(i -> ExerciseCoursePeriod.getByNumber(periods, i))
                            .map(p -> new ExerciseCourseSchedule(OffsetDateTime.of(date, p.getTime(), offset),
                                        (length.isZero()  ? p.getLength() : length),
                                        p.getNumber() == topPeriod ?  groupFirst : null,
                                        p.getNumber() == topPeriod ?   groupEnd : null,
                                        p.getNumber()))
                            .forEach(schedules::add);
                }
            }
        }
        return schedules;
    }

    public ExerciseCourseSchedule(OffsetDateTime start, Duration length, String groupFirst, String groupEnd, int period) {
        this.start = start;
        this.length = length;
        this.groupFirst = groupFirst;
        this.groupEnd = groupEnd;
        this.period = period;
    }

    public OffsetDateTime getStart() {
        return start;
    }

    public Duration getLength() {
        return length;
    }

    public String getGroupFirst() {
        return groupFirst;
    }

    public String getGroupEnd() {
        return groupEnd;
    }

    public boolean isGroupFirst() {
        return groupFirst != null;
    }

    public boolean isGroupEnd() {
        return groupEnd != null;
    }

    public int getPeriod() {
        return period;
    }

    /**
     * End is start plus length, for example 10:30 plus 90 minutes gives 12:00.
     */
    public OffsetDateTime getEnd() {
        return getStart().plus(getLength());
    }

    public static <ExSchedule extends ExerciseCourseSchedule> ExSchedule findGroupFirstOrEnd(List<ExSchedule> schedules, String groupName, boolean first) {
        // The first filter guarantees the marker is non-null before equals is called. Returns the
        // first match in list order, or null, and works on wrapper lists too.
        return schedules.stream()
                .filter(s -> first ? s.isGroupFirst() : s.isGroupEnd())
                .filter(s -> first ? s.getGroupFirst().equals(groupName) : s.getGroupEnd().equals(groupName))
                .findFirst().orElse(null);
    }

}
