/*
 * Indexes a test-history log of source revisions and test runs into events keyed by file name,
 * test class and class-and-method, grouped into edit-and-test cycles, and derives line-level
 * changes between successive contents of a file. init walks the merged targets once in order and
 * feeds each one both to a whole-log TestCodeCycle and to the current cycle. A new cycle starts
 * when an updating revision follows a runner. Each cycle turns updated files with contents into
 * TestCodeLogEvent objects and attaches each runner to the latest such event, or to a placeholder
 * event when there is none yet. getChanges finds the previous and next differing contents of the
 * same file in the whole-log cycle and diffs them line by line with java-diff-utils. main is a
 * driver that times and prints these queries for every file named history-file under a directory.
 */
package csl.infolab.analyze;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;
import com.github.difflib.patch.Chunk;
import com.github.difflib.patch.Patch;

import csl.infolab.TestCodeFile;
import csl.infolab.TestCodeRevision;
import csl.infolab.TestCodeRunner;
import csl.infolab.TestHistoryFile;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Holds state that init builds once; the no-argument constructor leaves the maps empty and
 * entireCycle null until init is called.
 */
public class TestCodeMaps {
    /**
     * Cycle with index -1 that receives every target of the log, so its maps cover the whole
     * history; the previous and next contents lookups go through it.
     */
    protected TestCodeCycle entireCycle;
    /**
     * Cycles in log order; a cycle's index equals its position here, because a new cycle gets
     * cycles.size() right after the old one is appended.
     */
    protected List<TestCodeCycle> cycles = new ArrayList<>();
    /**
     * Files with contents from every revision, including revisions carried by runners, grouped by
     * digest; a file already in a digest's list is not added again.
     */
    protected Map<DigestBytes, List<TestCodeFile>> digestToContentsFiles = new LinkedHashMap<>();
    /**
     * Test class name to its distinct "class.method" strings, in first-seen order.
     */
    protected Map<String, List<String>> testClassToClassMethods = new LinkedHashMap<>();

    /**
     * Walks the tree under args[0] and, for each file named history-file, builds the maps and
     * prints counts per file, class and method, then per-cycle details. It also prints the time
     * spent in construction, file queries, test queries and previous-contents lookups; the debug
     * printing is not timed.
     */
    public static void main(String[] args) throws Exception {
        // Counter of processed history files, reset before the walk.
        files = 0;
        Files.walk(Paths.get(args[0]))
                .filter(e -> e.getFileName().toString().equals("history-file"))
                .forEach(e -> {
                    System.out.println("===============================");
                    System.out.printf("history-file: %s\n", e);
                    Instant i = Instant.now();
                    TestCodeMaps maps = new TestCodeMaps(e.toFile());

                    Duration consTime = Duration.between(i, Instant.now());
                    // total sums the timed phases over all history files.
                    total = total.plus(consTime);

                    i = Instant.now();
                    maps.getFileNames().forEach(fn -> {
                        int es = maps.getEventsForFileName(fn).size();
                        int cys = maps.getCyclesForFileName(fn).size();
                        System.out.printf("   %s : cls: %s, cycles %d, events %d\n", fn, maps.getTestClassesForFileName(fn), cys, es);
                    });

                    Duration fileTime = Duration.between(i, Instant.now());
                    total = total.plus(fileTime);

                    i = Instant.now();
                    maps.getTestClasses().forEach(c -> {
                        int cys = maps.getCyclesForTestClass(c).size();
                        int cs = maps.getEventsForTestClass(c).size();
                        System.out.printf("   class %s: cycles %d,  events %d\n", c, cys, cs);

                        maps.getTestMethodsForTestClass(c).forEach(m -> {
                            int mcys = maps.getCyclesForTestClassAndMethod(m).size();
                            int ms = maps.getEventsForTestClassMethod(m).size();
                            System.out.printf("     method %s: cycles %d, events %d\n", m, mcys, ms);
                        });
                    });

                    Duration testTime = Duration.between(i, Instant.now());
                    total = total.plus(testTime);

                    maps.getCycles().forEach(c -> debug(maps, c));

                    i = Instant.now();

                    // Counts updated events in the whole log that have an earlier, different
                    // contents of the same file, calling getPreviousContentsEvent once per event.
                    int ps = (int) maps.getEntireCycle().getUpdatedEvents().stream()
                            .map(maps::getPreviousContentsEvent)
                            .filter(Objects::nonNull)
                            .count();

                    Duration prevTime = Duration.between(i, Instant.now());
                    total = total.plus(prevTime);

                    System.out.printf("\ncons=%s, file=%s, test=%s, prev=%s, cycles=%,d events=%,d prevs=%,d\n\n",
                            consTime,
                            fileTime,
                            testTime,
                            prevTime,
                            maps.getCycles().size(),
                            maps.getEntireCycle().getUpdatedEvents().size(),
                            ps);

                    ++files;
                });

        System.out.printf("files: %d, total: %s\n", files, total);
    }
    static int files;
    /**
     * Running sum of the timed phases, printed after the walk.
     */
    static Duration total = Duration.ZERO;

