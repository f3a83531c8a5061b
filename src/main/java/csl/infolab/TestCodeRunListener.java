/*
 * Connects a test library's per-test callbacks to one history file. One listener per listener
 * class is shared through a static map. The first runner requested lazily builds a revision of the
 * source directory, marks it against the last saved revision and saves it. Each test description
 * then gets a TestCodeRunner that collects messages and a result; finished either saves it at once
 * or queues its serialized bytes, and runFinished writes the queue, launches the agent once and
 * reports byte counters. Queued data is written before each direct save, so records reach the file
 * in event order.
 */
package csl.infolab;

import java.io.File;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/** an abstract listener for running test methods */
public abstract class TestCodeRunListener<DescType> {
    /** a global listener: we can have several listeners, e.g., one listeners for each testing library */
    protected static Map<Class<?>,TestCodeRunListener> global = new HashMap<>();

    protected TestHistoryFile historyFile;

    protected TestCodeRevision revision;

    /** running runners */
    protected Map<DescType,TestCodeRunner> runners = new HashMap<>();

    protected boolean agentLaunched;

    public TestCodeRunListener() {
        this.agentLaunched = false;
    }

    @SuppressWarnings("unchecked")
    public static <RetType extends TestCodeRunListener<?>> RetType getGlobal(Class<RetType> type) {
        return getGlobal(type, () -> {
            try {
                // Needs a public no-argument constructor; any failure is printed and rethrown.
                return type.getConstructor().newInstance();
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new RuntimeException(ex);
            }
        });
    }
    @SuppressWarnings("unchecked")
    public static <RetType extends TestCodeRunListener<?>> RetType getGlobal(Class<RetType> type, Supplier<RetType> constructor) {
        // Locking on the class makes lookup and creation one step, so concurrent callers get the
        // same instance per type.
        synchronized (TestCodeRunListener.class) {
            return (RetType) global.computeIfAbsent(type, t -> constructor.get());
        }
    }

    /**
     * Returns false here, so by default revisions record only file times and are compared by time;
     * when true, every file is hashed and compared by digest too.
     */
    public boolean isSuspicious() {
        return false;
    }

    /** true -> update history at each test call; otherwise the data are kept pending until written */
    protected boolean saveImmediate = false;

    public void setSaveImmediate(boolean saveImmediate) {
        this.saveImmediate = saveImmediate;
    }

    public boolean isSaveImmediate() {
        return saveImmediate;
    }

    /**
     * Serialized runner records waiting to be written, in the order their tests finished.
     */
    protected List<byte[]> pendingData = new ArrayList<>();

    public synchronized TestHistoryFile getHistoryFile() {
        if (historyFile == null) {
            // Created on first use, relative to the working directory.
            historyFile = new TestHistoryFile(getHistoryFilePath());
        }
        return historyFile;
    }

    public File getHistoryFilePath() {
        return new File("history-file");
    }

    public synchronized TestCodeRevision getRevision() {
        if (revision == null) {
            if (isSuspicious()) {
                revision = new TestCodeRevision(getSourceDir(), OffsetDateTime.now());
            } else {
                revision = TestCodeRevision.createWithTime(getSourceDir(), OffsetDateTime.now());
            }
            log("#revision " + revision.getTime());
            // The revision is built and saved once per listener; later runners reuse it.
            saveRevision(revision);
        }
        return revision;
    }

    public File getSourceDir() {
        return new File("src");
    }

    public synchronized void saveRevision(TestCodeRevision rev) {
        // Queued test records belong to earlier events, so they are written before this revision.
        writePendingData(); //order consistency
        TestHistoryFile historyFile = getHistoryFile();
        TestCodeRevision lastRev = null;
        try {
            lastRev = historyFile.loadLast(TestCodeRevision.class);
        } catch (Exception ex) {
            // A load failure leaves lastRev null, so every file is marked updated and num stays 0.
            log("Load Error: " + ex);
        }
        if (isSuspicious()) {
            rev.setFilesToBeUpdated(lastRev);
        } else {
            rev.setFilesToBeUpdatedByCheckingTime(lastRev);
        }
        try {
            historyFile.save(rev);
        } catch (Exception ex) {
            // A save failure is only logged, so tests keep running without that revision record.
            log("Save Error: " + ex);
        }
    }

