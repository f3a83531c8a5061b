/*
 * Records one source file's path, modification time, MD5 digest and, when known, its bytes, and
 * decides whether it changed against an older record of the same file. Both file-only constructors
 * read the time from disk and hash the file at once, which also keeps its bytes in contents.
 * createWithTime reads only the time, so digest and contents stay null until first asked for.
 * toJson and fromJson map a file to and from string keys, with a Base64 digest and, only for
 * updated files, Base64 contents.
 */
package csl.infolab;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/** a java/c/py source file in a revision */
public class TestCodeFile {
    protected File file;
    protected OffsetDateTime time;
    protected byte[] digest;
    /**
     * Set by the revision comparison; it decides whether toJson writes the contents, and fromJson
     * restores it from whether contents were written.
     */
    protected boolean updated;
    /** maybe null: file contents at the updated time */
    protected byte[] contents;

    public TestCodeFile(File file) {
        this.file = file;
        // When the time cannot be read, the epoch in the system's default offset is used.
        this.time = getFileTime(file, OffsetDateTime.ofInstant(Instant.EPOCH, ZoneId.systemDefault()));
        // Hashing reads the whole file once and keeps its bytes in contents, so a missing or
        // unreadable file throws a RuntimeException here.
        getDigest();
    }

    public TestCodeFile(File file, OffsetDateTime fallbackTime) {
        this.file = file;
        this.time = getFileTime(file, fallbackTime);
        getDigest();
    }

    private static OffsetDateTime getFileTime(File file, OffsetDateTime fallbackTime) {
        try {
            // Any failure to read the modification time, including a missing file, yields the
            // fallback instead of an exception. Truncated to microseconds, the precision that the
            // history file stores, so a time read back matches the file's time.
            return OffsetDateTime.ofInstant(Files.getLastModifiedTime(file.toPath()).toInstant(), ZoneOffset.systemDefault())
                    .truncatedTo(ChronoUnit.MICROS);
        } catch (Exception ex) {
            return fallbackTime;
        }
    }

    /**
     * Takes every value as given and touches no file, so digest and contents may stay null.
     */
    public TestCodeFile(File file, OffsetDateTime time, byte[] digest, byte[] contents, boolean updated) {
        this.file = file;
        this.time = time;
        this.digest = digest;
        this.contents = contents;
        this.updated = updated;
    }

    /** used for create a temporary file status without reading the contents */
    public static TestCodeFile createWithTime(File file, OffsetDateTime fallbackTime) {
        return new TestCodeFile(file, getFileTime(file, fallbackTime), null, null, false);
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public File getFile() {
        return file;
    }

    public OffsetDateTime getTime() {
        return time;
    }

    public byte[] getDigest() {
        try {
            // Computed on first use only; for a record made by createWithTime this reads the file
            // as it is now, not as it was at the recorded time.
            if (digest == null) {
                MessageDigest md5 = MessageDigest.getInstance("md5");
                digest = md5.digest(getSetContentsOrCurrent());
            }
            return digest;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public boolean hasContents() {
        return contents != null;
    }

    public byte[] getContents() {
        return contents;
    }

    /**
     * Shared by every instance and thread; sums the bytes read from disk until a caller resets it
     * with getAndSet.
     */
    public static AtomicLong readBytes = new AtomicLong();

    public byte[] getCurrentContents() {
        try {
            // Rereads the disk on every call; getSetContentsOrCurrent is the caching path.
            byte[] bs = Files.readAllBytes(file.toPath());
            readBytes.addAndGet(bs.length);
            return bs;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public byte[] getSetContentsOrCurrent() {
        if (contents == null) {
            contents = getCurrentContents();
        }
        return contents;
    }

    public boolean isDifferentFrom(TestCodeFile older) {
        // True only when both the time and the digest differ, so an unchanged time ends the check
        // without hashing, and a touched file with identical bytes still counts as unchanged; if
        // either side has no digest yet, its file is read now.
        return !older.time.equals(time) &&
                !Arrays.equals(getDigest(), older.getDigest());
    }

    /** @return true if not same time. otherwise, share the digest. */
    public boolean isDifferentTimeFromAndSetDigest(TestCodeFile older) {
        // Equal times alone mean unchanged; copying the older digest keeps a later getDigest from
        // reading this file just to hash it. When times differ, nothing is copied.
        if (older.time.equals(time)) {
            if (digest == null) {
                digest = older.digest;
            }
            return false;

        } else {
            return true;
        }
    }

    public static final String JSON_KEY_FILE = "file";
    public static final String JSON_KEY_TIME = "time";
    public static final String JSON_KEY_DIGEST = "digest";
    public static final String JSON_KEY_CONTENTS = "contents";

    public Map<String,Object> toJson() { //jsonValue
        // A LinkedHashMap keeps the keys in the order file, time, digest, contents in the output.
        HashMap<String,Object> map = new LinkedHashMap<>(4);
        try {
            Base64.Encoder e = Base64.getEncoder();
            map.put(JSON_KEY_FILE, TestHistoryFile.toPathFromFile(file));
            map.put(JSON_KEY_TIME, TestHistoryFile.toTimeString(time));
            map.put(JSON_KEY_DIGEST, e.encodeToString(getDigest()));
            // Only updated files carry contents, so unchanged ones cost just path, time and
            // digest; the bytes are read from disk if not already held.
            if (isUpdated()) {
                map.put(JSON_KEY_CONTENTS, e.encodeToString(getSetContentsOrCurrent()));
            }
            return map;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public static TestCodeFile fromJson(Map<String,Object> map) { //jsonValue
        try {
            Base64.Decoder d = Base64.getDecoder();

            File file = new File((String) map.get(JSON_KEY_FILE));
            OffsetDateTime time = TestHistoryFile.toStringTime((String) map.get(JSON_KEY_TIME));
            // A missing digest entry makes decode fail, which is rethrown as a RuntimeException.
            byte[] digest = d.decode((String) map.get(JSON_KEY_DIGEST));
            byte[] contents = null;
            String contentsStr = (String) map.get(JSON_KEY_CONTENTS);
            if (contentsStr != null) {
                contents = d.decode(contentsStr);
            }
            // Presence of contents marks the file updated, mirroring toJson, which writes contents
            // only for updated files.
            return new TestCodeFile(file, time, digest, contents, contentsStr != null);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public String toString() {
        // Calls getDigest, so printing a record without a digest reads and hashes the file.
        return "file(" + getFile() + ", time=" + TestHistoryFile.toTimeString(getTime())
                + ", digest=" + Base64.getEncoder().encodeToString(getDigest())
                + ", updated=" + isUpdated() + ")";
    }
}