    /**
     * Prints one cycle's event counts per updated file and per test class, then per method of that
     * class. Methods with no events in this cycle are skipped. The method list comes from the
     * whole log, because cycles keep no class-to-method list.
     */
    static void debug(TestCodeMaps maps, TestCodeCycle cycle) {
        System.out.printf("------------------- %d cycle, events %d --------------\n",
                cycle.getIndex(), cycle.getUpdatedEvents().size());
        cycle.getFileNames().forEach(fn -> {
            int fs = cycle.getEventsForFileName(fn).size();
            System.out.printf("   file %s : events %d\n", fn, fs);
        });
        cycle.getTestClasses().forEach(c -> {
            int cs = cycle.getEventsForTestClass(c).size();
            System.out.printf("   class %s : events %d\n", c, cs);

            maps.getTestMethodsForTestClass(c).forEach(m -> {
                int ms = cycle.getEventsForTestClassMethod(m).size();
                if (ms > 0) {
                    System.out.printf("     method %s : events %d\n", m, ms);
                }
            });
        });
    }
    /**
     * Leaves all maps empty and entireCycle null; init must run before any query.
     */
    public TestCodeMaps() {
        /* nothing */
    }
    /** @param file containing JsonTarget */
    public TestCodeMaps(File file) {
        this(new TestHistoryFile(file));
    }
    public TestCodeMaps(TestHistoryFile file) {
        // Loads the history lines and passes them through TestCodeRunner.merged before indexing.
        init(TestCodeRunner.merged(file.loadLines()));
    }
    public TestCodeMaps(List<TestHistoryFile.JsonTarget> source) {
        init(source);
    }

    /**
     * Builds all maps in one pass. The whole-log cycle and the current cycle see each target with
     * the same running index i, which counts every target, ignored kinds included, so an event
     * index is the target's position in source.
     */
    public void init(List<TestHistoryFile.JsonTarget> source) {
        entireCycle = new TestCodeCycle(-1, this);
        int i = 0;
        TestHistoryFile.JsonTarget prev = null;
        // Current cycle that revisions and runners go into until a split closes it.
        TestCodeCycle cycle = new TestCodeCycle(0, this);
        for (TestHistoryFile.JsonTarget target : source) {
            if (target instanceof TestCodeRevision) {
                TestCodeRevision rev = (TestCodeRevision) target;

                addDigestToContentsFiles(rev);

                boolean updated = rev.hasAnyUpdate();
                // prev moves only to runners and to revisions that update something, so
                // non-updating revisions between a runner and an edit do not prevent the split.
                // Example: updated, runner, unchanged, updated puts the first three targets in one
                // cycle and starts the next at the fourth.
                if (prev != null && prev instanceof TestCodeRunner && updated) {
                    //0-1 updated, 2-runner, 3-updated
                    cycles.add(cycle);
                    // The new index equals the list size, keeping index and position in step.
                    cycle = new TestCodeCycle(cycles.size(), this);
                }
                // A revision joins the cycle even without updates, but only its updated files with
                // contents become events.
                cycle.add(i, rev);
                if (updated) {
                    prev = rev;
                } //else not updated
            } else if (target instanceof TestCodeRunner) {
                TestCodeRunner run = (TestCodeRunner) target;

                // Every runner's method is recorded, so testClassToClassMethods covers all runs in
                // the log.
                addTestMethod(run.getTestMethod());

                // A runner's own revision also contributes its files to the digest map.
                if (run.getCurrentRevision() != null) {
                    addDigestToContentsFiles(run.getCurrentRevision());
                }

                cycle.add(i, run);
                prev = run;
            } //drop other events
            // Other targets reach entireCycle.add, which ignores them, but they still advance i.
            entireCycle.add(i, target);
            ++i;
        }
        // The trailing cycle is kept only if it produced an updated event; earlier cycles are
        // appended unconditionally at the split.
        if (!cycle.getUpdatedEvents().isEmpty()) {
            cycles.add(cycle);
        }
    }

    /**
     * Only files with contents are indexed; repeats within one digest's list are skipped by add's
     * contains check.
     */
    private void addDigestToContentsFiles(TestCodeRevision rev) {
        rev.getFiles()
                .stream()
                .filter(TestCodeFile::hasContents)
                .forEach(f ->
                        add(digestToContentsFiles, new DigestBytes(f.getDigest()), f));
    }

