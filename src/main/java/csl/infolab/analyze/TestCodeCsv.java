/*
 * Reads student test-history inputs (directories holding a history-file, zip files or plain
 * files), builds one StudentStat per input, and prints the selected statistics as delimited text
 * tables. The constructor registers every table source and the named table-set options that group
 * them. parseArgs then gathers input files, switches sources on or off in an ordered set (falling
 * back to the default set when nothing ends up selected) and loads the course. run must only
 * follow a successful parseArgs: it reads every file, creates a single unnamed group when no
 * course JSON was loaded, builds one Table per selected source and prints them separately or
 * joined.
 */
package csl.infolab.analyze;

import csl.dataproc.tgls.util.JsonReader;
import csl.infolab.TestHistoryFile;
import csl.infolab.analyze.course.ExerciseCourse;
import csl.infolab.analyze.course.StudentStat;
import csl.infolab.analyze.course.Table;
import csl.infolab.analyze.course.TableSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * show results in csv of the student's exercise
 */
public class TestCodeCsv {
    /**
     * Nothing runs when parseArgs returns false, which happens for a help option or when no input
     * file could be found.
     */
    public static void main(String[] args) {
        TestCodeCsv csv = new TestCodeCsv();
        if (csv.parseArgs(args)) {
            csv.run();
        }
    }

    /**
     * Inputs collected by parseArgs, which replaces the list on each call; run reads them in this
     * order, so it is also the student row order.
     */
    protected List<File> files = new ArrayList<>();
    /**
     * Null means no course JSON was given, and setScheduleJsonFromCoursePath then uses an empty
     * ExerciseCourse.
     */
    protected String coursePath;
    protected boolean logging;
    /**
     * Assigned at the end of parseArgs; readHistory and table construction read it, so calling run
     * without parseArgs leaves it null.
     */
    protected ExerciseCourse course;

    /**
     * The "--delim" value is used verbatim except for the two-character text backslash-t, which is
     * turned into a real tab so it can be typed on a shell.
     */
    protected String delim = "\t";
    /**
     * Passed negated to Table.print, so false means the header row is suppressed.
     */
    protected boolean showHead = true;

    /**
     * When true, student names are the input path as given rather than the trailing part of the
     * file or directory name.
     */
    protected boolean showPath = false;
    protected boolean oneTable = false;
    protected TestHistoryFileCollector fileCollector = TestHistoryFileCollector.getInstance();

    protected List<StudentStat> students = new ArrayList<>();

    /**
     * Registration order decides help order, the order getSourcesBy returns, and which source wins
     * when tableOption looks up an option by first match.
     */
    protected List<TableSource> tableSources = new ArrayList<>();
    protected List<TableSource.TableSetOption> tableSetOptions = new ArrayList<>();
    /**
     * A LinkedHashSet keeps the order in which sources were first enabled, and that order becomes
     * the output table order; enabling a source again neither duplicates nor moves it.
     */
    protected LinkedHashSet<TableSource> selectedSources = new LinkedHashSet<>();
    /**
     * Stays null until constructTables runs, so printTables depends on it having been called
     * first.
     */
    protected List<Table> tables;

    /**
     * Also compared in getTableSetHelp, where this set gets a generic help line instead of a
     * member list.
     */
    protected static String optionTablesAll = "--tablesAll";
    /**
     * Applied by selectTables when no source is selected after parsing.
     */
    protected static String optionTablesDefault = "--tablesDefault";

    public TestCodeCsv() {
        setUpTable();
    }

