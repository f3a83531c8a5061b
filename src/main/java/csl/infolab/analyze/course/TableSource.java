/*
 * Describes one statistic column set: a header name, option strings that switch it on or off, and
 * a description. The static factories return subclasses whose createTable builds a Table with a
 * header row keyed "#file" and one row per student keyed by name. Each subclass fills the cells by
 * calling its value function on StudentStat per class, per class and method, or once per student,
 * then its formatter. The static format helpers turn headers and values into cell text and give an
 * empty string for null.
 */
package csl.infolab.analyze.course;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

public class TableSource {

    protected String headerName;
    protected List<String> enableOptions = new ArrayList<>();
    protected List<String> disableOptions = new ArrayList<>();
    protected String description;

    /**
     * Pairs an enable and a disable option name with a description; either name may be null, and a
     * null name never matches a source.
     */
    public static class TableSetOption {
        String enableOption;
        String disableOption;
        String description;

        public TableSetOption(String enableOption, String disableOption, String description) {
            this.enableOption = enableOption;
            this.disableOption = disableOption;
            this.description = description;
        }

        public String getEnableOption() {
            return enableOption;
        }

        public String getDisableOption() {
            return disableOption;
        }

        public String getDescription() {
            return description;
        }

        public boolean isEnable(TableSource source) {
            return getEnableOption() != null && source.getEnableOptions().contains(getEnableOption());
        }
        public boolean isDisable(TableSource source) {
            return getDisableOption() != null && source.getDisableOptions().contains(getDisableOption());
        }
    }


    /**
     * Supplies one value per student, test class and test method for TableSourceTestMethod.
     */
    public interface TableCellForStudentTestMethod<V> {
        V get(StudentStat student, int testClass, int testMethod);
    }

    /**
     * Records whichever of the option's names are non-null; the option's description is not
     * copied.
     */
    public TableSource addOption(TableSetOption option) {
        if (option.getEnableOption() != null) {
            enableOptions.add(option.getEnableOption());
        }
        if (option.getDisableOption() != null) {
            disableOptions.add(option.getDisableOption());
        }
        return this;
    }

    public static <V> TableSource createForTestClass(String headerName,
                                                     BiFunction<StudentStat, Integer, V> studentTestClassValue,
                                                     Function<V, String> formatter) {
        return new TableSourceTestClass<>(headerName, studentTestClassValue, formatter);
    }

    public static <V> TableSource createForTestMethod(String headerName,
                                                      TableCellForStudentTestMethod<V> cellValue,
                                                      Function<V, String> formatter) {
        return new TableSourceTestMethod<>(headerName, cellValue, formatter);
    }

    public static <V> TableSource createForTotal(String headerName,
                                                 Function<StudentStat, V> studentValue,
                                                 Function<V, String> formatter) {
        return new TableSourceTotal<>(headerName, studentValue, formatter);
    }

    /**
     * Throws IndexOutOfBoundsException if no enable option was added; getPrimaryDisableOption does
     * the same for disable options.
     */
    public String getPrimaryOption() {
        return enableOptions.get(0);
    }

    public String getPrimaryDisableOption() {
        return disableOptions.get(0);
    }

    public TableSource addEnableOption(String option) {
        enableOptions.add(option);
        return this;
    }

    public String getDescription() {
        return description;
    }

    public TableSource addDisableOption(String option) {
        disableOptions.add(option);
        return this;
    }

    public TableSource setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getHeaderName() {
        return headerName;
    }

    public List<String> getEnableOptions() {
        return enableOptions;
    }

    public List<String> getDisableOptions() {
        return disableOptions;
    }

    /**
     * The base source yields an empty table; the three subclasses override this.
     */
    public Table createTable(List<StudentStat> students, ExerciseCourse course) {
        return new Table();
    }

    /**
     * Example: key "rate", class 3 and size 12 give "rate03#012". The variants below give
     * "rate03", "rate#012" and, for method 7, "rate03-07".
     */
    static public String formatHeader(String key, int cls, int size) {
        return String.format("%s%02d#%03d", key, cls, size);
    }
    static public String formatHeaderForTestClass(String key, int cls) {
        return String.format("%s%02d", key, cls);
    }

    static public String formatHeaderForTotal(String key, int size) {
        return String.format("%s#%03d", key, size);
    }
    static public String formatHeaderForTestMethod(String key, int cls, int m) {
        return String.format("%s%02d-%02d", key, cls, m);
    }

