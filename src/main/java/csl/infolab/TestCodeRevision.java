/*
 * Captures a source tree at one time as a list of .java, .c and .py files found by a recursive
 * walk that skips dot-named entries, plus a sequence number. The constructor hashes every file,
 * while createWithTime records only modification times. One of two comparisons against the
 * previous revision then marks changed files and sets num: setFilesToBeUpdated matches files by
 * identity and compares time and digest, and setFilesToBeUpdatedByCheckingTime matches by path
 * relative to dir and compares time only. toJson and setJson convert the revision to and from the
 * map form kept in the history file.
 */
package csl.infolab;

import java.io.File;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

/** a directory tree includes java/c/py source files */
public class TestCodeRevision implements TestHistoryFile.TimedJsonTarget {
    /**
     * 0 for a revision compared with no older one; otherwise one more than the older revision's
     * number.
     */
    protected int num;
    protected File dir;
    protected List<TestCodeFile> files;
    protected OffsetDateTime time;
    protected TestHistoryFile historyFile;

    /**
     * Leaves every field null; setJson and createWithTime fill them in.
     */
    public TestCodeRevision() {}

    public TestCodeRevision(File dir, OffsetDateTime time) {
        this.dir = dir;
        this.time = time;
        this.files = new ArrayList<>();
        // Each found file is timed and hashed immediately, with the revision time as the fallback
        // time.
        traverse(dir, f -> new TestCodeFile(f, time));
    }

    public void traverse(File file, Function<File, TestCodeFile> creator) {
        // Skips hidden entries such as ".git", and also "..", but not "." itself, so a walk can
        // start from the current directory.
        if (!file.getName().equals(".") && file.getName().startsWith(".")) {
            return;
        }
        if (isTestCodeFile(file)) {
            String path = file.getPath();
            // Strips a leading "./" or ".\", so "./x/A.java" found from "." is stored as
            // "x/A.java", the same as a walk started from "x"'s parent by name.
            if (path.startsWith("./")) {
                file = new File(path.substring("./".length()));
            } else if (path.startsWith(".\\")) {
                file = new File(path.substring(".\\".length()));
            }
            TestCodeFile f = creator.apply(file);
            // A creator that returns null leaves that file out.
            if (f != null) {
                this.files.add(f);
            }
        } else if (file.isDirectory()) {
            // The files come in whatever order the file system lists them, so the files list has
            // no sorted order.
            for (File sub : file.listFiles()) {
                traverse(sub, creator);
            }
        }
    }

    /** used for create a temporary file status without reading the contents */
    public static TestCodeRevision createWithTime(File dir, OffsetDateTime time) {
        TestCodeRevision r = new TestCodeRevision();
        r.dir = dir;
        r.time = time;
        r.files = new ArrayList<>();
        r.traverse(dir, f -> TestCodeFile.createWithTime(f, time));
        return r;
    }

    protected boolean isTestCodeFile(File file) {
        // The isFile check keeps a directory named like "lib.py" from being taken as a source
        // file.
        return file.isFile() && (file.getName().endsWith(".java")
                || file.getName().endsWith(".c") || file.getName().endsWith(".py"));
    }

    public File getDir() {
        return dir;
    }

    @Override
    public OffsetDateTime getTime() {
        return time;
    }

    public List<TestCodeFile> getFiles() {
        return files;
    }

    public int getNum() {
        return num;
    }

    public Optional<TestCodeFile> getFile(File path) {
        return files.stream().filter(f -> isSameFile(f.getFile(), path)).findAny();
    }

    public static boolean isSameFile(File f1, File f2) {
        try {
            // Equal path strings match at once; otherwise both paths must resolve to the same file
            // on disk, and any error, such as a file that no longer exists, counts as no match.
            return f1.equals(f2) || Files.isSameFile(f1.toPath(), f2.toPath());
        } catch (Exception ex) {
            return false;
        }
    }

    /** compares time and digest with the older revision */
    public void setFilesToBeUpdated(TestCodeRevision older) {
        if (older == null) {
            setAllFilesToBeUpdated();
        } else {
            this.num = older.num + 1;
            files.stream()
                    .filter(f -> older.getFile(f.getFile())
                            .map(f::isDifferentFrom)
                            .orElse(true)) //a file missing in the older revision is new
                    .forEach(f -> f.setUpdated(true));
        }
    }

