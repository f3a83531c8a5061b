/*
 * Reads a test history stored as one entry of a zip archive, parsing the entry's lines with the
 * inherited fromDataToString and loadLine and caching the result. Built from a file and an entry
 * name, each load opens and closes the archive itself; built from an already open ZipFile and
 * ZipEntry, it reads that entry and leaves the archive open.
 */
package csl.infolab;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * reads testing history from a zip file
 */
public class TestHistoryZip extends TestHistoryFile {
    protected File zipFile;
    protected String entryName;

    protected ZipFile openedZipFile;
    protected ZipEntry entry;

    /** content lines */
    protected List<JsonTarget> loadedLines;

    public TestHistoryZip() {
        super(null);
    }

    /**
     * constructor
     * @param zipFile the zip file
     * @param entryName the name of the entry to be read in the zip file
     */
    public TestHistoryZip(File zipFile, String entryName) {
        this();
        this.zipFile = zipFile;
        this.entryName = entryName;
        // The inherited file field names the archive, not the entry.
        this.file = zipFile;
    }

    public TestHistoryZip(ZipFile openedZipFile, ZipEntry entry) {
        this();
        this.openedZipFile = openedZipFile;
        this.zipFile = new File(openedZipFile.getName());
        this.entry = entry;
        this.file = zipFile;
    }

    @Override
    public List<JsonTarget> loadLines() {
        // Only the first call reads; later calls return the same cached list.
        if (loadedLines != null) {
            return loadedLines;
        }

        // Only an archive opened here is closed here; a ZipFile passed in stays open for its
        // owner.
        boolean needToClose = false;
        if (openedZipFile == null) {
            try {
                openedZipFile = new ZipFile(zipFile);
                needToClose = true;
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        if (entry == null) {
            entry = openedZipFile.getEntry(entryName);
        }
        try (BufferedReader r = new BufferedReader(new InputStreamReader(openedZipFile.getInputStream(entry), StandardCharsets.UTF_8))) {
            // Each line is turned back into UTF-8 bytes because fromDataToString takes bytes.
            loadedLines = r.lines().map(l -> l.getBytes(StandardCharsets.UTF_8)).map(this::fromDataToString).map(this::loadLine).collect(Collectors.toList());
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } finally {
            if (needToClose) {
                try {
                    openedZipFile.close();
                    openedZipFile = null;
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
        // Cleared after a read; because loadedLines is cached, the entry is not used again.
        entry = null;
        return loadedLines;
    }
}
