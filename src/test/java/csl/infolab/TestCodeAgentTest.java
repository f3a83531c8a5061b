/*
 * Drives TestCodeAgent directly: saveRevision is shown appending a revision to the history file
 * only after a source changed, and a running agent writes its start time into the history-agent
 * file beside the history file, where another agent's check finds it and gives way.
 */
package csl.infolab;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

public class TestCodeAgentTest {
    @TempDir
    Path dir;

    /**
     * Keeps only the revisions among the history's records, in file order.
     */
    List<TestCodeRevision> revisions(File history) {
        return new TestHistoryFile(history).loadLines().stream()
                .filter(TestCodeRevision.class::isInstance)
                .map(TestCodeRevision.class::cast)
                .collect(Collectors.toList());
    }

    @Test
    public void savesARevisionOnlyWhenASourceChanges() throws Exception {
        Path src = Files.createDirectories(dir.resolve("src"));
        Files.writeString(src.resolve("A.java"), "class A {}\n");
        Files.writeString(src.resolve("B.java"), "class B {}\n");
        // a time with nanoseconds, finer than the history stores
        Files.setLastModifiedTime(src.resolve("A.java"), FileTime.from(Instant.parse("2026-12-01T10:00:00.123456789Z")));
        File history = dir.resolve("history-file").toFile();

        // Two fresh agents over the same unchanged folder yield one revision: the second finds
        // nothing new, even though A.java's nanoseconds are not stored.
        new TestCodeAgent(history, src.toFile()).saveRevision(OffsetDateTime.now());
        new TestCodeAgent(history, src.toFile()).saveRevision(OffsetDateTime.now());
        assertEquals(1, revisions(history).size());

        TestCodeAgent agent = new TestCodeAgent(history, src.toFile());
        // This agent also saves nothing at first; B.java then gets new text and a time five
        // seconds ahead so its change is seen.
        agent.saveRevision(OffsetDateTime.now());
        Files.writeString(src.resolve("B.java"), "class B { int x; }\n");
        Files.setLastModifiedTime(src.resolve("B.java"), FileTime.from(Instant.now().plusSeconds(5)));
        agent.saveRevision(OffsetDateTime.now());

        List<TestCodeRevision> revs = revisions(history);
        assertEquals(2, revs.size());
        TestCodeRevision last = revs.get(1);
        // Sorting by name makes the check independent of the order the files were listed in; only
        // B is marked updated.
        assertEquals(List.of("A.java:false", "B.java:true"), last.getFiles().stream()
                .map(f -> f.getFile().getName() + ":" + f.isUpdated())
                .sorted()
                .collect(Collectors.toList()));
    }

    @Test
    public void aSecondAgentDoesNotRunWhileTheFirstHoldsTheLock() throws Exception {
        Files.createDirectories(dir.resolve("src"));
        File history = dir.resolve("history-file").toFile();
        Path agentFile = dir.resolve("history-agent");
        TestCodeAgent first = new TestCodeAgent(history);
        first.loopDuration = 50;
        Thread running = new Thread(first::run);
        running.start();
        try {
            // Waits up to 100 × 50 ms = 5 s for the running agent to write its start time.
            for (int i = 0; i < 100 && (!Files.exists(agentFile) || Files.size(agentFile) == 0); ++i) {
                Thread.sleep(50);
            }
            String startTime = Files.readString(agentFile);
            assertFalse(startTime.isEmpty());

            assertFalse(new TestCodeAgent(history).agentFileCheck());
            // the losing agent leaves the running agent's start time, so a third one loses too
            assertEquals(startTime, Files.readString(agentFile));
            assertFalse(new TestCodeAgent(history).agentFileCheck());
        } finally {
            // the agent stops when its file is removed
            Files.deleteIfExists(agentFile);
            // Joins for at most 5 s so a stuck agent fails the assertion below instead of hanging
            // the test.
            running.join(5000);
        }
        assertFalse(running.isAlive());
    }
}
