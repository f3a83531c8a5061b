/*
 * Models a numbered time slot of a day, given as a start time and a length. Five default slots of
 * 90 minutes each are built in. A non-empty JSON period list replaces them, sorted by number.
 * Schedules look slots up by number through getByNumber.
 */
package csl.infolab.analyze.course;

import java.time.Duration;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ExerciseCoursePeriod {
    protected int number;
    protected LocalTime time;
    protected Duration length;

    /**
     * Fixed-size list shared by every course that keeps the defaults.
     */
    protected static List<ExerciseCoursePeriod> defaultPeriods = Arrays.asList(
            new ExerciseCoursePeriod(1, LocalTime.parse("08:45"), Duration.ofMinutes(90)),
            new ExerciseCoursePeriod(2, LocalTime.parse("10:30"), Duration.ofMinutes(90)),
            new ExerciseCoursePeriod(3, LocalTime.parse("13:00"), Duration.ofMinutes(90)),
            new ExerciseCoursePeriod(4, LocalTime.parse("14:45"), Duration.ofMinutes(90)),
            new ExerciseCoursePeriod(5, LocalTime.parse("16:30"), Duration.ofMinutes(90))
    );

    public static List<ExerciseCoursePeriod> getDefaultPeriods() {
        return defaultPeriods;
    }

    public static List<ExerciseCoursePeriod> loadPeriodsFromJson(List<Object> periods) {
        // A non-map entry leaves its period with number 0 and a null time and length.
        return periods.stream()
                .map(ExerciseCoursePeriod::new)
                .sorted(Comparator.comparing(ExerciseCoursePeriod::getNumber))
                .collect(Collectors.toList());
    }

    public static ExerciseCoursePeriod getByNumber(List<ExerciseCoursePeriod> periods, int number) {
        // Returns the first period with that number, or null when none matches.
        return periods.stream().filter(p -> p.getNumber() == number).findFirst().orElse(null);
    }

    public ExerciseCoursePeriod(int number, LocalTime time, Duration length) {
        this.number = number;
        this.time = time;
        this.length = length;
    }

    public ExerciseCoursePeriod(Object json) {
        setJson(json);
    }

    public int getNumber() {
        return number;
    }

    public LocalTime getTime() {
        return time;
    }

    public Duration getLength() {
        return length;
    }

    public LocalTime getEndTime() {
        // LocalTime wraps at midnight: 23:30 plus 90 minutes gives 01:00.
        return time.plus(length);
    }

    public void setJson(Object json) {
        if (json instanceof Map<?, ?>) {
            Map<String,Object> map = (Map<String,Object>) json;
            // Missing keys default to number 0, start 08:45 and 90 minutes. Number and length must
            // be Integer values, and time must be a text such as "10:30".
            number = (Integer) map.getOrDefault("number", 0);
            time = LocalTime.parse((String) map.getOrDefault("time", "08:45"));
            length = Duration.ofMinutes((Integer) map.getOrDefault("length", 90));
        }
    }

    public Map<String, Object> toJson() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("number", number);
        map.put("time", time.toString());
        // The length is stored as the Duration object itself, while the time is stored as text.
        map.put("length", length);
        return map;
    }

    @Override
    public String toString() {
        return "ExerciseCoursePeriod{" +
                "number=" + number +
                ", time=" + time +
                ", length=" + length +
                '}';
    }
}