    /**
     * "%4f" has width 4 and the default six decimals, so 0.5 prints as 0.500000.
     */
    static public String formatRate(Double d) {
        if (d == null) {
            return "";
        } else {
            return String.format("%4f", d);
        }
    }
    static public String formatBoolean(Boolean b) {
        if (b == null) {
            return "";
        } else {
            return b ? "TRUE" : "FALSE";
        }
    }

    /**
     * Shared pattern of year/month/day hours:minutes, written in the value's own offset without
     * showing that offset.
     */
    static DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("uuuu/MM/dd HH:mm");
    static public String formatTime(OffsetDateTime time) {
        if (time == null) {
            return "";
        } else {
            return time.format(timeFormatter);
        }
    }
    /**
     * Hours with four decimals from whole seconds, e.g. 5400 s gives 1.5000; fractions of a second
     * are dropped.
     */
    static public String formatDuration(Duration d) {
        if (d == null) {
            return "";
        } else {
            return String.format("%.4f", d.getSeconds() / 3600.0);
        }
    }

    /**
     * One column per course test class, headed by formatHeader with the class's method count.
     */
    public static class TableSourceTestClass<V> extends TableSource {
        BiFunction<StudentStat, Integer, V> studentTestClassValue;
        Function<V, String> formatter;

        public TableSourceTestClass(String headerName,
                                    BiFunction<StudentStat, Integer, V> studentTestClassValue,
                                    Function<V, String> formatter) {
            this.headerName = headerName;
            this.studentTestClassValue = studentTestClassValue;
            this.formatter = formatter;
        }

        @Override
        public Table createTable(List<StudentStat> students, ExerciseCourse course) {
            Table table = new Table();
            table.getHeaderRow().add("#file");
            course.getTestClasses().forEach(tc -> {
                table.getHeaderRow().add(formatHeader(headerName, tc, course.getTestMethodsSizeForTestClass(tc)));
            });
            // clear resets a row already holding this name, so a later student with the same name
            // replaces the earlier one's cells. Values follow the same getTestClasses order as the
            // headers.
            students.forEach(s -> {
                List<String> row = table.getRowForHeaderColumn(s.getName(), true);
                course.getTestClasses().stream()
                        .map(tc -> studentTestClassValue.apply(s, tc))
                        .map(formatter)
                        .forEach(row::add);
            });
            return table;
        }
    }

    public static class TableSourceTestMethod<V> extends TableSource {
        TableCellForStudentTestMethod<V> cellValue;
        Function<V, String> formatter;

        public TableSourceTestMethod(String headerName, TableCellForStudentTestMethod<V> cellValue,
                                     Function<V, String> formatter) {
            this.headerName = headerName;
            this.cellValue = cellValue;
            this.formatter = formatter;
        }

        @Override
        public Table createTable(List<StudentStat> students, ExerciseCourse course) {
            Table table = new Table();
            table.getHeaderRow().add("#file");
            // Headers run class by class and, inside each class, method by method; the cell loop
            // below repeats the same nesting so each value sits under its header.
            course.getTestClasses().forEach(tc ->
                course.getTestMethods(tc).forEach(tm ->
                    table.getHeaderRow().add(formatHeaderForTestMethod(headerName, tc, tm)))
            );
            students.forEach(s -> {
                List<String> row = table.getRowForHeaderColumn(s.getName(), true);
                course.getTestClasses().forEach(tc -> {
                    course.getTestMethods(tc).forEach(tm -> {
                        row.add(formatter.apply(cellValue.get(s, tc, tm)));
                    });
                });
            });
            return table;
        }
    }

    public static class TableSourceTotal<V> extends TableSource {
        Function<StudentStat, V> studentValue;
        Function<V, String> formatter;

        public TableSourceTotal(String headerName, Function<StudentStat, V> studentValue,
                                Function<V, String> formatter) {
            this.headerName = headerName;
            this.studentValue = studentValue;
            this.formatter = formatter;
        }

        @Override
        public Table createTable(List<StudentStat> students, ExerciseCourse course) {
            Table table = new Table();
            // With data still empty, add creates row 0 keyed "#file", which getHeaderRow then
            // returns for the single total column headed with the course's method count.
            table.add("#file");
            table.getHeaderRow().add(formatHeaderForTotal(headerName, course.getTestMethodsSize()));
            students.forEach(s -> {
                List<String> row = table.getRowForHeaderColumn(s.getName(), true);
                row.add(formatter.apply(studentValue.apply(s)));
            });
            return table;
        }
    }

}
