/*
 * Turns test history files into a table of test-code editing activity per time period, for a
 * matrix plot image or a CSV. toData loads the history lines and builds time ranges, either from a
 * course schedule or from the days on which events happened. It then picks a header date format
 * and, for each range, scans every updated event. Changed, deleted and inserted line counts and
 * the save count are summed in the shared current* fields, which are reset by clearCurrent and per
 * range, and each range yields one row. History files must be set before toData runs.
 */
package csl.infolab.analyze.plot;

import csl.dataproc.plot.PlotterForMatrix;
import csl.infolab.TestHistoryFile;
import csl.infolab.analyze.TestCodeCsv;
import csl.infolab.analyze.TestCodeLogEvent;
import csl.infolab.analyze.TestCodeMaps;
import csl.infolab.analyze.TestHistoryFileCollector;
import csl.infolab.analyze.course.ExerciseCourse;
import csl.infolab.analyze.course.ExerciseGroup;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.Period;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class PlotterForTestCode {
    protected List<TestHistoryFile> historyFiles;
    protected ExerciseCourse course;

    /**
     * The first argument that is not an option names the history source. Any later one goes to the
     * PNG output if it ends in ".png" and to the CSV output otherwise, with a later argument
     * replacing an earlier one; "--course" consumes the argument after it.
     */
    public static void main(String[] args) {
        PlotterForTestCode p = new PlotterForTestCode();
        Path outPng = null;
        Path outCsv = null;
        Path src = null;
        for (int i = 0; i< args.length; ++i) {
            String arg = args[i];
            if (arg.equals("--course")) {
                p.setCourse(new TestCodeCsv().loadScheduleJsonFile(Paths.get(args[++i])));
            } else if (arg.equals("--no-log")) {
                p.setLogarithm(false);
            } else if (arg.equals("-h") || arg.equals("--help")) {
                help();
                return;
            } else if (src == null) {
                src = Paths.get(arg);
                p.setHistoryFiles(TestHistoryFileCollector.getInstance().find(src));
            } else {
                if (arg.endsWith(".png")) {
                    outPng = Paths.get(arg);
                } else {
                    outCsv = Paths.get(arg);
                }
            }
        }
        if (src == null) {
            help();
            return;
        }
        // The source's file name becomes the first header cell.
        PlotterForMatrix pm = p.toDataPlot(src.getFileName().toString());
        if (outPng != null) {
            pm.savePlot(outPng);
        }
        if (outCsv != null) {
            pm.saveCsv(outCsv);
        }
    }

    public static void help() {
        System.err.println("[--course <course.json] [--no-log] <history-file> <out.png|out.csv>");
    }

    /**
     * When the span of event days exceeds this many days, or a year or more, ranges are weekly
     * instead of daily.
     */
    protected long daysLimit = 250;
    protected boolean logarithm = true;
    protected TestCodeMaps currentMaps;
    /**
     * Digests of file contents already counted in this toData run; it is only cleared by
     * clearCurrent, so content counted in one range is never counted again in a later range.
     */
    protected Set<TestCodeMaps.DigestBytes> currentAnalyzed = new HashSet<>();
    protected boolean currentIsTop;
    protected boolean currentIsTail;
    protected OffsetDateTime[] currentRange;
    /**
     * Range handled just before currentRange; its end is the lower bound for events in the current
     * range.
     */
    protected OffsetDateTime[] currentPreviousRange;
    protected int currentChangedLines;
    protected int currentDeletedLines;
    protected int currentInsertedLines;
    protected int currentUpdatedCount;
    protected DateTimeFormatter currentTimeFormatter;
    protected TestHistoryFileCollector fileCollector = TestHistoryFileCollector.getInstance();

    public void setLogarithm(boolean logarithm) {
        this.logarithm = logarithm;
    }

    public void setHistoryFile(TestHistoryFile historyFile) {
        setHistoryFiles(Collections.singletonList(historyFile));
    }

    public void setHistoryFiles(List<TestHistoryFile> historyFiles) {
        this.historyFiles = historyFiles;
        // New files invalidate any counts and ranges left from an earlier run.
        clearCurrent();
    }

    public void setCourse(ExerciseCourse course) {
        this.course = course;
    }

    public void setDaysLimit(long daysLimit) {
        this.daysLimit = daysLimit;
    }

    public void clearCurrent() {
        currentMaps = null;
        currentAnalyzed.clear();
        currentIsTop = false;
        currentIsTail = false;

        currentRange = null;
        currentPreviousRange = null;

        currentChangedLines = 0;
        currentDeletedLines = 0;
        currentInsertedLines = 0;
        currentUpdatedCount = 0;
    }

    /**
     * Writes "hist-<head>.csv" and "hist-<head>.png"; a null directory skips that output.
     */
    public void savePlot(String head, Path csvDir, Path imageDir) {
        PlotterForMatrix plot = toDataPlot(head);

        if (csvDir != null) {
            Path csvFile = csvDir.resolve("hist-" + head + ".csv");
            plot.saveCsv(csvFile);
            log("saved CSV: " + csvFile);
        }

        if (imageDir != null) {
            Path imageFile = imageDir.resolve("hist-" + head + ".png");
            plot.savePlot(imageFile);
            log("saved Plot-Image: " + imageFile);
        }
    }

    public void log(String str) {
        System.err.println(str);
    }

    public PlotterForMatrix toDataPlot(String head) {
        PlotterForMatrix plot = new PlotterForMatrix();
        // Row 0 of the data is the header row from getHeaderRow.
        plot.setData(toData(head), true, true);
        plot.setMaxValue(1000);
        plot.setLogarithm(logarithm);
        return plot;
    }

    public List<List<Object>> toData(String head) {
        // Everything is recomputed from the files on each call, so repeated calls give a fresh
        // table.
        clearCurrent();

        List<TestHistoryFile.JsonTarget> lines = fileCollector.loadLines(historyFiles);
        List<OffsetDateTime[]> ranges = getTimeRange(lines);

        currentTimeFormatter = getHeaderTimeFormatter(ranges);

        int i = 0;
        currentMaps = new TestCodeMaps(lines);
        List<List<Object>> data = new ArrayList<>(ranges.size() + 1);
        data.add(getHeaderRow(head));
        for (OffsetDateTime[] range : ranges) {
            currentRange = range;
            currentIsTop = (i == 0);
            // With a single range both flags are true, so that range takes every event.
            currentIsTail = (i == ranges.size() - 1);
            currentChangedLines = 0;
            currentDeletedLines = 0;
            currentInsertedLines = 0;
            currentUpdatedCount = 0;

            // The whole event list is rescanned for each range, so the cost grows with ranges
            // times events.
            for (TestCodeLogEvent event : currentMaps.getEntireCycle().getUpdatedEvents()) {
                countCurrentLines(event);
            }
            data.add(getCurrentRow(i));

            ++i;
            // Set after the row is built, so the next range's lower bound is this range's end.
            currentPreviousRange = currentRange;
        }
        return data;
    }

    public List<OffsetDateTime[]> getTimeRange(List<TestHistoryFile.JsonTarget> lines) {
        if (course != null) {
            return getTimeRangeWithCourse(lines);
        } else {
            return getTimeRangeWithoutCourse(lines);
        }
    }

    public List<OffsetDateTime[]> getTimeRangeWithCourse(List<TestHistoryFile.JsonTarget> lines) {
        List<TestHistoryFile.Row> rs = TestHistoryFile.getClassMethodRowsFromLines(lines);
        ExerciseGroup group = course.findGroupByEventTime(rs);
        // Each schedule of the matched group becomes one range from its start to its end.
        return group.getSchedules().stream()
                .map(e -> new OffsetDateTime[] { e.getStart(), e.getEnd() })
                .collect(Collectors.toList());
    }

    public List<OffsetDateTime[]> getTimeRangeWithoutCourse(List<TestHistoryFile.JsonTarget> lines) {
        // Rows of numbers that were never run have no time and give neither days nor the offset.
        List<TestHistoryFile.Row> rs = TestHistoryFile.getClassMethodRowsFromLines(lines).stream()
                .filter(e -> e.time != null)
                .collect(Collectors.toList());
        if (rs.isEmpty()) {
            return Collections.emptyList();
        } else {
            // Sorted distinct calendar days, as trimDays requires.
            List<LocalDate> eventDays = rs.stream().map(e -> e.getTime().toLocalDate())
                    .distinct().sorted().collect(Collectors.toList());
            List<LocalDate> trimmedDays = trimDays(eventDays);
            LocalDate start = trimmedDays.get(0);
            LocalDate end = trimmedDays.get(trimmedDays.size() - 1);
            // The offset is taken from the row at the middle index of rs, in the order rows are
            // returned.
            ZoneOffset offset = rs.get(rs.size() / 2).getTime().getOffset();
            return getTimeRange(start, end, offset);
        }
    }

    /**
     * Splits the sorted, non-empty dates into blocks wherever consecutive dates are more than two
     * whole years apart, and returns the biggest block; because the sort is stable, ties go to the
     * later block. For example, a lone date in year Y followed by several dates in year Y+20 gives
     * two blocks and returns the second; exactly three dates in three separate blocks return the
     * middle one.
     */
    public List<LocalDate> trimDays(List<LocalDate> dates) {
        List<List<LocalDate>> dateBlocks = new ArrayList<>();
        List<LocalDate> block = new ArrayList<>();
        LocalDate prev = null;
        for (LocalDate next : dates) {
            if (prev != null && Period.between(prev, next).getYears() > 2) {
                dateBlocks.add(block);
                block = new ArrayList<>();
            }
            block.add(next);
            prev = next;
        }
        if (!block.isEmpty()) {
            dateBlocks.add(block);
        }
        if (dates.size() == 3 && dateBlocks.size() == 3) {
            return dateBlocks.get(1);
        } else {
            dateBlocks.sort(Comparator.comparing(List::size));
            return dateBlocks.get(dateBlocks.size() - 1);
        }
    }

    public List<OffsetDateTime[]> getTimeRange(LocalDate start, LocalDate end, ZoneOffset offset) {
        // The end becomes exclusive, so start S and end S+2 give the three days S, S+1 and S+2.
        end = end.plusDays(1);
        Period period = Period.between(start, end);
        ArrayList<OffsetDateTime[]> ranges = new ArrayList<>();
        // Weekly mode: each range runs from a week's first day at midnight to the end of the day
        // the next week starts. Because counting uses the previous range's end as the lower bound,
        // events on that shared day go to the earlier range.
        if (period.getYears() > 0 || ChronoUnit.DAYS.between(start, end) > daysLimit) {
            LocalDate next = start;
            while (next.isBefore(end)) {
                LocalDate nextWeek = next.plusWeeks(1);
                ranges.add(toDayRange(next, nextWeek, offset));
                next = nextWeek;
            }
        } else {
            // Daily mode: each range covers one whole day.
            LocalDate next = start;
            while (next.isBefore(end)) {
                LocalDate nextDay = next.plusDays(1);
                ranges.add(toDayRange(next, next, offset));
                next = nextDay;
            }
        }
        ranges.trimToSize();
        return ranges;
    }

    public OffsetDateTime[] toDayRange(LocalDate start, LocalDate end, ZoneOffset offset) {
        // From midnight to the last nanosecond of the day, both at the given offset.
        return new OffsetDateTime[] {
                start.atTime(OffsetTime.of(LocalTime.MIN, offset)),
                end.atTime(OffsetTime.of(LocalTime.MAX, offset))
        };
    }

    /**
     * Decides the row label format from the start of each range. If no two starts share a date,
     * only the date is shown, with the year when more than one year appears. If dates repeat but
     * no two starts share a minute, the hour and minute are added. Otherwise the history file
     * formatter is used.
     */
    public DateTimeFormatter getHeaderTimeFormatter(List<OffsetDateTime[]> times) {
        Map<LocalDate, Integer> occurrencesDate = new HashMap<>();
        Map<OffsetDateTime, Integer> occurrencesMin = new HashMap<>();
        Map<Integer,Integer> occurrencesYears = new HashMap<>();
        for (OffsetDateTime[] r : times) {
            OffsetDateTime time = r[0];
            LocalTime lt = LocalTime.of(time.getHour(), time.getMinute());
            updateOccurrences(occurrencesDate, time.toLocalDate());
            updateOccurrences(occurrencesMin,
                    OffsetDateTime.of(time.toLocalDate(), lt, time.getOffset()));
            updateOccurrences(occurrencesYears, time.getYear());
        }

        if (distinctOccurrences(occurrencesDate)) {
            if (occurrencesYears.size() == 1) {
                return DateTimeFormatter.ofPattern("MM-dd");
            } else {
                return DateTimeFormatter.ofPattern("uuuu-MM-dd");
            }
        } else if (distinctOccurrences(occurrencesMin)) {
            if (occurrencesYears.size() == 1) {
                return DateTimeFormatter.ofPattern("MM-dd HH:mm");
            } else {
                return DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm");
            }
        } else {
            return TestHistoryFile.formatter;
        }
    }

    private <K> void updateOccurrences(Map<K,Integer> count, K k) {
        // The first occurrence stores 1, and each later one adds 1.
        count.compute(k, (_k,v) -> v == null ? 1 : v + 1);
    }
    private  <K> boolean distinctOccurrences(Map<K,Integer> count) {
        // True when no key was seen twice, including for an empty map.
        return count.values().stream()
                .noneMatch(v -> v > 1);
    }

    public List<Object> getHeaderRow(String head) {
        // The column names after the first cell follow the order in which getCurrentRow adds the
        // counts.
        return Arrays.asList("" + head, "change", "delete", "insert", "save");
    }

    public void countCurrentLines(TestCodeLogEvent event) {
        OffsetDateTime time = event.getFile().getTime();
        // An event is counted when it falls after the previous range's end (or after this range's
        // start for the first range) and at or before this range's end, so gaps between ranges go
        // to the following range; the first range also takes everything earlier, its start included,
        // and the last range everything later.
        if (inRange(time, (currentPreviousRange == null ? currentRange[0] : currentPreviousRange[1]), currentRange[1]) ||
                (currentIsTop && !time.isAfter(currentRange[0])) ||
                (currentIsTail && time.isAfter(currentRange[1]))) {
            // Events are de-duplicated by content digest, so saving identical content twice counts
            // once, in the first range reached.
            TestCodeMaps.DigestBytes b = new TestCodeMaps.DigestBytes(event.getFile().getDigest());
            if (!currentAnalyzed.contains(b)) {
                currentAnalyzed.add(b);
                TestCodeMaps.TestCodeChanges changes = currentMaps.getChanges(event);
                currentChangedLines += changes.changedLines.size();
                currentDeletedLines += changes.deletedLines.size();
                currentInsertedLines += changes.insertedLines.size();
                ++currentUpdatedCount;
            }
        }
    }

    public boolean inRange(OffsetDateTime time, OffsetDateTime from, OffsetDateTime to) {
        // The lower bound is exclusive and the upper bound inclusive, so a time equal to the
        // previous range's end belongs to that previous range.
        return time.isAfter(from) &&
                (to.equals(time) || time.isBefore(to));
    }


    public List<Object> getCurrentRow(int i) {
        ArrayList<Object> row = new ArrayList<>(6);
        // The label is the range index and the formatted range start, for example "0: " followed
        // by the start's month and day.
        row.add(String.format("%d: %s", i, currentRange[0].format(currentTimeFormatter)));
        IntStream.of(currentChangedLines, currentDeletedLines, currentInsertedLines, currentUpdatedCount)
                .boxed()
                .forEach(row::add);
        return row;
    }
}
