/*
 * Runs as a separate background process that records revisions of source files into a history file
 * at a fixed interval. A marker file named history-agent beside the history file holds the running
 * agent's start time and a file lock, so a second agent normally declines to run; a stale, empty
 * or unlocked marker is taken over instead. run checks the marker and writes its own start time.
 * It then loops once a minute, saving a revision whenever some file is updated, until it has run
 * too long or the marker is deleted. exit, called from run and from a shutdown hook, releases the
 * lock and deletes the marker; launch starts an agent in a new JVM.
 */
package csl.infolab;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

/** An automatic revision logger class */
public class TestCodeAgent {
    /**
     * args[0] is the history file. args[1], if given, is the source directory; otherwise src next
     * to the history file is used. At least one argument is required.
     */
    public static void main(String[] args) {
        TestCodeAgent agent;
        if (args.length >= 2) {
            agent = new TestCodeAgent(new File(args[0]), new File(args[1]));
        } else {
            agent = new TestCodeAgent(new File(args[0]));
        }
        agent.run();
    }

    /**
     * Number of hours after which a marker's start time counts as stale and may be overwritten.
     */
    public static int tooOldHours = 5;
    /**
     * An agent stops itself after running this many hours.
     */
    public static int tooLongRunningHours = 2;
    protected File file, dir;
    protected OffsetDateTime startTime;
    protected File agentFile;
    /**
     * Pause between checks in milliseconds, i.e. one minute.
     */
    protected long loopDuration = 60 * 1000L;

    protected TestHistoryFile historyFile;
    /**
     * Starts at the epoch, so the first change check sees any existing history file as changed.
     */
    protected Instant lastHistoryTime = Instant.EPOCH;
    protected TestCodeRevision lastRevision;

    protected FileChannel agentChannel;
    protected FileLock agentFileLock;

    protected String debugHead = "[agent]";
    protected static final String DEBUG_PROP = "csl.infolab.debug";

    protected static boolean DEBUG;

    static {
        //for debugging
        String p = System.getProperty(DEBUG_PROP, "");
        // Debugging is on for any value other than empty or false. When the same value is also not
        // true, it names a file for log lines (see log).
        DEBUG = !(p.equals("false") || p.equals(""));
    }
    protected String debugFile = System.getProperty(DEBUG_PROP, "");
    protected FileChannel debugChannel;
    //-Dcsl.infolab.suspicious=true
    //   suspicious action setting, reloading the last revision from the history file on every check
    protected static final String SUSPICIOUS_PROP = "csl.infolab.suspicious";
    public static boolean SUSPICIOUS;

    static {
        SUSPICIOUS = System.getProperty(SUSPICIOUS_PROP, "").equals("true");
    }

    public TestCodeAgent(File file) {
        this(file, getSameDirFile(file, "src"));
    }

    /**
     * Resolves name in the file's directory, or in the working directory when the file has no
     * parent.
     */
    private static File getSameDirFile(File file, String name) {
        File pd = file.getParentFile();
        if (pd == null) {
            return new File(name);
        } else {
            return new File(pd, name);
        }
    }

    public TestCodeAgent(File file, File dir) {
        this.file = file;
        this.dir = dir;
        this.startTime = OffsetDateTime.now();
        this.agentFile = getSameDirFile(file, "history-agent");
        // Registered before anything else, so the lock and marker are cleaned up even if the JVM
        // is stopped mid-loop.
        Runtime.getRuntime().addShutdownHook(new Thread(this::exit));
        this.historyFile = new TestHistoryFile(file);
        if (DEBUG) {
            try {
                debugHead = "[agent: " + ManagementFactory.getRuntimeMXBean().getName() + "] ";
            } catch (Exception ex) {
                debugHead = "[agent: " + ex + "] ";
            }
            log("file: " + file);
            log(" dir: " + dir);
            log("agentFile: " + agentFile);
            log("time: " + startTime);
            log("workingDir: " + new File(".").getAbsolutePath());
        }
    }

    /**
     * Writes to stderr with a timestamp, unless the debug property names a file. In that case the
     * file is opened once for append, and lines are written with the head but without a timestamp.
     * If opening fails, the message goes to stderr and the open is retried on the next call. Calls
     * not guarded by DEBUG, such as the one in exit, also print to stderr when debugging is off.
     */
    private void log(String message) {
        String timeStamp = OffsetDateTime.now().toString();
        if (debugChannel == null && (debugFile.equals("") || debugFile.equals("true") || debugFile.equals("false"))) {
            System.err.println(debugHead + " " + timeStamp + " " + message);
        } else {
            if (debugChannel == null) {
                try {
                    debugChannel = FileChannel.open(new File(debugFile).toPath(), StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.WRITE);
                } catch (Exception ex) {
                    System.err.println(debugHead + " open error : " + debugFile + " : " + ex);
                    System.err.println(debugHead + " " + message);
                }
            }
            if (debugChannel != null) {
                try {
                    debugChannel.write(ByteBuffer.wrap((debugHead + message + "\n").getBytes(StandardCharsets.UTF_8)));
                } catch (Exception ex) {
                    System.err.println(debugHead + " write error :" + ex);
                }
            }
        }
    }

