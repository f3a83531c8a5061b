/*
 * Writes a course's loaded data and its derived groups as an indented text tree; main reads the
 * course from the JSON file named by the first argument. Indentation follows level, at four spaces
 * per step. printProperty raises it for one line, and the section printers raise it around nested
 * lists, keeping increments and decrements paired. Each object is labelled by class simple name
 * and identity hash in hex, so an instance shared between sections can be recognized. Output is
 * flushed only at the end of printCourse.
 */
package csl.infolab.analyze.course;

import csl.dataproc.tgls.util.JsonReader;

import java.io.File;
import java.io.PrintWriter;

public class ExerciseCoursePrinter {
    protected PrintWriter writer;
    protected int level;

    public static void main(String[] args) throws Exception {
        // Fails with ArrayIndexOutOfBoundsException when no argument is given.
        String path = args[0];

        new ExerciseCoursePrinter(new PrintWriter(System.out))
                .printCourse(new ExerciseCourse(JsonReader.read(new File(path))));
    }

    public ExerciseCoursePrinter(PrintWriter writer) {
        this.writer = writer;
    }

    public void print(String str) {
        // Does not indent; only println adds the indentation.
        writer.print(str);
    }

    public void printIndent() {
        for (int i = 0; i < level; ++i) {
            print("    ");
        }
    }

    public void println(String str) {
        printIndent();
        writer.println(str);
    }

    public void printId(Object obj) {
        if (obj == null) {
            println("null");
        } else {
            // %h prints the hash of the Integer identity hash in hex, so an identity hash of 255
            // appears as "ff".
            println(String.format("%s: %h", obj.getClass().getSimpleName(),
                    System.identityHashCode(obj)));
        }
    }

    /**
     * Same label as printId, prefixed with the list name and index, for example "test[3]".
     */
    public void printId(String head, int idx, Object obj) {
        if (obj == null) {
            println(String.format("%s[%d] null", head, idx));
        } else {
            println(String.format("%s[%d] %s: %h", head, idx, obj.getClass().getSimpleName(),
                    System.identityHashCode(obj)));
        }
    }

    public void printProperty(String name, Object value) {
        ++level;
        println(String.format("%s: %s", name, value));
        --level;
    }

    /**
     * Calling getGroups here builds the groups if they were not built yet, so printing can trigger
     * group construction.
     */
    public void printCourse(ExerciseCourse course) {
        printId(course);
        printProperty("laterStepIncludesFormerSteps", course.isLaterStepIncludesFormerSteps());
        ++level;

        int i = 0;
        for (ExerciseCourseSchedule schedule : course.getSchedules()) {
            printSchedule("schedules", i, schedule);
            ++i;
        }
        println("-----------");
        i = 0;
        for (ExerciseCourseTest test : course.getTests()) {
            printTest("test", i, test);
            ++i;
        }
        println("-----------");
        i = 0;
        for (ExerciseCoursePeriod period : course.getPeriods()) {
            printPeriod("period", i, period);
            ++i;
        }
        println("-----------");
        i = 0;
        for (ExerciseGroup group : course.getGroups()) {
            printGroup("group", i, group);
            ++i;
        }

        --level;
        writer.flush();
    }

    public void printSchedule(String head, int i, ExerciseCourseSchedule schedule) {
        printId(head, i, schedule);
        printProperty("start", schedule.getStart());
        printProperty("length", schedule.getLength());
        printProperty("end", schedule.getEnd());
        // Time-based schedules carry period -1 and skip this line.
        if (schedule.getPeriod() >= 0) {
            printProperty("period", schedule.getPeriod());
        }

        if (schedule.isGroupFirst()) {
            printProperty("groupFirst", schedule.getGroupFirst());
        }
        if (schedule.isGroupEnd()) {
            printProperty("groupEnd", schedule.getGroupEnd());
        }

        // Group wrappers also show their elapsed offset and attached tests, one level deeper,
        // under heads such as "schedules[2].tests[0]".
        if (schedule instanceof ExerciseCourseScheduleGroup) {
            ExerciseCourseScheduleGroup sg = (ExerciseCourseScheduleGroup) schedule;
            printProperty("groupElapsed", sg.getGroupElapsed());

            String subHead = String.format("%s[%d]", head, i);
            ++level;
            int ti = 0;
            for (ExerciseCourseTestGroup test : sg.getTests()) {
                printTest(subHead + ".tests", ti, test);
                ++ti;
            }
            --level;
        }
    }

    public void printTest(String head, int i, ExerciseCourseTest test) {
        printId(head, i, test);
        printProperty("testClass", test.getTestClass());
        printProperty("testMethod", test.getTestMethod());
        printProperty("start", test.getStart());

        if (test instanceof ExerciseCourseTestGroup) {
            ExerciseCourseTestGroup tg = (ExerciseCourseTestGroup) test;
            printProperty("startTime", tg.getStartTime());
            printProperty("standardTotalTime", tg.getStandardTotalTime());
        }
    }

    public void printPeriod(String head, int i, ExerciseCoursePeriod period) {
        printId(head, i, period);
        printProperty("number", period.getNumber());
        printProperty("time", period.getTime());
        printProperty("length", period.getLength());
        printProperty("endTime", period.getEndTime());
    }

    public void printGroup(String head, int idx, ExerciseGroup group) {
        // Nested heads look like "group[0].schedules[1]" and "group[0].test[2]".
        String subHead = String.format("%s[%d]", head, idx);
        printId(head, idx, group);
        printProperty("name", group.getName());
        printProperty("totalOnSite", group.getTotalOnSite());

        ++level;
        int i = 0;
        for (ExerciseCourseScheduleGroup schedule : group.getSchedules()) {
            printSchedule(subHead + ".schedules", i, schedule);
            ++i;
        }
        println("-----------");
        i = 0;
        for (ExerciseCourseTestGroup test : group.getTests()) {
            printTest(subHead + ".test", i, test);
            ++i;
        }
        --level;
    }
}
