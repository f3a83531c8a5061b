package csl.infolab;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;

/**
 * A student's folder for tests, made through the project's own classes: sources in src/ and
 * their revisions and test results in history-file.
 */
public class StudentHistory {
    /**
     * A fixed start time makes saved times and rendered times the same on every run.
     */
    public static final OffsetDateTime T0 = OffsetDateTime.of(2026, 12, 1, 10, 0, 0, 0, ZoneOffset.UTC);

    public final Path dir;
    public final TestHistoryFile history;
    protected OffsetDateTime time;

    public StudentHistory(Path dir, OffsetDateTime start) throws IOException {
        this.dir = dir;
        Files.createDirectories(dir.resolve("src"));
        this.history = new TestHistoryFile(dir.resolve("history-file").toFile());
        this.time = start;
    }

    /** writes a source file saved at the current time */
    public StudentHistory write(String name, String text) throws IOException {
        Path file = dir.resolve("src").resolve(name);
        Files.writeString(file, text);
        // The modification time follows the simulated clock, not the wall clock, so revisions see
        // the file as saved at that time.
        Files.setLastModifiedTime(file, FileTime.from(time.toInstant()));
        return this;
    }

    /** records a revision of src at the current time, as the runner does before its tests */
    public StudentHistory revision() {
        return revision(false);
    }

    /** @param all marks every file as updated, as a runner that missed the last revision does */
    public StudentHistory revision(boolean all) {
        TestCodeRevision rev = new TestCodeRevision(dir.resolve("src").toFile(), time);
        if (all) {
            rev.setAllFilesToBeUpdated();
        } else {
            // Compares with the last saved revision, so only files changed since then are marked
            // updated.
            rev.setFilesToBeUpdated(history.loadLast(TestCodeRevision.class));
        }
        history.save(rev);
        return this;
    }

    /** records a test result at the current time, then moves the time on by a second */
    public StudentHistory test(String cls, String method, boolean ok, String... messages) {
        TestCodeRunner r = new TestCodeRunner();
        r.setTestMethod(new TestCodeRunner.TestMethodName(cls, method));
        r.setTime(time);
        r.setSuccess(ok ? TestCodeRunner.TestResult.Ok : TestCodeRunner.TestResult.Fail);
        r.getMessages().addAll(List.of(messages));
        history.save(r);
        // Every result gets its own second, so two results never share a time. Only a revision
        // saved just before a test shares that test's time.
        return later(Duration.ofSeconds(1));
    }

    public StudentHistory later(Duration d) {
        time = time.plus(d);
        return this;
    }

    /** ends the background agents whose command line names the folder */
    public static void endAgents(Path dir) {
        // Agents run as separate processes. They are found by the agent's class name together with
        // this folder, so agents for other folders are left alone.
        ProcessHandle.allProcesses()
                .filter(p -> p.info().commandLine()
                        .map(c -> c.contains(TestCodeAgent.class.getName()) && c.contains(dir.toString()))
                        .orElse(false))
                .forEach(p -> {
                    p.destroy();
                    // Waits for each agent to exit so none still uses the folder when the test
                    // removes it.
                    p.onExit().join();
                });
    }
}