    /**
     * Set options are created first so each source can be attached to them with addOption; a
     * source belongs to a set exactly when addOption linked them, and getSourcesBy later asks the
     * set which sources it enables or disables.
     */
    public void setUpTable() {
        TableSource.TableSetOption optAll = addSetOption(optionTablesAll, "--tablesNone", "all table-set");
        TableSource.TableSetOption optDefault = addSetOption(optionTablesDefault, "--tablesNoDefault", "default table-set");
        TableSource.TableSetOption optClass = addSetOption("--tablesClass", "--tablesNoClass", "table-set of each test-class");
        TableSource.TableSetOption optMethod = addSetOption("--tablesMethod", "--tablesNoMethod", "table-set of each test-method");
        TableSource.TableSetOption optTotal = addSetOption("--tablesTotal", "--tablesNoTotal", "table-set of total");

        TableSource.TableSetOption optTime = addSetOption("--tablesTime", "--tablesNoTime", "table-set for achieved time data");
        TableSource.TableSetOption optDelay = addSetOption("--tablesDelay", "--tablesNoDelay", "table-set for delay hours");
        TableSource.TableSetOption optDelayRate = addSetOption("--tablesDelayRate", "--tablesNoDelayRate", "table-set for delay rate");
        TableSource.TableSetOption optStandardTime = addSetOption("--tablesStandard", "--tablesNoStandard", "table-set for standard delay time");
        TableSource.TableSetOption optSite = addSetOption("--tablesSite", "--tablesNoSite", "table-set for achieved site");

        TableSource.TableSetOption optCount = addSetOption("--tablesCount", "--tablesNoCount", "table-set for achieved count");
        TableSource.TableSetOption optCountRate = addSetOption("--tablesCountRate", "--tablesNoCountRate", "table-set for achieved count rate");


        // Every source pairs a header code with a StudentStat getter and a formatter, plus its own
        // enable and disable options. The text after the tab in each description becomes a
        // separate aligned column in help output because tabFit splits on tabs.
        addTableSource(TableSource.createForTotal("GN", StudentStat::getGroupName, Object::toString))
                .addEnableOption("--tableGroup").addDisableOption("--tableNoGroup")
                .addOption(optAll).addOption(optDefault).setDescription("group name");

        addTableSource(TableSource.createForTotal("TC", StudentStat::getAchievedTestMethodsNumber, Objects::toString))
                .addEnableOption("--tableTotalCount").addDisableOption("--tableNoTotalCount")
                .addOption(optAll).addOption(optTotal).addOption(optCount).addOption(optDefault)
                .setDescription("total achieved test-methods\t: sum_{c,m} {test[c][m].achieved}");

        addTableSource(TableSource.createForTotal("TR", StudentStat::getAchievedSizeRate, TableSource::formatRate))
                .addEnableOption("--tableTotalRate").addDisableOption("--tableNoTotalRate")
                .addOption(optAll).addOption(optTotal).addOption(optCountRate).addOption(optDefault)
                .setDescription("total achieved rate of test-methods\t: sum_{c,m} {test[c][m].achieved} / sum_c {test[c].length}");

        addTableSource(TableSource.createForTotal("TI", StudentStat::getFirstAchievedSiteRate, TableSource::formatRate))
                .addEnableOption("--tableTotalSite").addDisableOption("--tableNoTotalSite")
                .addOption(optAll).addOption(optTotal).addOption(optSite)
                .setDescription("total first achieved class-site of last test-method\t: sum_{c,m} {test[c][m].firstAchievedSiteIndex + test[c][m].deadLineDelayRate} / sum_c {test[c].length*(sites+1.0)}");

        addTableSource(TableSource.createForTotal("TM", StudentStat::getGroupTotalAchievedSiteRate, TableSource::formatRate))
                .addEnableOption("--tableTotalSiteMax").addDisableOption("--tableNoTotalSiteMax")
                .addOption(optAll).addOption(optTotal).addOption(optSite)
                .setDescription("denominator of total first achieved class-site of last test-method\t: sum_c {test[c].length * (sites+1.0)}");

        addTableSource(TableSource.createForTotal("TD", StudentStat::getTotalDelay, TableSource::formatDuration))
                .addEnableOption("--tableTotalDelay").addDisableOption("--tableNoTotalDelay")
                .addOption(optAll).addOption(optTotal).addOption(optDelay).addOption(optDefault)
                .setDescription("total delay hours of test-methods\t: sum_{c,m} {test[c][m].delay}");
        addTableSource(TableSource.createForTotal("TA", StudentStat::getTotalDelayRate, TableSource::formatRate))
                .addEnableOption("--tableTotalDelayRate").addDisableOption("--tableNoTotalDelayRate")
                .addOption(optAll).addOption(optTotal).addOption(optDelayRate).addOption(optDefault)
                .setDescription("total delay rate of test-methods\t: sum_{c,m} {test[c][m].delay} / sum_{c,m} {test[c][m].standardTotalTime}");
        addTableSource(TableSource.createForTotal("TS", StudentStat::getAllTestsStandardTotalTime, TableSource::formatDuration))
                .addEnableOption("--tableTotalStandard").addDisableOption("--tableNoTotalStandard")
                .addOption(optAll).addOption(optTotal).addOption(optStandardTime)
                .setDescription("total standard time of test-methods\t: sum_{c,m} {test[c][m].standardTotalTime}");

        // Sources built with createForTestClass take getters that work per test-class, matching
        // the sum_m formulas in their descriptions.
        addTableSource(TableSource.createForTestClass("CC", StudentStat::getAchievedTestMethodsNumberForTestClass, Object::toString))
                .addEnableOption("--tableClassCount").addDisableOption("--tableNoClassCount")
                .addOption(optAll).addOption(optClass).addOption(optCount)
                .setDescription("achieved test-methods for each test-class\t: sum_m {test[c][m].achieved}");
        addTableSource(TableSource.createForTestClass("CR", StudentStat::getAchievedSizeRateForTestClass, TableSource::formatRate))
                .addEnableOption("--tableClassRate").addDisableOption("--tableNoClassRate")
                .addOption(optAll).addOption(optClass).addOption(optCountRate).addOption(optDefault)
                .setDescription("achieved rate of test-methods for each test-class\t: sum_m {test[c][m].achieved} / test[c].length");
        addTableSource(TableSource.createForTestClass("CT", StudentStat::getLastFirstAchievedTimeForTestClass, TableSource::formatTime))
                .addEnableOption("--tableClassTime").addDisableOption("--tableNoClassTime")
                .addOption(optAll).addOption(optClass).addOption(optTime)
                .setDescription("first achieved time of last test-method for each test-class\t: max(test[c].firstAchievedTime)");
        addTableSource(TableSource.createForTestClass("CI", StudentStat::getFirstAchievedSiteRateForTestClass, TableSource::formatRate))
                .addEnableOption("--tableClassSite").addDisableOption("--tableNoClassSite")
                .addOption(optAll).addOption(optClass).addOption(optSite)
                .setDescription("first achieved class-site of last test-method for each test-class\t: sum_m {test[c][m].firstAchievedSiteIndex + test[c][m].deadLineDelayRate} / test[c].length*(sites+1.0)");
        addTableSource(TableSource.createForTestClass("CM", StudentStat::getGroupTotalAchievedSiteRateForTestClass, TableSource::formatRate))
                .addEnableOption("--tableClassSiteMax").addDisableOption("--tableNoClassSiteMax")
                .addOption(optAll).addOption(optClass).addOption(optSite)
                .setDescription("denominator of total first achieved class-site for each test-class\t: test[c].length * (sites+1.0)");
        addTableSource(TableSource.createForTestClass("CD",StudentStat::getTotalDelayForTestClass, TableSource::formatDuration))
                .addEnableOption("--tableClassDelay").addDisableOption("--tableNoClassDelay")
                .addOption(optAll).addOption(optClass).addOption(optDelay).addOption(optDefault)
                .setDescription("total delay hours of test-methods for each test-class\t: sum_m {test[c][m].delay}, t.delay= t.onSites + t.offSites(min(2.5,_)) + t.deadLineDelay(min(10,_))");
        addTableSource(TableSource.createForTestClass("CA",StudentStat::getTotalDelayRateForTestClass, TableSource::formatRate))
                .addEnableOption("--tableClassDelayRate").addDisableOption("--tableNoClassDelayRate")
                .addOption(optAll).addOption(optClass).addOption(optDelayRate)
                .setDescription("total delay rate of test-methods for each test-class\t: sum_m {test[c][m].delay} / sum_m {test[c][m].standardTotalTime}");
        addTableSource(TableSource.createForTestClass("CS", StudentStat::getStandardTotalTimeForTestClass, TableSource::formatDuration))
                .addEnableOption("--tableClassStandard").addDisableOption("--tableNoClassStandard")
                .addOption(optAll).addOption(optClass).addOption(optStandardTime)
                .setDescription("total standard time of test-methods for each test-class\t: sum_m {test[c][m].standardTotalTime}");

        // Sources built with createForTestMethod take getters that work per test-method; these
        // belong to the method set rather than the class or total sets.
        addTableSource(TableSource.createForTestMethod("MC", StudentStat::isAchieved, TableSource::formatBoolean))
                .addEnableOption("--tableMethodCheck").addDisableOption("--tableNoMethodCheck")
                .addOption(optAll).addOption(optMethod).addOption(optCount)
                .setDescription("achieved for each test-method\t: test[c][m].achieved");
        addTableSource(TableSource.createForTestMethod("MT", StudentStat::getFirstAchievedTime, TableSource::formatTime))
                .addEnableOption("--tableMethodTime").addDisableOption("--tableNoMethodTime")
                .addOption(optAll).addOption(optMethod).addOption(optTime)
                .setDescription("first achieved time for each test-method\t: test[c][m].firstAchievedTime");
        addTableSource(TableSource.createForTestMethod("MI", StudentStat::getFirstAchievedSiteRateForTestMethod, TableSource::formatRate))
                .addEnableOption("--tableMethodSite").addDisableOption("--tableNoMethodSite")
                .addOption(optAll).addOption(optMethod).addOption(optSite)
                .setDescription("first achieved class-site of test-method\t: test[c][m].firstAchievedSiteIndex + test[c][m].deadLineDelayRate");
        addTableSource(TableSource.createForTestMethod("MD", StudentStat::getTotalDelayForTestMethod, TableSource::formatDuration))
                .addEnableOption("--tableMethodDelay").addDisableOption("--tableNoMethodDelay")
                .addOption(optAll).addOption(optMethod).addOption(optDelay)
                .setDescription("delay hours for each test-method\t: test[c][m].delay");
        addTableSource(TableSource.createForTestMethod("MA", StudentStat::getTotalDelayRateForTestMethod, TableSource::formatRate))
                .addEnableOption("--tableMethodDelayRate").addDisableOption("--tableNoMethodDelayRate")
                .addOption(optAll).addOption(optMethod).addOption(optDelayRate)
                .setDescription("delay rate for each test-method\t: test[c][m].delay / test[c][m].standardTotalTime");
        addTableSource(TableSource.createForTestMethod("MS", StudentStat::getStandardTotalTimeForTestMethod, TableSource::formatDuration))
                .addEnableOption("--tableMethodStandard").addDisableOption("--tableNoMethodStandard")
                .addOption(optAll).addOption(optMethod).addOption(optStandardTime)
                .setDescription("standard delay time for each test-method\t: test[c][m].standardTotalTime");
        // MB is reachable through the all and method sets or its own options only; no themed set
        // such as time includes it.
        addTableSource(TableSource.createForTestMethod("MB", StudentStat::getStandardStartTimeForTestMethod, TableSource::formatTime))
                .addEnableOption("--tableMethodStartTime").addDisableOption("--tableNoMethodStartTime")
                .addOption(optAll).addOption(optMethod)
                .setDescription("standard start time for each test-method\t: test[c][m].standardStartTime");
    }