    public void addTestMethod(TestCodeRunner.TestMethod method) {
        add(testClassToClassMethods, method.getClassName(), getClassAndMethod(method));
    }

    /**
     * Appends v to the list for k, creating the list on first use and skipping a value already
     * present by equals, so each list keeps first-seen order without repeats.
     */
    public static <K,V> void add(Map<K, List<V>> map, K k, V v) {
        List<V> vs = map.computeIfAbsent(k, nk -> new ArrayList<>());
        if (!vs.contains(v)) {
            vs.add(v);
        }
    }

    public String getClassAndMethod(TestCodeRunner.TestMethod method) {
        return getClassAndMethod(method.getClassName(), method.getName());
    }

    /**
     * Splits at the last dot, so "p.FooTest.testBar" gives class "p.FooTest" and method "testBar".
     * A name without a dot gives class "" and the whole name as method, since lastIndexOf returns
     * -1 and substring(0) keeps all.
     */
    public static TestCodeRunner.TestMethodName getTestMethodFromClassAndMethod(String name) {
        int i = name.lastIndexOf('.');
        String c = i >= 0 ? name.substring(0, i) : "";
        String m = name.substring(i + 1);
        return new TestCodeRunner.TestMethodName(c, m);
    }

    /**
     * Joins with a dot, e.g. "p.FooTest" and "testBar" give "p.FooTest.testBar";
     * getTestMethodFromClassAndMethod splits it back at the last dot.
     */
    public static String getClassAndMethod(String clsName, String mthName) {
        return clsName + "." + mthName;
    }

    public TestCodeCycle getEntireCycle() {
        return entireCycle;
    }

    public List<TestCodeCycle> getCycles() {
        return cycles;
    }

    public Map<DigestBytes, List<TestCodeFile>> getDigestToContentsFiles() {
        return digestToContentsFiles;
    }

    public Map<String, List<String>> getTestClassToClassMethods() {
        return testClassToClassMethods;
    }

    /**
     * File names with at least one updated event in the whole log, in the order first added.
     */
    public List<String> getFileNames() {
        return getEntireCycle().getFileNames();
    }

    /**
     * Whole-log classes sorted by name, unlike the cycle-level list, which keeps first-seen order.
     */
    public List<String> getTestClasses() {
        return getEntireCycle().getTestClasses().stream().sorted().collect(Collectors.toList());
    }

    /**
     * Cycles whose updated-file map has the name as a key.
     */
    public List<TestCodeCycle> getCyclesForFileName(String fileName) {
        return cycles.stream()
                .filter(c -> c.hasUpdatedFile(fileName))
                .collect(Collectors.toList());
    }