    public synchronized TestCodeRunner getRunner(DescType desc) {
        // The first callback for a description creates its runner, whose time is the revision
        // time; getRevision takes the same monitor again, which Java allows.
        return runners.computeIfAbsent(desc, d -> {
            TestCodeRunner r = new TestCodeRunner();
            r.setCurrentRevision(getRevision());
            r.setTestMethod(getTestMethodFromDescription(desc));
            r.setTime(r.getCurrentRevision().getTime());
            return r;
        });
    }

    abstract public TestCodeRunner.TestMethod getTestMethodFromDescription(DescType description);

    public void started(DescType description) {
        TestCodeRunner runner = getRunner(description);
        TestCodeRunner.setCurrentRunner(runner);
        TestCodeRunner.TestMethod m = runner.getTestMethod();
        log("[" + m.getClassName() + " : " + m.getName() + "]");
    }

    public void addFailure(String failureMessage, DescType description) {
        log(" #failure: " + failureMessage);
        TestCodeRunner runner = getRunner(description);
        runner.getMessages().add("Error: " + failureMessage);
        // Any failure marks the test failed; finished will then not turn the result into Ok.
        runner.setSuccess(TestCodeRunner.TestResult.Fail);
    }

    public synchronized void finished(DescType description) {
        TestCodeRunner runner = getRunner(description);
        // A test with no recorded failure ends as Ok.
        if (runner.getSuccess().equals(TestCodeRunner.TestResult.Unknown)) {
            runner.setSuccess(TestCodeRunner.TestResult.Ok);
        }
        if (runner.isSuccess()) {
            log("[OK]", runner);
        } else {
            log("[FAIL]", runner);
        }
        if (isSaveImmediate()) {
            // Earlier queued records go first so the file keeps finish order.
            writePendingData();           //order consistency

            getHistoryFile().save(runner);
        } else {
            // The runner is serialized now, so later changes to it are not in the stored record.
            pendingData.add(getHistoryFile().toData(runner));
        }
        log("");
        System.out.flush();
        // Removing the runner lets a repeated description start with a fresh one.
        runners.remove(description);
    }

    public void runFinished() {
        writePendingData();
        // Only the first call launches the agent, since checkAgentLaunch returns true once.
        if (checkAgentLaunch()) {
            log("#agent start");
            try {
                Process proc = TestCodeAgent.launch(getHistoryFile().getFile());
                // Waits one second and only logs if the agent has already exited; no exception is
                // raised for that.
                Thread.sleep(1000);
                if (!proc.isAlive()) {
                    log("#agent has immediately stopped");
                }
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        logFileBytes();
    }

    public void logFileBytes() {
        // getAndSet(0) reports and resets each counter, so each report covers bytes since the
        // previous one.
        log(String.format("#stat files:   read %,d bytes", TestCodeFile.readBytes.getAndSet(0)));
        log(String.format("#stat history: read %,d bytes, write %,d bytes",
                TestHistoryFile.readBytes.getAndSet(0), TestHistoryFile.writeBytes.getAndSet(0)));
    }

    public synchronized boolean checkAgentLaunch() {
        // Test and set under the listener's lock: true on the first call only.
        boolean r = agentLaunched;
        if (!r) {
            agentLaunched = true;
        }
        return !r;
    }

    public static void log(String message, TestCodeRunner runner) {
        runner.getMessages().add(message);
        log(message);
    }

    public static void log(String message) {
        System.out.println(message);
    }

    public synchronized void writePendingData() {
        getHistoryFile().saves(pendingData);
        // Cleared only after saves returns, so if saving throws, the queued records remain for a
        // later attempt.
        pendingData.clear();
    }
}
