/*
 * Bundles one logged event's position index, its source JSON target, the test runs attached to it
 * and the code file it concerns. It also reports the earliest and latest of those runs' times.
 */
package csl.infolab.analyze;

import csl.infolab.TestCodeFile;
import csl.infolab.TestCodeRunner;
import csl.infolab.TestHistoryFile;

import java.time.OffsetDateTime;
import java.util.Comparator;
import java.util.List;

public class TestCodeLogEvent {
    TestHistoryFile.JsonTarget source;
    int eventIndex;
    List<TestCodeRunner> runners;
    TestCodeFile file;

    public TestCodeLogEvent(int eventIndex, TestHistoryFile.JsonTarget source, List<TestCodeRunner> runners, TestCodeFile file) {
        this.source = source;
        this.eventIndex = eventIndex;
        this.runners = runners;
        this.file = file;
    }

    public TestHistoryFile.JsonTarget getSource() {
        return source;
    }

    public String getName() {
        return file.getFile().getName();
    }

    public int getEventIndex() {
        return eventIndex;
    }

    public TestCodeFile getFile() {
        return file;
    }

    @Override
    public String toString() {
        // Shows the index in brackets before the bare file name; for example, index 3 with file
        // Foo.java gives "[3] Foo.java".
        return "[" + eventIndex + "] " + file.getFile().getName();
    }

    public List<TestCodeRunner> getRunners() {
        return runners;
    }

    /**
     * Picks the run with the greatest time and returns that time. An empty runner list yields
     * OffsetDateTime.MIN instead of throwing, and the first-time getter below uses the same
     * fallback, so MIN means "no runs".
     */
    public OffsetDateTime getRunnerLastTime() {
        return runners.stream()
                .max(Comparator.comparing(TestCodeRunner::getTime))
                .map(TestCodeRunner::getTime)
                .orElse(OffsetDateTime.MIN);
    }
    public OffsetDateTime getRunnerFirstTime() {
        return runners.stream()
                .min(Comparator.comparing(TestCodeRunner::getTime))
                .map(TestCodeRunner::getTime)
                .orElse(OffsetDateTime.MIN);
    }

}