    public void setAllFilesToBeUpdated() {
        files.forEach(f -> f.setUpdated(true));
    }

    public Optional<TestCodeFile> getFileWithoutAccess(String subPath) {
        // Matches on relative path strings only, without touching the disk, so it still works when
        // the recorded files are gone.
        return files.stream().filter(f -> getSubPath(f).equals(subPath)).findAny();
    }

    public String getSubPath(TestCodeFile fileInRevision) {
        String dirPath = dir.getPath();
        String filePath = fileInRevision.getFile().getPath();
        // For dir "src" and file "src/a/B.java" this yields "a/B.java"; a path outside dir is
        // returned whole.
        if (filePath.startsWith(dirPath + "/") ||
                filePath.startsWith(dirPath + "\\")) {
            return filePath.substring(dirPath.length() + 1);
        } else {
            return filePath;
        }
    }

    /** assumes that unchanged files have the same datetime */
    public void setFilesToBeUpdatedByCheckingTime(TestCodeRevision older) {
        if (older == null) {
            setAllFilesToBeUpdated();
        } else {
            this.num = older.num + 1;
            // A file found in the older revision is updated only if its time differs, and when
            // times match it borrows the older digest; a file not found there goes through
            // isUpdatedByNonExiting.
            files.stream().filter(f -> older.getFileWithoutAccess(getSubPath(f))
                            .map(f::isDifferentTimeFromAndSetDigest)
                            .orElse(isUpdatedByNonExiting(f, older)))
                    .forEach(f -> f.setUpdated(true));
        }
    }

    public boolean isUpdatedByNonExiting(TestCodeFile f, TestCodeRevision older) {
        // A new file counts as updated only if modified after the older revision's time, so a file
        // dated 9:00 that first appears beside a 10:00 revision is not marked.
        return older.getTime().isBefore(f.getTime());
    }

    public static final String JSON_KEY_NUM = "num";
    public static final String JSON_KEY_DIR = "dir";
    public static final String JSON_KEY_TIME = "time";
    public static final String JSON_KEY_FILES = "files";

    @Override
    public Map<String,Object> toJson() { //jsonValue
        HashMap<String,Object> map = new LinkedHashMap<>(4);
        // Stores the concrete class name under the history file's shared class key ahead of the
        // revision's own fields.
        map.put(TestHistoryFile.JSON_KEY_CLASS, getClass().getName());
        map.put(JSON_KEY_NUM, num);
        map.put(JSON_KEY_DIR, TestHistoryFile.toPathFromFile(dir));
        map.put(JSON_KEY_TIME, TestHistoryFile.toTimeString(time));
        map.put(JSON_KEY_FILES, getFiles().stream()
                .map(TestCodeFile::toJson).collect(Collectors.toList()));
        return map;
    }

    @Override
    public void setJson(Map<String, Object> map) { //jsonValue
        // A missing number reads as 0.
        this.num = ((Number) map.getOrDefault(JSON_KEY_NUM, 0)).intValue();
        this.dir = TestHistoryFile.toFileFromPath((String) map.get(JSON_KEY_DIR));
        this.time = TestHistoryFile.toStringTime((String) map.get(JSON_KEY_TIME));
        List<Map<String,Object>> fileMaps =  (List<Map<String,Object>>) map.get(JSON_KEY_FILES);
        // Replaces the whole list; a missing files entry makes the stream call throw a
        // NullPointerException.
        files = fileMaps.stream().map(TestCodeFile::fromJson).collect(Collectors.toList());
    }

    public void setDir(File dir) {
        this.dir = dir;
    }

    public void setFiles(List<TestCodeFile> files) {
        this.files = files;
    }

    public void setTime(OffsetDateTime time) {
        this.time = time;
    }

    public boolean hasAnyUpdate() {
        // True if the comparison marked at least one file as updated.
        return getFiles().stream().anyMatch(TestCodeFile::isUpdated);
    }

    @Override
    public TestHistoryFile getHistoryFile() {
        return historyFile;
    }

    @Override
    public void setHistoryFile(TestHistoryFile historyFile) {
        this.historyFile = historyFile;
    }
}
