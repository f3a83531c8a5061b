/*
 * Gathers files from one named location under the base directory into archive entries, filtered by
 * excluded name patterns and required suffixes. collect resolves the location and walks it through
 * collectEntry. When nothing was appended, it adds a Missing placeholder from appendMissing that
 * spells out the path and suffixes expected. toEntryPathString makes entry paths relative to the
 * base directory and joins them with forward slashes. FileEntry reads the file's bytes and
 * modification time only when the archive is written.
 */
package csl.infolab.archiver;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ArchiveInclusion implements Archiver.ArchiveCollector {
    protected String name;
    protected String description;
    protected List<Pattern> excludeNamePattern = new ArrayList<>();
    protected List<String> includeSuffix = new ArrayList<>();
    protected boolean recursive = true;

    public ArchiveInclusion(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public ArchiveInclusion addExcludeDot() {
        return addExcludeNamePattern(Pattern.compile("^\\..*"));
    }

    public ArchiveInclusion addExcludeNamePattern(Pattern namePattern) {
        excludeNamePattern.add(namePattern);
        return this;
    }

    public ArchiveInclusion addIncludeSuffix(String suffix) {
        includeSuffix.add(suffix);
        return this;
    }


    public ArchiveInclusion setRecursive(boolean recursive) {
        this.recursive = recursive;
        return this;
    }

    @Override
    public void collect(Path baseDir, Map<String, String> vars, Archiver.TargetAppender appender) {
        collect(baseDir, appender);
    }

    public void collect(Path baseDir, Archiver.TargetAppender appender) {
        // The name is written with '/' and is converted to the local separator before resolving.
        Path dirPath = baseDir.resolve(name.replace('/', File.separatorChar)).normalize();
        if (!collectEntry(baseDir, dirPath, appender, true)) {
            appendMissing(baseDir, dirPath, appender);
        }
    }

    /**
     * Returns true when at least one file was appended at or below subPath. Exclusion patterns are
     * tested against each path's own file name, whether it is a directory or not, so an excluded
     * directory's whole subtree is skipped.
     */
    public boolean collectEntry(Path baseDir, Path subPath, Archiver.TargetAppender appender, boolean includeDir) {
        String subName = subPath.getFileName().toString();
        if (excludeNamePattern.stream().noneMatch(p -> p.matcher(subName).matches())) {
            if (Files.isDirectory(subPath)) {
                boolean result = false;
                // The top call passes true so the named directory itself is listed. Children get
                // the recursive flag, so with recursion off a nested directory is reached but not
                // listed and contributes nothing.
                if (includeDir) {
                    try (Stream<Path> list = Files.list(subPath)) {
                        for (Path p : list.collect(Collectors.toList())) {
                            if (collectEntry(baseDir, p, appender, recursive)) {
                                result = true;
                            }
                        }
                    } catch (Exception ex) {
                        // A listing failure is reported through the appender and ends this
                        // directory's loop; files already appended still count toward the result.
                        appender.error(ex);
                    }
                }
                return result;
            } else {
                // A path that does not exist also lands here, since it is not a directory. With no
                // suffix filter it is appended as a FileEntry typed Missing and still counts as
                // found.
                if (includeSuffix.isEmpty() || includeSuffix.stream().anyMatch(subName::endsWith)) {
                    appender.append(new FileEntry(toEntryPathString(baseDir, subPath), description, subPath));
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    public void appendMissing(Path baseDir, Path dirPath, Archiver.TargetAppender appender) {
        StringBuilder str = new StringBuilder();
        str.append(toEntryPathString(baseDir, dirPath));
        if (!includeSuffix.isEmpty()) {
            if (recursive) {
                str.append("/**");
            } else {
                str.append("/*");
            }
            str.append(String.join(" or ", includeSuffix));
        }
        appender.append(new Archiver.DefaultEntry(str.toString(), description, null, Archiver.EntryType.Missing));
    }

    public String toEntryPathString(Path baseDir, Path path) {
        if (path.equals(baseDir)) {
            return "";
        }
        Path subPath;
        // A path outside baseDir is kept whole. A path inside it loses the base prefix, so base /w
        // and path /w/src/a/B.java give src/a/B.java.
        if (path.startsWith(baseDir)) {
            subPath = path.subpath(baseDir.getNameCount(), path.getNameCount());
        } else {
            subPath = path;
        }
        StringBuilder buf = new StringBuilder();
        for (Path p : subPath) {
            if (buf.length() > 0) {
                buf.append("/");
            }
            buf.append(p.toString());
        }
        return buf.toString();
    }

    public static class FileEntry extends Archiver.DefaultEntry {
        protected Path path;

        public FileEntry(String subPath, String description, Path path) {
            this(subPath, description, path, Files.exists(path) ? Archiver.EntryType.FileInclusion : Archiver.EntryType.Missing);
        }

        public FileEntry(String subPath, String description, Path path, Archiver.EntryType type) {
            super(subPath, description, null, type);
            this.path = path;
        }

        public Path getPath() {
            return path;
        }

        @Override
        public byte[] getContent() throws Exception {
            try {
                return Files.readAllBytes(path);
            } catch (NoSuchFileException e) {
                return null;
            }
        }

        @Override
        public long getTime() throws Exception {
            return Files.getLastModifiedTime(path).toMillis();
        }
    }
}