    /**
     * Classes run anywhere in a cycle that updated the file, without repeats and sorted.
     */
    public List<String> getTestClassesForFileName(String fileName) {
        return getCyclesForFileName(fileName)
                .stream()
                .flatMap(c -> c.getTestClasses().stream())
                .distinct()
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * Updated events for the file across the whole log, in log order.
     */
    public List<TestCodeLogEvent> getEventsForFileName(String fileName) {
        return getEntireCycle().getEventsForFileName(fileName);
    }

    public List<String> getTestMethodsForTestClass(String cls) {
        // A plain map get, so a class never seen in a runner gives null.
        return getTestClassToClassMethods().get(cls);
    }

    public List<TestCodeCycle> getCyclesForTestClass(String cls) {
        return cycles.stream()
                .filter(c -> c.hasTestClass(cls))
                .collect(Collectors.toList());
    }

    public List<TestCodeCycle> getCyclesForTestClassAndMethod(String name) {
        return cycles.stream()
                .filter(c -> c.hasTestClassMethod(name))
                .collect(Collectors.toList());
    }

    /**
     * Merges each matching cycle's events for the class, which include all updated file events of
     * those cycles. Repeats are removed and the result is sorted by event index.
     */
    public List<TestCodeLogEvent> getEventsForTestClass(String cls) {
        return getCyclesForTestClass(cls)
                .stream()
                .flatMap(c -> c.getEventsForTestClass(cls).stream())
                .distinct()
                .sorted(Comparator.comparingInt(TestCodeLogEvent::getEventIndex))
                .collect(Collectors.toList());
    }

    public List<TestCodeLogEvent> getEventsForTestClassMethod(String name) {
        return getCyclesForTestClassAndMethod(name)
                .stream()
                .flatMap(c -> c.getEventsForTestClassMethod(name).stream())
                .distinct()
                .sorted(Comparator.comparingInt(TestCodeLogEvent::getEventIndex))
                .collect(Collectors.toList());
    }

    /**
     * Finds the latest earlier event of the same File whose digest differs from this one, scanning
     * the whole-log contents events for the name. Same-digest saves in between are skipped.
     * Example: contents events at indices 2 (digest A), 5 (B) and 7 (B); for event 7, index 5 is
     * skipped and 2 is returned. Returns null for an event without a file or when no earlier
     * differing contents exists.
     */
    public TestCodeLogEvent getPreviousContentsEvent(TestCodeLogEvent event) {
        if (event.getFile() != null) {
            List<TestCodeLogEvent> es = getEntireCycle()
                    .getContentsEventsForFileName(event.getName());
            int idx = event.getEventIndex();

            //check digest instead of checking neighbors
            File f = event.getFile().getFile();
            byte[] fd = event.getFile().getDigest();

            // The lists are filled in log order, so the first match from the end is the latest
            // one.
            for (int n = es.size() - 1; n >= 0; --n) {
                TestCodeLogEvent e = es.get(n);
                if (e.getFile() != null && e.getEventIndex() < idx &&
                        e.getFile().getFile().equals(f) && !Arrays.equals(e.getFile().getDigest(), fd)) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * Mirror of getPreviousContentsEvent: the first later event of the same File with a different
     * digest, or null.
     */
    public TestCodeLogEvent getNextContentsEvent(TestCodeLogEvent event) {
        if (event.getFile() != null) {
            List<TestCodeLogEvent> es = getEntireCycle()
                    .getContentsEventsForFileName(event.getName());
            int idx = event.getEventIndex();

            //check digest instead of checking neighbors
            File f = event.getFile().getFile();
            byte[] fd = event.getFile().getDigest();

            for (TestCodeLogEvent e : es) {
                if (e.getFile() != null && e.getEventIndex() > idx &&
                        e.getFile().getFile().equals(f) && !Arrays.equals(e.getFile().getDigest(), fd)) {
                    return e;
                }
            }
        }
        return null;
    }

    public static boolean isUpdatedOrContents(TestCodeFile file) {
        return file.isUpdated() || file.hasContents();
    }
    /**
     * Filter for event creation: a file becomes an event only if it is both updated and has
     * contents.
     */
    public static boolean isUpdatedAndContents(TestCodeFile file) {
        return file.isUpdated() && file.hasContents();
    }

    /**
     * Indexes one span of the log: its revisions and runners, events for updated files with
     * contents, and maps from file name, test class and class-and-method to those events. Runners
     * do not get events of their own; they are attached to the edit event current when they run.
     */
    public static class TestCodeCycle {
        protected int index;
        protected TestCodeMaps maps;
        /**
         * Revisions already turned into events here; a runner's revision already seen in this
         * cycle adds no events again.
         */
        protected List<TestCodeRevision> revisions = new ArrayList<>();
        protected List<TestCodeRunner> runners = new ArrayList<>();
        /**
         * Updated events in order, plus placeholder events for runners with no edit before them; a
         * same-time re-save of a file replaces its earlier entry.
         */
        protected List<TestCodeLogEvent> updatedEvents = new ArrayList<>();
        /**
         * Events whose file has contents, by name; on the whole-log cycle, the previous and next
         * contents lookups scan these lists.
         */
        protected Map<String, List<TestCodeLogEvent>> fileNameToEvents = new LinkedHashMap<>();
        /**
         * Events whose file is updated, by name; its keys back getFileNames and hasUpdatedFile.
         */
        protected Map<String, List<TestCodeLogEvent>> fileNameToUpdatedEvents = new LinkedHashMap<>();

        /**
         * Per class, the events that the class's runs attached to.
         */
        protected Map<String, List<TestCodeLogEvent>> testClassToEvents = new LinkedHashMap<>();
        /**
         * Same as testClassToEvents, keyed by "class.method".
         */
        protected Map<String, List<TestCodeLogEvent>> testClassMethodToEvents = new LinkedHashMap<>();

        //if no event has contents, it has an unknown event
        protected TestCodeLogEvent lastEvent;

        /**
         * index is -1 for the whole-log cycle and the position in cycles otherwise.
         */
        public TestCodeCycle(int index, TestCodeMaps maps) {
            this.index = index;
            this.maps = maps;
        }

        /**
         * Turns one target into events and keeps lastEvent pointing at the first updated event of
         * the latest step that produced one. Targets that are neither revision nor runner add
         * nothing.
         */
        public void add(int eventIndex, TestHistoryFile.JsonTarget target) {
            List<TestCodeLogEvent> es = new ArrayList<>();
            if (target instanceof TestCodeRevision) {
                TestCodeRevision rev = (TestCodeRevision) target;
                es.addAll(addRevisionUpdatedFiles(eventIndex, target, rev));
            } else if (target instanceof TestCodeRunner) {
                TestCodeRunner run = (TestCodeRunner) target;
                runners.add(run);

                // addRevisionUpdatedFiles returns nothing for a revision already seen in this
                // cycle, so lastEvent then keeps its earlier value.
                if (run.getCurrentRevision() != null) {
                    TestCodeRevision rev = run.getCurrentRevision();
                    es.addAll(addRevisionUpdatedFiles(eventIndex, target, rev));
                    // The runner ran on its own revision, so it attaches to that revision's edits.
                    setLastEvent(es);
                }

                // With an event available, the runner joins its runner list. Otherwise a
                // placeholder event with File "unknown" and empty digest and contents is made for
                // this runner. It goes straight into updatedEvents, bypassing addEvent and so the
                // file-name maps.
                if (lastEvent != null) {
                    lastEvent.getRunners().add(run);
                } else {
                    lastEvent = new TestCodeLogEvent(eventIndex, target,
                            new ArrayList<>(Collections.singletonList(run)),
                            new TestCodeFile(new File("unknown"), run.getTime(), new byte[0], new byte[0], false));
                    updatedEvents.add(lastEvent);
                    es.add(lastEvent);
                }

                // Both test maps point at the event that the run attached to, so class and method
                // queries return edit events rather than runners.
                String testCls = run.getTestMethod().getClassName();
                String testMtd = run.getTestMethod().getName();

                add(testClassToEvents, testCls, lastEvent);
                add(testClassMethodToEvents, getClassAndMethod(testCls, testMtd), lastEvent);
            }

            // The updated files of this step become the event that later runners attach to.
            setLastEvent(es);
        }

        /**
         * Takes the first event in es whose file is updated, keeping the current lastEvent when
         * there is none; for several updated files it follows the revision's file order.
         */
        private void setLastEvent(List<TestCodeLogEvent> es) {
            lastEvent = es.stream()
                    .filter(e -> e.getFile().isUpdated())
                    .findFirst()
                    .orElse(lastEvent);
        }

        /**
         * Creates events only once per revision per cycle, tested with the list's contains. Each
         * event gets the step's index and target and an empty runner list that later runners fill.
         */
        private List<TestCodeLogEvent> addRevisionUpdatedFiles(int i, TestHistoryFile.JsonTarget target,
                                                               TestCodeRevision rev) {
            if (!revisions.contains(rev)) {
                revisions.add(rev);
                return rev.getFiles().stream()
                        .filter(TestCodeMaps::isUpdatedAndContents)
                        .map(f -> new TestCodeLogEvent(i, target, new ArrayList<>(3), f))
                        .map(this::addEvent)
                        .collect(Collectors.toList());
            }
            return Collections.emptyList();
        }

        /**
         * Registers an event in the name maps and, if updated, in updatedEvents after dropping an
         * earlier same-time, runnerless edit of the same File. It returns the event so it can sit
         * in a stream map.
         */
        private TestCodeLogEvent addEvent(TestCodeLogEvent e) {
            if (e.getFile() != null) {
                if (e.getFile().hasContents()) {
                    add(fileNameToEvents, e.getName(), e);
                }
                if (e.getFile().isUpdated()) {
                    add(fileNameToUpdatedEvents, e.getName(), e);
                }

                if (e.getFile().isUpdated()) {
                    removePreviousSameFileEdits(updatedEvents, e);
                    updatedEvents.add(e);
                }
            }
            return e;
        }

        /**
         * Like the outer add, but before appending it drops a trailing same-time, runnerless edit
         * of the same File; declared here, it hides the outer add by name, so every add call in
         * this class resolves to it.
         */
        public <K> void add(Map<K, List<TestCodeLogEvent>> map, K k, TestCodeLogEvent v) {
            List<TestCodeLogEvent> vs = map.computeIfAbsent(k, nk -> new ArrayList<>());
            if (!vs.contains(v)) {
                removePreviousSameFileEdits(vs, v);
                vs.add(v);
            }
        }

        /**
         * Scans back over the trailing events whose file time equals e's; the first one with the
         * same File and no runners is removed and the scan stops. Any event with another time or
         * without a file also stops it. Example: three runnerless saves of Foo at the same time
         * leave only the third, each add removing the one before; a save with runners stays.
         */
        private void removePreviousSameFileEdits(List<TestCodeLogEvent> es, TestCodeLogEvent e) {
            // among the trailing events with the same time, remove the last one
            // having an equal file and no test execution
            if (e.getFile() != null) {
                TestCodeLogEvent pre;
                ListIterator<TestCodeLogEvent> iter = es.listIterator(es.size());
                while (iter.hasPrevious()) {
                    pre = iter.previous();
                    if (pre.getFile() != null && pre.getFile().getTime().equals(e.getFile().getTime())) {
                        if (pre.getFile().getFile().equals(e.getFile().getFile()) && pre.getRunners().isEmpty()) {
                            iter.remove();
                            return;
                        }
                    } else {
                        return;
                    }
                }
            }
        }

        public List<TestCodeRevision> getRevisions() {
            return revisions;
        }

        public List<TestCodeRunner> getRunners() {
            return runners;
        }

        public int getIndex() {
            return index;
        }

        public TestCodeMaps getMaps() {
            return maps;
        }

        public Map<String, List<TestCodeLogEvent>> getFileNameToUpdatedEvents() {
            return fileNameToUpdatedEvents;
        }

        public Map<String, List<TestCodeLogEvent>> getFileNameToEvents() {
            return fileNameToEvents;
        }

        public Map<String, List<TestCodeLogEvent>> getTestClassToEvents() {
            return testClassToEvents;
        }

        public Map<String, List<TestCodeLogEvent>> getTestClassMethodToEvents() {
            return testClassMethodToEvents;
        }

        public List<TestCodeLogEvent> getUpdatedEvents() {
            return updatedEvents;
        }

        public List<String> getFileNames() {
            // Returns a copy of the keys, so callers may change the list.
            return new ArrayList<>(fileNameToUpdatedEvents.keySet());
        }

        public List<String> getTestClasses() {
            // Copy of the keys in first-seen order.
            return new ArrayList<>(testClassToEvents.keySet());
        }

        public boolean hasUpdatedFile(String fileName) {
            return fileNameToUpdatedEvents.containsKey(fileName);
        }
        public boolean hasTestClass(String cls) {
            return testClassToEvents.containsKey(cls);
        }

        public boolean hasTestClassMethod(String name) {
            return testClassMethodToEvents.containsKey(name);
        }

        /**
         * Filters updatedEvents rather than the name map, giving log order and reflecting
         * same-time removals.
         */
        public List<TestCodeLogEvent> getEventsForFileName(String fileName) {
            return updatedEvents.stream()
                    .filter(e -> e.getFile() != null && e.getName().equals(fileName))
                    .collect(Collectors.toList());
        }

        public List<TestCodeLogEvent> getContentsEventsForFileName(String fileName) {
            // Returns the stored list itself, or an immutable empty list for an unknown name.
            return fileNameToEvents.getOrDefault(fileName, Collections.emptyList());
        }

        public List<TestCodeLogEvent> getEventsForTestClass(String cls) {
            // When the class ran in this cycle, returns its events together with every updated
            // file event of the cycle; otherwise an empty list.
            return combineUpdatedEvents(testClassToEvents.getOrDefault(cls, Collections.emptyList()));
        }

        public List<TestCodeLogEvent> getEventsForTestClassMethod(String name) {
            return combineUpdatedEvents(testClassMethodToEvents.getOrDefault(name, Collections.emptyList()));
        }

        /**
         * Merges, removes repeats and orders by event index; the sort is stable, so events of one
         * revision keep their concatenated order.
         */
        private List<TestCodeLogEvent> combineUpdatedEvents(List<TestCodeLogEvent> es) {
            if (es.isEmpty()) {
                return Collections.emptyList();
            } else {
                return Stream.concat(es.stream(), fileNameToUpdatedEvents.values().stream().flatMap(Collection::stream))
                        .distinct()
                        .sorted(Comparator.comparingInt(TestCodeLogEvent::getEventIndex))
                        .collect(Collectors.toList());
            }
        }
    }

    /**
     * Map key that compares digests by content, since arrays use identity for equals and hashCode;
     * the array is stored as given, so changing it after use as a key would lose the entry.
     */
    public static class DigestBytes {
        protected byte[] data;
        public DigestBytes(byte[] data) {
            this.data = data;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            DigestBytes that = (DigestBytes) o;
            return Arrays.equals(data, that.data);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(data);
        }
    }

    /**
     * Groups events into test sessions. An event without runners is a group of its own.
     * Consecutive events with runners share a group while isSameFiles holds and the gap from the
     * previous event's last runner to this one's first runner is under 30 seconds. Example: a gap
     * from 10:00:05 to 10:00:20 (15 s) joins; one to 10:00:40 (35 s) starts a new group.
     */
    public List<List<TestCodeLogEvent>> splitEvents(List<TestCodeLogEvent> events) {
        List<List<TestCodeLogEvent>> result = new ArrayList<>();
        ArrayList<TestCodeLogEvent> stack = new ArrayList<>();
        Duration stackedTime = Duration.ofSeconds(30);

        TestCodeLogEvent last = null;
        for (TestCodeLogEvent e : events) {
            if (e.getRunners().isEmpty()) {
                stack = splitEventsNextStack(result, stack);

                //use a single list for plain editors
                result.add(Collections.singletonList(e));
                // Resetting last forces the next runner event into a new group, so runner groups
                // never span a plain edit.
                last = null;
            } else {
                if (last != null) {
                    if (isSameFiles(last.getFile(), e.getFile()) &&
                        Duration.between(last.getRunnerLastTime(), e.getRunnerFirstTime()).compareTo(stackedTime) < 0) {
                        stack.add(e);
                    } else {
                        stack = splitEventsNextStack(result, stack);
                        stack.add(e);
                    }
                } else {
                    stack = splitEventsNextStack(result, stack);
                    stack.add(e);
                }
                last = e;
            }
        }
        // Flushes the last open group.
        splitEventsNextStack(result, stack);
        return result;
    }

    /**
     * Adds a non-empty stack, trimmed, to result and returns a fresh list; an empty stack comes
     * back unchanged, so repeated flushes add no empty groups.
     */
    private ArrayList<TestCodeLogEvent> splitEventsNextStack(List<List<TestCodeLogEvent>> result, ArrayList<TestCodeLogEvent> stack) {
        if (!stack.isEmpty()) {
            stack.trimToSize();
            result.add(stack);
            stack = new ArrayList<>();
        }
        return stack;
    }

    private boolean isSameFiles(TestCodeFile file1, TestCodeFile file2) {
        // False when either file is null; otherwise the same File and isDifferentFrom reporting no
        // difference.
        return file1 != null && file2 != null &&
                file1.getFile().equals(file2.getFile()) &&
                !file1.isDifferentFrom(file2);
    }

    /* The source files are raw byte streams, so the length of the lines may be different from the length of characters.
     e.g. length("あ") == 1 or 3.
     The changes are computed by lines instead of characters. */
    public TestCodeChanges getChanges(List<String> prev, List<String> curr, List<String> next,
                                      OffsetDateTime prevT, OffsetDateTime baseT, OffsetDateTime nextT,
                                      boolean currentHasContents) {
        // Indices are zero-based diff positions: inserted and changed lines index curr and deleted
        // lines index prev. Will-be-changed and will-be-deleted lines index curr as the source of
        // the diff to next, and insertions in next are not recorded. An empty prev or next skips
        // that diff, so a first version reports no inserted lines. Example: prev [a, b] and curr
        // [a, b, c] give one INSERT at target position 2, so insertedLines is [2].
        int lines = curr.size();
        Set<Integer> newLines = new HashSet<>();
        Set<Integer> changedLines = new HashSet<>();
        Set<Integer> deletedLines = new HashSet<>();
        Set<Integer> willBeDeletedLines = new HashSet<>();
        Set<Integer> willBeChangedLines = new HashSet<>();

        if (!prev.isEmpty()) {
            Patch<String> prevToCurr = DiffUtils.diff(prev, curr);
            for (AbstractDelta<String> d : prevToCurr.getDeltas()) {
                switch (d.getType()) {
                    case DELETE: {
                        deletedLines.addAll(linesNumbers(d.getSource()));
                    } break;
                    case INSERT: {
                        //target lines
                        newLines.addAll(linesNumbers(d.getTarget()));
                    } break;
                    case CHANGE: {
                        changedLines.addAll(linesNumbers(d.getTarget()));
                    } break;
                }
            }
        }
        if (!next.isEmpty()) {
            Patch<String> currToNext = DiffUtils.diff(curr, next);
            for (AbstractDelta<String> d : currToNext.getDeltas()) {
                switch (d.getType()) {
                    case DELETE: {
                        willBeDeletedLines.addAll(linesNumbers(d.getSource()));
                    } break;
                    case CHANGE: {
                        willBeChangedLines.addAll(linesNumbers(d.getSource()));
                    } break;
                }
            }
        }

        // Gaps from the previous contents to this one and from this one to the next, null when
        // that side is absent.
        Duration prevTime = prevT == null ? null : Duration.between(prevT, baseT);
        Duration nextTime  = nextT == null ? null : Duration.between(baseT, nextT);

        return new TestCodeChanges(currentHasContents,
                changedLines.stream().sorted().collect(Collectors.toList()),
                newLines.stream().sorted().collect(Collectors.toList()),
                deletedLines.stream().sorted().collect(Collectors.toList()),
                willBeChangedLines.stream().sorted().collect(Collectors.toList()),
                willBeDeletedLines.stream().sorted().collect(Collectors.toList()),
                lines,
                prevTime, nextTime);
    }

    public TestCodeChanges getChanges(TestCodeLogEvent event) {
        // Expects an event with a file. Previous and next are the nearest differing contents of
        // the same File in the whole log, and a missing side yields no lines and a null time.
        List<String> curr = getLines(event);
        TestCodeLogEvent prevEvent = getPreviousContentsEvent(event);
        TestCodeLogEvent nextEvent = getNextContentsEvent(event);
        List<String> prev = getLines(prevEvent);
        List<String> next = getLines(nextEvent);

        OffsetDateTime baseTime = event.getFile().getTime();
        OffsetDateTime prevTime = prevEvent == null ? null : prevEvent.getFile().getTime();
        OffsetDateTime nextTime = nextEvent == null ? null : nextEvent.getFile().getTime();

        return getChanges(prev, curr, next, prevTime, baseTime, nextTime, event.getFile().hasContents());
    }

    /* See the comments in getChanges(List,List,List,OffsetDateTime,OffsetDateTime,OffsetDateTime,boolean) */
    //trailing empty lines are dropped by split
    public List<String> getLines(TestCodeLogEvent e) {
        if (e == null) {
            return Collections.emptyList();
        }
        byte[] data = e.getFile().getContents();
        // Lines keep any \r, unlike the range-based getLines, so "a\r\nb" gives ["a\r", "b"];
        // empty data still gives one empty line, since splitting "" returns [""].
        if (data != null) {
            return Arrays.asList(new String(data, StandardCharsets.UTF_8).split("\\n"));
        }
        return Collections.emptyList();
    }

    public String getLines(TestCodeLogEvent e, List<int[]> lineRanges) {
        // A null event or one without a file counts as null data, returning "" and adding no
        // ranges.
        return getLines(e != null && e.getFile() != null ? e.getFile().getContents() : null, lineRanges);
    }

    /**
     * Decodes the data as UTF-8, strips every \r and records {start, length} per line in chars of
     * the returned string, with the \n counted. For example, "ab\r\ncd\n" returns "ab\ncd\n" with
     * ranges {0,3} and {3,3}. A last line without \n gets a range of its own length. Null data
     * returns "" and adds nothing.
     */
    public String getLines(byte[] data, List<int[]> lineRanges) {
        if (data != null) {
            CharBuffer str = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(data));
            // A capacity of the decoded length is enough, because characters are only dropped,
            // never added.
            CharBuffer out = CharBuffer.allocate(str.length());
            char c;
            int lineStart = 0;
            while (str.hasRemaining()) {
                c = str.get();
                if (c == '\n') {
                    out.put(c);

                    lineRanges.add(new int[] { lineStart, out.position() - lineStart });
                    lineStart = out.position();
                } else if (c != '\r') {
                    out.put(c);
                }
            }
            // A last line without a line end still has its range.
            if (out.position() > lineStart) {
                lineRanges.add(new int[] { lineStart, out.position() - lineStart });
            }

            // flip sets the limit to the written length, so toString returns just the kept
            // characters.
            out.flip();
            return out.toString();
        }
        return "";
    }

    public List<Integer> linesNumbers(Chunk<String> chunk) {
        // Yields size consecutive positions from the chunk's start; e.g. position 4 with 2 lines
        // gives [4, 5].
        int from = chunk.getPosition();
        int to = from + chunk.size();
        return IntStream.range(from, to).boxed().collect(Collectors.toList());
    }

    /**
     * Result of getChanges: sorted zero-based line lists as described there, plus the current line
     * count and the time gaps.
     */
    public static class TestCodeChanges {
        /**
         * Whether the current file had contents.
         */
        public boolean currentData;
        public List<Integer> changedLines;
        public List<Integer> insertedLines;
        /**
         * Indices into the previous version, not the current one.
         */
        public List<Integer> deletedLines;
        public List<Integer> willBeChangedLines;
        public List<Integer> willBeDeletedLines;
        public int lines; //current length of lines
        /**
         * Time from the previous differing contents to the current one; null if there was none.
         */
        public Duration previousTime;
        /**
         * Time from the current contents to the next differing one; null if there was none.
         */
        public Duration nextTime;

        public TestCodeChanges(boolean currentData,
                               List<Integer> changedLines, List<Integer> insertedLines,
                               List<Integer> deletedLines,
                               List<Integer> willBeChangedLines,
                               List<Integer> willBeDeletedLines,
                               int lines,
                               Duration previousTime, Duration nextTime) {
            this.currentData = currentData;
            this.changedLines = changedLines;
            this.insertedLines = insertedLines;
            this.deletedLines = deletedLines;
            this.willBeChangedLines = willBeChangedLines;
            this.willBeDeletedLines = willBeDeletedLines;
            this.lines = lines;
            this.previousTime = previousTime;
            this.nextTime = nextTime;
        }
    }
}
