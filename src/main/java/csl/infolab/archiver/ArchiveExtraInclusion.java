/*
 * Keeps a list of individual files that the user adds or removes, and archives them under a fixed
 * sub-path prefix. collect turns each listed path into an ExtraFileEntry. Each entry is marked
 * Extra or ExtraMissing by whether the file exists at that moment. Each entry also keeps a
 * callback into this inclusion, so removing the entry drops its path from the list and keeps it
 * out of later collections.
 */
package csl.infolab.archiver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class ArchiveExtraInclusion implements Archiver.ArchiveCollector {
    protected String subPathPrefix;
    protected List<Path> paths = new ArrayList<>();

    public ArchiveExtraInclusion(String subPathPrefix) {
        this.subPathPrefix = subPathPrefix;
    }

    public String getSubPathPrefix() {
        return subPathPrefix;
    }

    public void setSubPathPrefix(String subPathPrefix) {
        this.subPathPrefix = subPathPrefix;
    }

    public void add(Path path) {
        // Duplicates are compared with Path.equals, so one file given as two differently written
        // paths is kept twice.
        if (!paths.contains(path)) {
            paths.add(path);
        }
    }

    public List<Path> getPaths() {
        return paths;
    }

    @Override
    public void collect(Path baseDir, Map<String, String> vars, Archiver.TargetAppender appender) {
        paths.stream().map(p -> new ExtraFileEntry(this, p))
                .forEach(appender::append);
    }

    public boolean remove(ArchiveInclusion.FileEntry e) {
        return paths.remove(e.getPath());
    }

    public static class ExtraFileEntry extends ArchiveInclusion.FileEntry {
        protected Function<ArchiveInclusion.FileEntry, Boolean> remover;

        public ExtraFileEntry(ArchiveExtraInclusion inclusion, Path path) {
            // Only the file name is kept, so prefix extra/ and path /tmp/notes.txt give
            // extra/notes.txt. Two files that share a name yield the same sub-path, and
            // Archiver.add keeps the later one.
            this(inclusion::remove, inclusion.getSubPathPrefix() + path.getFileName().toString(),
                    "from " +path.toString(), path,
                    Files.exists(path) ? Archiver.EntryType.Extra : Archiver.EntryType.ExtraMissing);
        }

        public ExtraFileEntry(Function<ArchiveInclusion.FileEntry, Boolean> remover, String subPath, String description, Path path, Archiver.EntryType type ) {
            super(subPath, description, path, type);
            this.remover = remover;
        }

        @Override
        public boolean remove() {
            return remover.apply(this);
        }
    }
}