    public void run() {
        // Clearing agentFile stops exit, which also runs from the shutdown hook, from deleting the
        // marker owned by the agent that is still running.
        if (!agentFileCheck()) {
            agentFile = null;
            return;
        }
        try {
            agentFileWrite();
            agentFile.deleteOnExit();
            while (true) {
                OffsetDateTime time = OffsetDateTime.now();
                // toHours truncates, so with a limit of 2 the loop stops on the first check at or
                // after two full hours.
                if (Duration.between(startTime, time).toHours() >= tooLongRunningHours) {
                    if (DEBUG) {
                        log("timeout: " + time + " : " + Duration.between(startTime, time).toHours());
                    }
                    break;
                }
                // Deleting the marker from outside stops this agent at its next pass.
                if (!agentFile.exists()) {
                    if (DEBUG) {
                        log("agent file is deleted");
                    }
                    break;
                }
                saveRevision(time);
                if (DEBUG) {
                    logFileBytes();
                }
                Thread.sleep(loopDuration);
            }
        } catch (Exception ex) {
            System.err.println(ex);
            log("error " + ex);
        } finally {
            // exit may run again from the shutdown hook; it nulls each field it cleans up, so the
            // second call skips them.
            exit();
        }
    }

    public void logFileBytes() {
        // getAndSet(0) reports the bytes counted since the previous report and restarts the count.
        log(String.format("files:   read %,d bytes", TestCodeFile.readBytes.getAndSet(0L)));
        log(String.format("history: read %,d bytes, write %,d bytes",
                TestHistoryFile.readBytes.getAndSet(0L), TestHistoryFile.writeBytes.getAndSet(0L)));
    }

    /**
     * Decides whether this agent should run. A missing marker, a marker with no parseable time, or
     * one whose time is at least tooOldHours before this start lets it run even without the lock.
     * Otherwise it runs only if it can lock the marker, and any error means it does not run. For
     * example, a marker written 6 hours earlier gives 6 >= 5 and is taken over, while 4 hours 59
     * minutes truncates to 4 and needs the lock.
     */
    public boolean agentFileCheck() {
        try {
            if (!agentFile.exists()) {
                //no agent file
                agentFileLock(true);
                return true;
            }

            //check the current time of file
            OffsetDateTime time = null;
            // Lines starting with # are skipped and unparsable lines are ignored, so the last
            // parsable time wins.
            for (String line : Files.readAllLines(agentFile.toPath())) {
                if (line.startsWith("#")) {
                    continue;
                }
                try {
                    time = TestHistoryFile.toStringTime(line.trim());
                } catch (Exception ex) {
                    if (DEBUG) {
                        log("Reading agent file Error: " + ex + " : <" + line + ">");
                    }
                }
            }
            if (DEBUG) {
                log("existing time: " + time);
            }

            if (time == null) {
                //file includes no time
                agentFileLock(true);
                return true;
            }

            if (Duration.between(time, startTime).toHours() >= tooOldHours) {
                //existing agent becomes old, overwrite it
                log("timeout: " + Duration.between(time, startTime).toHours());
                agentFileLock(true);
                return true;
            }

            return agentFileLock();
        } catch (Exception ex) {
            if (DEBUG) {
                log("time checking error: " + ex);
            }
            return false;
        }
    }

    public boolean agentFileLock() throws Exception {
        return agentFileLock(false);
    }

    /**
     * The file is not cleared here, so an agent that loses the lock keeps the running agent's
     * start time; {@link #agentFileWrite()} clears it in the agent that goes on to run.
     */
    public boolean agentFileLock(boolean ignoreFileLock) throws Exception {
        // The channel stays open after a failed tryLock, so agentFileWrite can still use it when
        // the lock is ignored.
        agentChannel = FileChannel.open(agentFile.toPath(),
                StandardOpenOption.CREATE, StandardOpenOption.READ,
                StandardOpenOption.WRITE);
        try {
            // tryLock returns null when another process holds the lock; ignoreFileLock then
            // decides the answer.
            agentFileLock = agentChannel.tryLock();
            if (agentFileLock == null) {
                if (DEBUG) {
                    log("failed to lock file");
                }
                return ignoreFileLock;
            } else {
                if (DEBUG) {
                    log("successfully file locked");
                }
                return true;
            }
        } catch (Exception ex) {
            if (DEBUG) {
                log("file lock error: " + ex);
            }
            // tryLock threw instead, e.g. because this JVM already holds an overlapping lock, so
            // the channel is closed before answering.
            agentChannel.close();
            agentChannel = null;
            return ignoreFileLock;
        }
    }