    /**
     * Returns the same source so the chained configuration calls apply to the registered object.
     */
    protected TableSource addTableSource(TableSource source) {
        tableSources.add(source);
        return source;
    }

    protected TableSource.TableSetOption addSetOption(String enableOption, String disableOption, String description) {
        TableSource.TableSetOption o = new TableSource.TableSetOption(enableOption, disableOption, description);
        tableSetOptions.add(o);
        return o;
    }

    /**
     * Arguments are handled left to right and value options consume the next element with ++i, so
     * a value option given last makes args[++i] throw ArrayIndexOutOfBoundsException. Table
     * toggles act in order: "--tablesAll --tableNoGroup" leaves every source except GN, while the
     * reverse order leaves all of them.
     */
    public boolean parseArgs(String... args) {
        files = new ArrayList<>();
        for (int i = 0; i < args.length; ++i) {
            String arg = args[i];
            if (arg.equals("--course") || arg.equals("-c")) {
                this.coursePath = args[++i];
            } else if (arg.equals("--noHead")) {
                this.showHead = false;
            } else if (arg.equals("--oneTable")) {
                this.oneTable = true;
            } else if (arg.equals("--delim")) {
                delim = args[++i];
                if (delim.equals("\\t")) {
                    delim = "\t";
                }
            } else if (arg.equals("--showPath")) {
                this.showPath = true;
            } else if (arg.equals("--log")) {
                logging = true;
            } else if (arg.equals("--help") || arg.equals("-h") || arg.equals("-help")) {
                help();
                return false;
            } else if (!tableOption(arg)) {
                File file = new File(arg);
                if (file.exists() && file.isDirectory()) {
                    // A directory is searched recursively with findTarget, so one directory
                    // argument can add many inputs, one per history directory or zip file found.
                    findTarget(file.toPath()).stream().map(Path::toFile).forEach(files::add);
                } else if (file.exists() && file.isFile()) {
                    files.add(file);
                } else {
                    System.err.println("invalid option: " + arg);
                }
            }
        }

        // Runs after the loop so the default set applies only when nothing was enabled, or when
        // everything enabled was later disabled again.
        selectTables();

        {
            // The fallback is a "history-file" in the working directory, used only when no input
            // was named or found.
            File file = new File("history-file");
            if (files.isEmpty() && file.exists()) {
                files.add(file);
            }
        }
        // Done after the loop so "--course" may appear anywhere; a failing JSON read escapes as a
        // RuntimeException from here.
        setScheduleJsonFromCoursePath();

        if (files.isEmpty()) {
            help();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Four lookups in fixed order: set enable option, set disable option, a source's own enable
     * option, a source's own disable option; the first match changes selectedSources and returns
     * true. A set enable adds every source the set enables, and a set disable removes every source
     * the set disables. False means the argument is not a table option, and parseArgs then treats
     * it as a path.
     */
    public boolean tableOption(String option) {
        Optional<TableSource.TableSetOption> enableOpt = tableSetOptions.stream()
                .filter(o -> o.getEnableOption() != null)
                .filter(o -> o.getEnableOption().equals(option))
                .findFirst();
        enableOpt.ifPresent(s -> selectedSources.addAll(getSourcesBy(s, true)));
        if (enableOpt.isPresent()) {
            return true;
        }

        Optional<TableSource.TableSetOption> disableOpt = tableSetOptions.stream()
                .filter(o -> o.getDisableOption() != null)
                .filter(o -> o.getDisableOption().equals(option))
                .findFirst();
        disableOpt.ifPresent(s -> selectedSources.removeAll(getSourcesBy(s, false)));
        if (disableOpt.isPresent()) {
            return true;
        }

        Optional<TableSource> src = tableSources.stream()
                .filter(s -> s.getPrimaryOption().equals(option))
                .findFirst();
        src.ifPresent(s -> selectedSources.add(s));
        if (src.isPresent()) {
            return true;
        }

        // option.equals is called on the argument, so sources whose disable option is null are
        // just skipped here.
        Optional<TableSource> disableSrc = tableSources.stream()
                .filter(s -> option.equals(s.getPrimaryDisableOption()))
                .findFirst();
        disableSrc.ifPresent(s -> selectedSources.remove(s));
        return disableSrc.isPresent();
    }
    public void selectTables() {
        if (selectedSources.isEmpty()) {
            tableOption(optionTablesDefault);
        }
    }

    /**
     * Selecting a source before parseArgs keeps selectTables from adding the default set.
     */
    public void addSelectedSource(TableSource source) {
        selectedSources.add(source);
    }

    /**
     * Goes to standard error, so standard output holds only the tables.
     */
    public void help() {
        System.err.println(
                "<history-file>...\n" +
                        "    --course|-c <course.json>\n" +
                "    --noHead\n" +
                "    --delim <delim>\n" +
                "    --oneTable\n" +
                "    --showPath\n" +
                "    --log\n" +
                "   selection of tables:\n" +
                String.join("\n", tabFit(getTableHelp())) + "\n"+
                "   table-set:\n" +
                String.join("\n", tabFit(getTableSetHelp())) + "\n"+
                "   max number of methods in a class: =VALUE(MID(B1,5,10))"
        );
    }

    /**
     * Lines are split on tabs and each column is padded to its widest cell plus two spaces; the
     * last cell of a line is never padded. For "a\tbb\tc" and "ddd\te" the widths become [3,2,1],
     * giving "a" plus 4 spaces, "bb" plus 2 spaces, "c", and "ddd" plus 2 spaces, "e". Lines
     * without a tab do not count toward widths, so a long single-column line does not widen the
     * others.
     */
    public List<String> tabFit(List<String> lines) {
        List<String[]> wordLines = lines.stream()
                .map(line -> line.split("\\t"))
                .collect(Collectors.toList());
        List<int[]> width = wordLines.stream()
                    .map(words -> Arrays.stream(words).mapToInt(String::length).toArray())
                    .collect(Collectors.toList());
        int[] ws = new int[width.stream().mapToInt(widths -> widths.length).max().orElse(0)];
        for (int[] w : width) {
            if (w.length > 1) {
                int l = w.length;
                for (int i = 0; i < l; ++i) {
                    ws[i] = Math.max(ws[i], w[i]);
                }
            }
        }
        List<String> result = new ArrayList<>(lines.size());
        for (String[] words : wordLines) {
            StringBuilder lineBuf = new StringBuilder();
            int w = 0;
            for (String word : words) {
                lineBuf.append(word);
                int len = word.length();
                if (w + 1 < words.length) {
                    int padding = ws[w] + 2 - len;
                    for (int p = 0; p < padding; ++p) {
                        lineBuf.append(" ");
                    }
                }
                ++w;
            }
            result.add(lineBuf.toString());
        }
        return result;
    }

    /**
     * Each line yields at least two tab-separated columns (option, then ": header description"),
     * and a third when the description itself contains a tab, as every registered description
     * does.
     */
    public List<String> getTableHelp() {
        return tableSources.stream()
                .map(s -> "     " + s.getPrimaryOption() + " \t: " + s.getHeaderName() + " " + s.getDescription())
                .collect(Collectors.toList());
    }

    public List<String> getTableSetHelp() {
        return tableSetOptions.stream()
                .map(this::getTableSetHelp)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /**
     * The all set gets one generic line. For other sets, both the enable and disable lines list
     * the sources the set enables, showing their own enable and disable options respectively.
     */
    public List<String> getTableSetHelp(TableSource.TableSetOption opt) {
        List<String> lines = new ArrayList<>();
        lines.add("     " + opt.getEnableOption() + ", " + opt.getDisableOption() + " \t: " + opt.getDescription());
        if (opt.getEnableOption().equals(optionTablesAll)) {
            lines.add("         enable or disable all tables");
        } else {
            lines.add("         enable: " + getSourcesBy(opt, true).stream().map(TableSource::getPrimaryOption).collect(Collectors.joining(" ")));
            lines.add("        disable: " + getSourcesBy(opt, true).stream().map(TableSource::getPrimaryDisableOption).collect(Collectors.joining(" ")));
        }
        return lines;
    }

    /**
     * Keeps tableSources order, so sets add their members in registration order.
     */
    public List<TableSource> getSourcesBy(TableSource.TableSetOption opt, boolean enable) {
        return tableSources.stream()
                .filter(s -> enable ? opt.isEnable(s) : opt.isDisable(s))
                .collect(Collectors.toList());
    }

    /**
     * Recursion stops at a target, so a directory holding a history-file is returned whole and not
     * searched further. Other regular files are ignored, and an I/O error while listing prints a
     * stack trace and skips that subtree.
     */
    public List<Path> findTarget(Path p) {
        if (isTargetPath(p)) {
            return Collections.singletonList(p);
        } else if (Files.isDirectory(p)) {
            try (Stream<Path> fs = Files.list(p)) {
                return fs.map(this::findTarget)
                        .flatMap(Collection::stream)
                        .collect(Collectors.toList());
            } catch (Exception ex) {
                ex.printStackTrace();
                return Collections.emptyList();
            }
        } else {
            return Collections.emptyList();
        }
    }
    /**
     * A directory is a target only when it directly holds a regular file named history-file; a
     * regular file is a target only when its name ends with ".zip".
     */
    public boolean isTargetPath(Path p) {
        if (Files.isDirectory(p)) {
            if (Files.isRegularFile(p.resolve("history-file"))) {
                log("target: dir %s contains history-file%n", p);
                return true;
            }
        } else if (Files.isRegularFile(p)) {
            if (p.getFileName().toString().endsWith(".zip")) {
                log("target: zip-file %s%n", p);
                return true;
            }
        }
        return false;
    }

    /**
     * Output appears only when "--log" was given and goes to standard error.
     */
    public void log(String fmt, Object... args) {
        if (logging) {
            System.err.printf(fmt, args);
        }
    }

    public void setScheduleJsonFromCoursePath() {
        if (coursePath == null) {
            course = new ExerciseCourse();
        }  else {
            course = loadScheduleJsonFile(Paths.get(coursePath));
        }
    }

    /**
     * Any read or parse failure is printed and rethrown unchecked, which aborts parseArgs.
     */
    public ExerciseCourse loadScheduleJsonFile(Path json) {
        try {
            return new ExerciseCourse(JsonReader.read(json.toFile()));
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * The order matters: reading fills students and groups them against the course, the fallback
     * group needs the full student list, and tables need the groups.
     */
    public void run() {
        files.forEach(this::readFile);
        constructGroupIfNoCourseJson();
        constructTables();
        printTables();
    }

    public void readFile(File file) {
        // The student name comes from the containing directory when a plain file is given, from
        // a zip file itself, and from the file only when it has no parent.
        File dir = file.isDirectory() || isZip(file) ? file : file.getAbsoluteFile().getParentFile();
        String studentName;
        if (dir == null) {
            studentName = getPrintedFile(file);
        } else {
            studentName = getPrintedFile(dir);
        }
        // All histories the collector finds for one input are merged into a single student.
        readHistory(fileCollector.find(file.toPath()), studentName);
    }

    /**
     * Without showPath, a history-file is replaced by its parent directory, a ".zip" suffix is
     * removed and only the text after the last '-' is kept. For example
     * "/work/ex1-s042/history-file" gives "s042", "ex1-s042.zip" gives "s042", and a name without
     * '-' is kept whole because lastIndexOf returns -1.
     */
    protected String getPrintedFile(File dirOrFile) {
        if (showPath) {
            return dirOrFile.getPath();
        } else {
            if (dirOrFile.isFile() && dirOrFile.getName().equals("history-file")) {
                File p = dirOrFile.getAbsoluteFile().getParentFile();
                if (p != null) {
                    dirOrFile = p;
                }
            }
            String name = dirOrFile.getName();
            if (isZip(dirOrFile)) {
                name = name.substring(0, name.length() - ".zip".length());
            }
            return name.substring(name.lastIndexOf('-') + 1);
        }
    }

    /**
     * Requires an existing regular file, so a directory whose name ends with ".zip" is not counted
     * as a zip.
     */
    protected boolean isZip(File file) {
        return file.isFile() && file.getName().endsWith(".zip");
    }

    /**
     * setGroupFromEvents reads course, so this must run after parseArgs has set it.
     */
    public void readHistory(List<TestHistoryFile> histories, String studentName) {
        StudentStat st = new StudentStat(fileCollector.loadLines(histories), studentName);
        st.setGroupFromEvents(course);
        students.add(st);
    }

    /**
     * Without course JSON, one group named "" is built from the course's schedules and tests, and
     * every student gets the group at index 0 of the group list.
     */
    public void constructGroupIfNoCourseJson() {
        if (!course.isLoadedFromJson()) {
            course.addGroup("", course.getSchedules(), course.getTests());
            students.forEach(s -> s.setGroup(course.getGroups().get(0)));
        }
    }

    /**
     * One table per selected source, in selectedSources order, each built over all students.
     */
    public void constructTables() {
        tables = selectedSources.stream()
                .map(s -> s.createTable(students, course))
                .collect(Collectors.toList());
    }
    /**
     * With oneTable every table is joined into one Table and printed once; otherwise each table is
     * printed on its own, followed by a blank line.
     */
    public void printTables() {
        if (oneTable) {
            Table table = new Table();
            tables.forEach(table::join);
            table.print(delim, !showHead);
        } else {
            tables.forEach(t -> {
                t.print(delim, !showHead);
                System.out.println();
            });
        }
    }

}
