package csl.infolab;

import csl.dataproc.tgls.util.JsonReader;
import csl.dataproc.tgls.util.JsonWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.FormatStyle;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class TestHistoryFile {
    /** history file */
    protected File file;

    /** json key "class" to indicate the instance class */
    public static final String JSON_KEY_CLASS = "class";

    /** max buffer size for writing */
    public static final int MAX_BUFFER_SIZE = 10_000_000;

    /* revision cache */
    public static boolean useRevisionCache = true;
    /**
     * use FileLock or not
     */
    public static boolean useFileLock = true;

    /** retry limit of FileLock */
    public static int fileLockRetryLimit = 10;

    public TestHistoryFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    /** save the json data.
     *  If obj is a TestCodeRevision, the cache file {@link #getCacheFile()} is also overwritten with it
     *
     * @param obj the json data
     * @return the saving time
     * @see #saves(List)
     */
    public Instant save(JsonTarget obj) {
        String src = new JsonWriter().write(obj.toJson()).toSource();
        byte[] data = toData(src);
        return append(data, obj instanceof TestCodeRevision); //save to the cache file only for TestCodeRevision
    }

    /**
     * @param obj the json data
     * @return obj as byte sequence
     * @see #saves(List)
     */
    public byte[] toData(JsonTarget obj) {
        String src = new JsonWriter().write(obj.toJson()).toSource();
        return toData(src);
    }


    /** multiple lines into the history file.
     *
     * The list elements are byte sequences returned by {@link #toData(JsonTarget)}.
     * To reduce the multiple frequent writings into one writing, WriteBuffer is used.
     * The buffer temporarily stores byte sequences, and if it is full, it flushes its content to the file.
     *
     * @param list byte sequence list
     * @return the saving time
     * @see #save(JsonTarget)
     */
    public Instant saves(List<byte[]> list) {
        // An empty list gives len 0 and a zero-capacity buffer; no record is written and only the
        // final flush check runs.
        long len = list.stream().mapToLong(d -> d.length + 1).sum(); //1 means \n
        // The buffer is sized to the whole batch plus one newline per record, capped at
        // MAX_BUFFER_SIZE; e.g. two 4-byte records need 10 bytes, so a small batch is written in
        // one call.
        ByteBuffer writeBuffer = ByteBuffer.allocate((int) Math.min(len, MAX_BUFFER_SIZE));
        // Buffer views are used for flip, clear and limit so the calls resolve to Buffer's
        // methods, not ByteBuffer's covariant overrides.
        Buffer writeBuf = writeBuffer;
        try {
            return openWithLock(file, out -> {
                for (byte[] data : list) {
                    ByteBuffer dataBuffer = ByteBuffer.wrap(data);
                    Buffer dataBuf = dataBuffer;
                    int dataLen = data.length;
                    while (dataBuffer.hasRemaining()) {
                        //write immediately when the buffer is full
                        dataBuf.limit((int)Math.min((long) dataBuffer.position() + writeBuffer.remaining(), dataLen));
                        writeBuffer.put(dataBuffer);
                        // Restore the full limit so the rest of the record stays readable on the
                        // next pass of the loop.
                        dataBuf.limit(dataLen);
                        if (!writeBuffer.hasRemaining()) {
                            writeBuf.flip(); //no remaining
                            out.write(writeBuffer);
                            writeBuf.clear();
                        }
                        // The newline is written only after the last byte of a record has gone in,
                        // and the full-buffer check before it guarantees room for that one byte.
                        if (!dataBuffer.hasRemaining()) {
                            writeBuffer.put((byte) '\n');
                        }
                        if (!writeBuffer.hasRemaining()) {
                            writeBuf.flip(); //no remaining
                            out.write(writeBuffer);
                            writeBuf.clear();
                        }
                    }
                }
                // Flush whatever is left after the last record; if nothing remains, the write call
                // is skipped.
                writeBuf.flip();
                if (writeBuffer.hasRemaining()) {
                    out.write(writeBuffer);
                }
            }, StandardOpenOption.APPEND, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.SYNC);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Each record is gzip-compressed UTF-8 and then Base64-encoded, so the stored line never
     * contains a raw newline and one line always holds one record.
     */
    protected byte[] toData(String src) {
        byte[] rawData = src.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream baos = new ByteArrayOutputStream(rawData.length);
        // Closing the gzip stream writes its trailer; the bytes are read only after the try block
        // for that reason.
        try (GZIPOutputStream out = new GZIPOutputStream(baos)) {
            out.write(rawData);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        return Base64.getEncoder().encode(baos.toByteArray());
    }


    public static AtomicLong writeBytes = new AtomicLong(0L);

    protected Instant append(byte[] data) {
        return append(data, false);
    }

    /**
     * write to the file and possibly the cache file
     * @param data save data
     * @param writeToCache write to the cache file
     * @return write time
     */
    protected Instant append(byte[] data, boolean writeToCache) {
        try {
            // One extra byte holds the newline that ends the record in the history file.
            ByteBuffer buffer = ByteBuffer.allocate(data.length + 1);
            buffer.put(data);
            buffer.put((byte) '\n');
            // Rewind so the channel writes from the start; the same buffer is rewound again below
            // for the cache write.
            buffer.rewind();
            Instant timeInLock = openWithLock(file, out -> out.write(buffer), StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.WRITE, StandardOpenOption.SYNC);

            // Both counters count the newline byte as well as the data.
            writeBytes.addAndGet(data.length + 1);

            // The cache file is truncated and holds only the newest revision, so loadLastRevision
            // can read one line instead of the whole history.
            if (useRevisionCache && writeToCache) {
                buffer.rewind();
                File cache = getCacheFile();
                timeInLock = openWithLock(cache, out -> out.write(buffer),
                        StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.SYNC);
                writeBytes.addAndGet(data.length + 1);
            }
            return timeInLock;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * open the file and make a filelock according to {@link #useFileLock}
     * @param file the open file
     * @param op file operations while locking
     * @param options file open options
     * @return time after the operation, taken before releasing the filelock
     */
    public static Instant openWithLock(File file, FileChannelOp op, OpenOption... options) {
        FileLock lock = null;
        try {
            try (FileChannel ch = FileChannel.open(file.toPath(), options)) {
                if (useFileLock) {
                    // tryLock returns null while another program holds the lock; this retries
                    // every 300 ms up to fileLockRetryLimit times, about 3 seconds with the
                    // default of 10.
                    lock = ch.tryLock();
                    for (int i = 0, retry = fileLockRetryLimit; lock == null && i < retry; ++i) {
                        Thread.sleep(300);
                        lock = ch.tryLock();
                    }
                    // On lock failure the operation still runs without a lock; only a message is
                    // printed.
                    if (lock == null) {
                        System.err.println("cannot locked file: " + file);
                    }
                }
                try {
                    op.accept(ch);
                } catch (Throwable e) {
                    // A failed write is released and then reported to the caller.
                    if (lock != null) {
                        lock.release();
                    }
                    throw e;
                }
                // The time is taken while the lock is still held, so it comes before any writer
                // that locks next.
                Instant timeInLock = Instant.now();
                if (lock != null) {
                    lock.release();
                }
                return timeInLock;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /** get the cachefile of {@link #file}
     *  the cache file name is history-cache, located in the parent directory of {@link #file}.
     * @return the cache file
     */
    public File getCacheFile() {
        // With a null file the cache name resolves against the current directory.
        return new File(file == null ? null : file.getParentFile(), "history-cache");
    }

    public static AtomicLong readBytes = new AtomicLong(0L);

    /**
     * Revisions go through the cache file; every other type scans the whole history file.
     */
    public <ResultType extends JsonTarget> ResultType loadLast(Class<ResultType> requiredType) {
        if (requiredType.equals(TestCodeRevision.class)) {
            return (ResultType) loadLastRevision();
        } else {
            return loadLastSpecifiedType(requiredType);
        }
    }

    /** read the last data of the history file
     * @param requiredType required subclass of JsonTarget
     * @return the last JsonTarget of the specified class */
    public <ResultType extends JsonTarget> ResultType loadLastSpecifiedType(Class<ResultType> requiredType) {
        return loadLastSpecifiedTypeFromFile(requiredType, file);
    }

    /** read the last data of the history file
     * @param requiredType required subclass of JsonTarget
     * @param file target file
     * @return the last JsonTarget of the specified class */
    public <ResultType extends JsonTarget> ResultType loadLastSpecifiedTypeFromFile(Class<ResultType> requiredType, File file) {
        try {
            if (!file.exists()) {
                return null;
            }

            byte[] bs = readAllBytes(file);

            readBytes.addAndGet(bs.length);

            // Lines are trimmed so a trailing carriage return or space does not break the Base64
            // decoding.
            List<String> lines = Arrays.stream(StandardCharsets.UTF_8.decode(ByteBuffer.wrap(bs)).toString().split(Pattern.quote("\n")))
                    .map(String::trim)
                .collect(Collectors.toList());
            //check from last (json file)
            for (int i = lines.size() - 1; i >= 0; --i) {
                String line = lines.get(i);
                try {
                    String src = fromDataToString(line.getBytes(StandardCharsets.UTF_8));
                    ResultType ret = loadLine(requiredType, src); //json parse, if a class differs returns null
                    if (ret != null) {
                        return ret;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return null;
        } catch (NoSuchFileException nsf) {
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * A read that fails with IOException is retried every 100 ms up to fileLockRetryLimit times;
     * an interrupt stops the retries and the last error is thrown.
     */
    public byte[] readAllBytes(File file) throws IOException {
        IOException ex = null;
        for (int i = 0; i < fileLockRetryLimit; i++) {
            try {
                return Files.readAllBytes(file.toPath());
            } catch (IOException ioe) {
                ex = ioe;
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ie) {
                    break;
                }
            }
        }
        // With a limit of zero or less no read is tried and ex stays null.
        if (ex == null) {
            throw new IOException("over fileLockRetryLimit: " + fileLockRetryLimit);
        } else {
            throw new IOException("over fileLockRetryLimit: " + fileLockRetryLimit, ex);
        }
    }

    /** read the last revision data from the cache file.
     *  When the value of {@link #useRevisionCache} is false, the method is equivalent to {@link #loadLastSpecifiedType(Class)}. with TestCodeRevision
     * @return the last revision
     */
    public TestCodeRevision loadLastRevision() {
        if (useRevisionCache) {
            File cacheFile = getCacheFile();
            // If the cache is missing, empty or undecodable, the full history file is scanned
            // instead.
            if (cacheFile.exists()) {
                TestCodeRevision rev = loadLastSpecifiedTypeFromFile(TestCodeRevision.class, cacheFile);
                if (rev != null) {
                    return rev;
                }
            }
        }
        return loadLastSpecifiedType(TestCodeRevision.class);
    }

    protected String fromDataToString(byte[] data) {
        byte[] compData = Base64.getDecoder().decode(data);
        // An empty line decodes to an empty array, which yields an empty string rather than a gzip
        // header error.
        if (compData.length == 0) {
            return "";
        }
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(compData))) {
            // The first guess is ten times the compressed size; the array doubles whenever fewer
            // than 100 free bytes remain, so read always has room to make progress.
            byte[] rawData = new byte[compData.length * 10];
            int off = 0, len;
            while ((len = in.read(rawData, off, rawData.length - off)) != -1) {
                off += len;
                if (off >= rawData.length - 100) {
                    rawData = Arrays.copyOf(rawData, rawData.length * 2);
                }
            }
            // Only the bytes actually read are kept.
            return new String(Arrays.copyOf(rawData, off), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /** Deserialize JsonTarget object from a line in the history file
     * @param requiredType target class (subclass of JsonTarget)
     * @param line history file 1 line of JSON data
     * @param <ResultType> required class to be loaded
     * @return instance of the loaded class
     */
    protected <ResultType extends JsonTarget> ResultType loadLine(Class<ResultType> requiredType, String line) {
        try  {
            if (line == null || line.isEmpty()) {
                return null;
            }
            Map<String, Object> map = new JsonReader(line).parseObject(); //read json line
            String clsName = (String) map.get(JSON_KEY_CLASS); //check class name
            // The record names its own class; a missing class key or unknown class throws, and the
            // error is wrapped.
            Class<?> dataClass = Class.forName(clsName); //actual load
            // A record of another type gives null so a caller searching for one type moves on to
            // earlier lines.
            if (! requiredType.isAssignableFrom(dataClass)) {
                return null;
            }
            // The record's class must have a public no-argument constructor.
            ResultType ret = requiredType.cast(dataClass.getConstructor().newInstance()); //actual instance of subclass
            ret.setJson(map); //restore info
            ret.setHistoryFile(this);
            return ret;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     *
     * @return loaded data of all lines from the history file. If errors occur, the element contains {@link TestErrorData}.
     */
    public List<JsonTarget> loadLines() {
        List<JsonTarget> lines = new ArrayList<>();
        try {
            Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)
                .stream()
                .map(this::loadLineEncoded)
                .forEach(lines::add);
            return lines;
        } catch (NoSuchFileException n) {
            System.err.println("no such file: " + file);
            return Collections.emptyList();
        } catch (Exception ex) {
            ex.printStackTrace();
            return Collections.emptyList();
        }
    }

    /**
     * Any decoding or parsing failure is kept as a TestErrorData holding the raw line, so
     * loadLines returns one element per line.
     */
    public JsonTarget loadLineEncoded(String line) {
        try {
            return loadLine(fromDataToString(line.trim().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception ex) {
            return new TestErrorData(line, this);
        }
    }

    protected JsonTarget loadLine(String line) {
        try {
            JsonTarget t = loadLine(JsonTarget.class, line);
            if (t != null) {
                return t;
            } else {
                return new TestErrorData(line, this);
            }
        } catch (Exception ex) {
            return new TestErrorData(line, this);
        }
    }

    /** pattern for OffsetDateTime.format of toTimeString */
    public static DateTimeFormatter formatter = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSSSSxx");
    public static DateTimeFormatter oldFormatter = new DateTimeFormatterBuilder()
            .appendPattern("uuuu-MM-dd'T'HH:mm:ss")
            .appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true)
            .toFormatter();
    public static  DateTimeFormatter displayFormatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM);

    public static String toTimeString(OffsetDateTime time) {
        return time.format(formatter);
    }

    /** inverse of {@link #toTimeString(OffsetDateTime)} */
    public static OffsetDateTime toStringTime(String time) {
        try {
            // Older records have no offset and at most nine fraction digits; they are read with
            // oldFormatter and given the current local offset.
            return OffsetDateTime.parse(time, formatter);
        } catch (Exception ex) {
            return OffsetDateTime.of(LocalDateTime.parse(time, oldFormatter), OffsetDateTime.now().getOffset());
        }
    }

    /**
     * @return {@link #displayFormatter}
     */
    public static DateTimeFormatter getDisplayTimeFormatter() {
        return displayFormatter;
    }

    public static String toTimeStringForDisplay(OffsetDateTime time) {
        return time.format(displayFormatter);
    }


    public static void main(String[] args) {
        List<File> files = new ArrayList<>();
        if (args.length == 0) {
            files.add(new File("history-file"));
        } else {
            Arrays.stream(args)
                    .map(File::new)
                    .forEach(files::add);
        }

        files.forEach(f -> {
            new TestHistoryFile(f)
                .loadLines()
                .forEach(i ->
                        System.out.println(i.toJson()));
        });
    }


    /** interface to open/getChannel/lock */
    public interface FileChannelOp {
        void accept(FileChannel channel) throws Exception;
    }

    /** from an absolute path to an absolute file in the current location's file system */
    public static File toFileFromPath(String path) {
        return new File(path.replace('/', File.separatorChar));
    }

    /** from an absolute file to an absolute path */
    public static String toPathFromFile(File file) {
        return file.getPath().replace(File.separatorChar, '/');
    }

    /**
     * @return class to number to TestCodeRunner list
     */
    public Map<String,Map<Integer,List<TestCodeRunner>>> getClassToNumberToTests() {
        return getClassToNumberToTestsFromLines(loadLines());
    }

    /**
     * @param lines lines loaded from history file
     * @return class to number to test execution result list
     */
    public static Map<String,Map<Integer,List<TestCodeRunner>>> getClassToNumberToTestsFromLines(List<JsonTarget> lines) {
        Map<String,Map<Integer,List<TestCodeRunner>>> testMap = new LinkedHashMap<>();
        lines.stream()
                .filter(TestCodeRunner.class::isInstance)
                .map(TestCodeRunner.class::cast)
                .forEach(e -> {
                    if (e.getTestMethod() != null) {
                        testMap
                                .computeIfAbsent(e.getTestMethod().getClassName(), k -> new LinkedHashMap<>())
                                .computeIfAbsent(e.getTestMethod().getNumber(), k -> new ArrayList<>())
                                .add(e);
                    }
                });
        return testMap;
    }

    public List<Row> getClassMethodRows() {
        return getClassMethodRowsFromClassToNumberToTests(getClassToNumberToTests());
    }

    /**
     * @param lines lines loaded from test history file
     * @return row list of test classes and tests
     */
    public static List<Row> getClassMethodRowsFromLines(List<JsonTarget> lines) {
        return getClassMethodRowsFromClassToNumberToTests(getClassToNumberToTestsFromLines(lines));
    }

    public static List<Row> getClassMethodRowsFromClassToNumberToTests(Map<String, Map<Integer, List<TestCodeRunner>>> cToNtoTs) {
        List<Row> rows = new ArrayList<>();
        cToNtoTs.entrySet().stream()
            .sorted(Map.Entry.comparingByKey())
            .forEachOrdered(e ->
                IntStream.range(1, getMax(e))
                    .mapToObj(i -> getRow(e, i))
                    .forEachOrdered(rows::add));
        return rows;
    }

    public static Row getRow(Map.Entry<String, Map<Integer, List<TestCodeRunner>>> e, int i) {
        List<TestCodeRunner> ms = e.getValue().get(i);
        if (ms != null && !ms.isEmpty()) {
            // Runs are sorted by time; the row reports the first successful run, or the latest run
            // when none succeeded.
            List<TestCodeRunner> sorted = ms.stream().sorted(Comparator.comparing(TestCodeRunner::getTime)).collect(Collectors.toList());
            TestCodeRunner firstAchievedOrLast = sorted.stream()
                .filter(TestCodeRunner::isSuccess)
                .findFirst()
                .orElse(sorted.get(sorted.size() - 1));
            return new Row(e.getKey(), i,
                    new IndexedString(i,
                            ms.stream()
                                    .map(TestCodeRunner::getTestMethod)
                                    .map(TestCodeRunner.TestMethod::getName)
                                    .distinct().sorted()
                                    .reduce("", (p, v) -> p.equals("") ? v : p + "," + v)),
                    firstAchievedOrLast.isSuccess(), firstAchievedOrLast.getTime());
        } else {
            //no test recorded for the number
            return new Row(e.getKey(), i,
                    new IndexedString(0, "---"),
                    false, null);
        }
    }

    private static int getMax(Map.Entry<String, Map<Integer, List<TestCodeRunner>>> e) {
        return e.getValue().values().stream()
                .flatMap(Collection::stream)
                .map(TestCodeRunner::getTestMethod)
                .mapToInt(TestCodeRunner.TestMethod::getNumber)
                .distinct()
                .max().orElse(-1) + 1;
    }

    public static class Row {
        public String testClass;
        public int testNumber;
        public IndexedString testMethod;
        public boolean success;
        public OffsetDateTime time;

        public Row(String testClass, int num,
                   IndexedString testMethod, boolean success, OffsetDateTime time) {
            this.testClass = testClass;
            this.testNumber = num;
            this.testMethod = testMethod;
            this.success = success;
            this.time = time;
        }

        /**
         * A missing time sorts first as OffsetDateTime.MIN instead of null.
         */
        public OffsetDateTime getTime() {
            if (time == null) {
                return OffsetDateTime.MIN;
            } else {
                return time;
            }
        }

        public Object[] toData(int i) {
            return new Object[] { i, testClass, testNumber, testMethod, success, time };
        }

        @Override
        public String toString() {
            return "Row{" +
                    "testClass='" + testClass + '\'' +
                    ", testNumber=" + testNumber +
                    ", testMethod=" + testMethod +
                    ", success=" + success +
                    ", time=" + time +
                    '}';
        }
    }

    public static class IndexedString {
        public int index;
        public String string;

        public IndexedString(int index, String string) {
            this.index = index;
            this.string = string;
        }

        @Override
        public String toString() {
            return "(" + index + "," + string + ")";
        }
    }

    public interface JsonTarget {
        /** @return convert from internal data structures to json map */
        Map<String,Object> toJson();

        /** @param json convert from json map to internal data structures */
        void setJson(Map<String, Object> json);

        /**
         * Set history file information
         * @param historyFile history file including the instance
         */
        void setHistoryFile(TestHistoryFile historyFile);

        /**
         * Get history file information
         * @return history file including the instance
         */
        TestHistoryFile getHistoryFile();
    }

    public interface TimedJsonTarget extends JsonTarget {
        /** @return the instance timestamp. The data type is OffsetDateTime */
        OffsetDateTime getTime();
    }
}
