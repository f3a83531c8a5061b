/*
 * Finds test-history files from a path and merges their timed records into one time-ordered list.
 * A path may be a single file, a zip archive, or a directory holding a main history file and an
 * extra folder of candidate files. Extra candidates are accepted only if their first line decodes
 * to something other than error data. loadLines merges each file's records, keeps only timed ones,
 * sorts them by time and drops records that match an earlier one with the same timestamp. A shared
 * instance is provided, and the setters change the names used by later searches.
 */
package csl.infolab.analyze;

import csl.infolab.TestCodeRevision;
import csl.infolab.TestCodeRunner;
import csl.infolab.TestErrorData;
import csl.infolab.TestHistoryFile;
import csl.infolab.TestHistoryZip;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class TestHistoryFileCollector {
    protected String historyFileName = "history-file";
    protected String extraDirName = "extra";

    protected static TestHistoryFileCollector instance = new TestHistoryFileCollector();

    public static TestHistoryFileCollector getInstance() {
        return instance;
    }

    public void setHistoryFileName(String historyFileName) {
        this.historyFileName = historyFileName;
    }

    public void setExtraDirName(String extraDirName) {
        this.extraDirName = extraDirName;
    }

    /**
     * A plain non-zip file is returned without any content check, unlike extra files. A directory
     * with neither the history file nor the extra folder gives an empty list.
     */
    public List<TestHistoryFile> find(Path path) {
        if (Files.isRegularFile(path)) {
            if (path.getFileName().toString().endsWith(".zip")) {
                return findZip(path);
            } else {
                return Collections.singletonList(new TestHistoryFile(path.toFile()));
            }
        } else {
            List<TestHistoryFile> files = new ArrayList<>();
            Path defaultHistory = path.resolve(historyFileName);
            if (Files.isRegularFile(defaultHistory)) {
                files.add(new TestHistoryFile(defaultHistory.toFile()));
            }
            Path extraDir = path.resolve(extraDirName);
            if (Files.isDirectory(extraDir)) {
                // Files.list is closed by try-with-resources. If listing fails part way, the error
                // is logged and the files already added are kept.
                try (Stream<Path> exItem = Files.list(extraDir)) {
                    exItem
                            .filter(this::isExtraFile)
                            .map(p -> new TestHistoryFile(p.toFile()))
                            .filter(h -> isHistoryFile(h, h.getFile()))
                            .forEach(files::add);
                } catch (Exception ex) {
                    log("error: " + extraDir, ex);
                }
            }
            return files;
        }
    }

    /**
     * Accepts regular files whose names contain no dot; for example, "history-2" is taken and
     * "notes.txt" is skipped.
     */
    protected boolean isExtraFile(Path p) {
        String n = p.getFileName().toString();
        return Files.isRegularFile(p) && !n.contains(".");
    }

    protected boolean isHistoryFile(TestHistoryFile h, File p) {
        try (InputStream in = Files.newInputStream(p.toPath())) {
            return checkContents(h, in);
        } catch (Exception ex) {
            log("file: " + p, ex);
            return false;
        }
    }

    public void log(String error, Exception ex) {
        System.err.println(error + " : " + ex);
        ex.printStackTrace();
    }

    /**
     * Matches entries by their path segments: an entry whose last segment equals the history name,
     * at any depth, or an entry directly inside a folder with the extra name whose name has no
     * dot. Only extra entries have their contents checked. Errors on a single entry are logged and
     * that entry is skipped. Failing to open the zip gives an empty list.
     */
    public List<TestHistoryFile> findZip(Path path) {
        List<TestHistoryFile> zips = new ArrayList<>();
        try (ZipFile zip = new ZipFile(path.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                List<String> names = getZipName(e.getName());
                try {
                    // getZipName never returns an empty list, so reading the last element cannot
                    // go out of range.
                    if (names.get(names.size() - 1).equals(historyFileName) &&
                            !e.isDirectory()) {
                        zips.add(new TestHistoryZip(path.toFile(), e.getName()));
                    } else if (names.size() >= 2 && names.get(names.size() - 2).equals(extraDirName) &&
                            !names.get(names.size() - 1).contains(".") &&
                            !e.isDirectory()) {
                        TestHistoryZip h = new TestHistoryZip(path.toFile(), e.getName());
                        if (checkContents(h, zip.getInputStream(e))) {
                            zips.add(h);
                        }
                    }
                } catch (Exception ex) {
                    log("zip: " + path + " entry: " + e, ex);
                }
            }
            return zips;
        } catch (Exception ex) {
            log("zip: " + path, ex);
            return Collections.emptyList();
        }
    }

    /**
     * Reads only the first line, decoded as UTF-8. An empty stream, a line that decodes to
     * TestErrorData, or any exception gives false. The reader closes the stream it was given,
     * including a zip entry stream.
     */
    public boolean checkContents(TestHistoryFile h, InputStream in) {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line = br.readLine();
            if (line == null) {
                return false;
            } else {
                return !(h.loadLineEncoded(line) instanceof TestErrorData);
            }
        } catch (Exception ex) {
            log("invalid history: " + h, ex);
            return false;
        }
    }

    /**
     * Splits on both / and \ and drops empty segments: "a//extra/h1" gives [a, extra, h1], and "/"
     * gives [""].
     */
    public List<String> getZipName(String entryName) {
        List<String> parts = Arrays.stream(entryName.split("[\\\\/]"))
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toList());
        if (parts.isEmpty()) {
            return Collections.singletonList(""); //currently ignored
        } else {
            return parts;
        }
    }

    public List<TestHistoryFile.JsonTarget> loadLines(Path path) {
        return loadLines(find(path));
    }

    /**
     * Records from all files are flattened together. Records that are not timed are dropped, and
     * the sort is stable, so records with equal times keep their file order. Each record is then
     * added only if no earlier record with the same time matches it, which removes copies of the
     * same event found in overlapping files.
     */
    public List<TestHistoryFile.JsonTarget> loadLines(List<TestHistoryFile> files) {
        ArrayList<TestHistoryFile.JsonTarget> lines = new ArrayList<>();
        for (TestHistoryFile.TimedJsonTarget t : files.stream()
                .map(TestHistoryFile::loadLines)
                .map(TestCodeRunner::merged)
                .flatMap(Collection::stream)
                .filter(TestHistoryFile.TimedJsonTarget.class::isInstance)
                .map(TestHistoryFile.TimedJsonTarget.class::cast)
                .sorted(Comparator.comparing(TestHistoryFile.TimedJsonTarget::getTime))
                .collect(Collectors.toList())) {
            if (!match(t, lines)) {
                lines.add(t);
            }
        }
        lines.trimToSize();
        return lines;
    }

    public boolean match(TestHistoryFile.TimedJsonTarget t, List<TestHistoryFile.JsonTarget> prevList) {
        // Because the list is sorted, records with equal times sit together at its tail, so the
        // scan stops at the first different time. For example, with times [10, 20, 20], adding a
        // 20 checks the two 20s and stops at 10.
        for (int i = prevList.size() - 1; i >= 0; --i) { //events should be sequentially placed in an end part of the lines
            TestHistoryFile.TimedJsonTarget prev = (TestHistoryFile.TimedJsonTarget) prevList.get(i);
            if (prev.getTime().equals(t.getTime())) {
                if (match(t, prev)) {
                    return true;
                }
            } else {
                break;
            }
        }
        return false;
    }

    /**
     * Requires the same concrete class. Timed records that are neither runners nor revisions never
     * match, so all of them are kept.
     */
    public boolean match(TestHistoryFile.TimedJsonTarget t, TestHistoryFile.TimedJsonTarget prev) {
        if (!t.getClass().equals(prev.getClass())) {
            return false;
        } else if (t instanceof TestCodeRunner) {
            return matchRunner((TestCodeRunner) t, (TestCodeRunner) prev);
        } else if (t instanceof TestCodeRevision) {
            return matchRevision((TestCodeRevision) t, (TestCodeRevision) prev);
        } else {
            return false;
        }
    }

    /**
     * Two runs match when their class name, method name and success value are all equal.
     */
    public boolean matchRunner(TestCodeRunner t, TestCodeRunner prev) {
        return matchTestMethod(t.getTestMethod(), prev.getTestMethod()) &&
                t.getSuccess().equals(prev.getSuccess());
    }

    public boolean matchTestMethod(TestCodeRunner.TestMethod m1, TestCodeRunner.TestMethod m2) {
        return m1.getClassName().equals(m2.getClassName()) &&
                m1.getName().equals(m2.getName());
    }

    /**
     * Two revisions match when their directory names and file counts are equal; the file contents
     * are not compared.
     */
    public boolean matchRevision(TestCodeRevision t, TestCodeRevision prev) {
        return t.getDir().getName().equals(prev.getDir().getName()) &&
                t.getFiles().size() == prev.getFiles().size();
    }
}