    private void agentFileWrite() throws Exception {
        // Truncation drops whatever the previous agent wrote, so the file holds only this start
        // time, in the format agentFileCheck parses back.
        agentChannel.truncate(0);
        agentChannel.write(ByteBuffer.wrap((TestHistoryFile.toTimeString(startTime) + "\n").getBytes(StandardCharsets.UTF_8)));
        if (DEBUG) {
            log("start " + startTime);
        }
    }

    /**
     * In suspicious mode the revision is built with the plain constructor and compared through
     * setFilesToBeUpdated. Otherwise it is built with createWithTime and compared through
     * setFilesToBeUpdatedByCheckingTime. Both ways compare against the last revision. A revision
     * is appended, and kept as the base for the next pass, only when at least one of its files is
     * updated.
     */
    public void saveRevision(OffsetDateTime time) {
        //detect updated files
        TestCodeRevision rev;
        if (SUSPICIOUS) {
            rev = new TestCodeRevision(dir, time);
            rev.setFilesToBeUpdated(lastRevision());
        } else {
            rev = TestCodeRevision.createWithTime(dir, time);
            rev.setFilesToBeUpdatedByCheckingTime(lastRevision());
        }

        //save to the history file
        if (rev.getFiles().stream().anyMatch(TestCodeFile::isUpdated)) {
            // The instant returned by save is what checkHistoryChange later compares the file's
            // modification time against.
            lastHistoryTime = historyFile.save(rev);
            lastRevision = rev;
        }
    }

    /**
     * Reloads the last revision from the history file when none is cached or the file has changed;
     * any load error gives null.
     */
    private TestCodeRevision lastRevision() {
        try {
            if (lastRevision == null || checkHistoryChange()) {
                lastRevision = historyFile.loadLast(TestCodeRevision.class);
            }
            return lastRevision;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Uses the cache file's modification time, falling back to the history file's; when neither
     * can be read, the history counts as changed. A time later than lastHistoryTime is recorded
     * and reported as a change.
     */
    public boolean checkHistoryChange() {
        Instant currentTime;
        try {
            currentTime = Files.getLastModifiedTime(historyFile.getCacheFile().toPath()).toInstant();
        } catch (Exception ex) {
            try {
                currentTime = Files.getLastModifiedTime(historyFile.getFile().toPath()).toInstant();
            } catch (Exception ex2) {
                //no file: treated as changed
                return true;
            }
        }
        if (currentTime.isAfter(lastHistoryTime)) {
            //something has been changed
            lastHistoryTime = currentTime;
            return true;
        } else {
            if (SUSPICIOUS) {
                //always true
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Each cleanup step has its own try, so a failure in one still lets the others run; the log
     * call here is not guarded by DEBUG.
     */
    public void exit() {
        log("exit");
        try {
            FileLock fl = this.agentFileLock;
            if (fl != null) {
                fl.release();
                this.agentFileLock = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            FileChannel fc = this.agentChannel;
            if (fc != null && fc.isOpen()) {
                fc.close();
                this.agentChannel = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            File af = this.agentFile;
            if (af != null && af.exists()) {
                af.delete();
                this.agentFile = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts a new JVM that runs the agent class with file as its only argument, so the child uses
     * src next to that file as its source directory.
     */
    public static Process launch(File file) {
        return launch(file, TestCodeAgent.class.getName());
    }

    public static Process launch(File file, String clsName) {
        try {
            List<String> command = new ArrayList<>();
            command.add("java");
            // Debug and suspicious settings are passed on, with their values, only when they are
            // active in this JVM.
            if (DEBUG) {
                command.add("-D" + DEBUG_PROP + "=" + System.getProperty(DEBUG_PROP, "true"));
            }
            if (SUSPICIOUS) {
                command.add("-D" + SUSPICIOUS_PROP + "=" + System.getProperty(SUSPICIOUS_PROP, "true"));
            }
            command.add("-cp");
            // The child reuses this JVM's class path, or target/classes when that property is
            // absent; the java command is resolved by the operating system.
            command.add(System.getProperty("java.class.path", "target"+File.separator+"classes"));
            command.add(clsName);
            command.add(file.getPath());
            return new ProcessBuilder().command(command).start();
        } catch (Exception ex) {
            System.err.println(ex);
            // Returns null when the process cannot be started, after printing the error to stderr.
            return null;
        }
    }
}
