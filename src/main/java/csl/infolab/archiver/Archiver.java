/*
 * Central model of an archive job. It keeps the base directory, the input variables to ask for,
 * the name and prefix templates, and two lists of collectors that turn the base directory and
 * variable values into entries. collect clears the entry map and runs inclusions, then the other
 * collectors, each feeding add, which keys entries by sub-path. getEntryList sorts the entries and
 * save writes them into a zip under a prefix. remove lets removable entries drop themselves. Entry
 * and DefaultEntry define how each entry supplies its bytes and timestamp, and EntryType marks
 * which kinds can be removed.
 */
package csl.infolab.archiver;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Archiver {
    protected String description;
    protected Path baseDir;
    protected List<ArchiveCollector> inclusions = new ArrayList<>();
    protected List<ArchiveCollector> collectors = new ArrayList<>();
    protected List<Input> inputs = new ArrayList<>();
    protected PatternGenerator generator;
    protected PatternGenerator.Token archiveName;
    protected PatternGenerator.Token prefix;

    /**
     * Keyed by sub-path, so a later entry with the same path replaces an earlier one.
     */
    protected Map<String, Entry> entries;

    public Archiver() {
        description = "";
        // The default base directory is the process working directory, given as the relative path
        // ".".
        baseDir = new File(".").toPath();
        generator = new PatternGenerator();
        prefix = generator.parse("");
        archiveName = generator.parse("archive.zip");
        entries = new HashMap<>();
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public Path getBaseDir() {
        return baseDir;
    }

    public PatternGenerator getGenerator() {
        return generator;
    }

    public PatternGenerator.Token getPrefix() {
        return prefix;
    }

    public PatternGenerator.Token getArchiveName() {
        return archiveName;
    }

    public List<ArchiveCollector> getCollectors() {
        return collectors;
    }

    public List<ArchiveCollector> getInclusions() {
        return inclusions;
    }

    public List<Input> getInputs() {
        return inputs;
    }

    public Map<String, Entry> getEntries() {
        return entries;
    }

    public void setBaseDir(Path baseDir) {
        this.baseDir = baseDir;
    }

    public void setArchiveNameToken(String name) {
        // Guarantees the .zip extension: name becomes name.zip, and a name already ending in .zip
        // is kept as is.
        if (!name.endsWith(".zip")) {
            name = name + ".zip";
        }
        setArchiveName(generator.parse(name));
    }

    public void setArchiveName(PatternGenerator.Token archiveName) {
        this.archiveName = archiveName;
    }

    public ArchiveInclusion addInclusion(String name, String description) {
        ArchiveInclusion inclusion = new ArchiveInclusion(name, description);
        addInclusion(inclusion);
        return inclusion;
    }

    public void addInclusion(ArchiveCollector inclusion) {
        this.inclusions.add(inclusion);
    }

    public void setPrefixToken(String name) {
        // Strips one trailing slash, so x/ becomes x; an empty name stays empty.
        if (!name.isEmpty() && name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }
        setPrefix(generator.parse(name));
    }

    public void setPrefix(PatternGenerator.Token prefix) {
        this.prefix = prefix;
    }

    public Input addVariableInput(String varName, String description, Pattern format) {
        Input input = new Input(varName, description, format);
        inputs.add(input);
        return input;
    }

    public ArchiveEntryGeneration addEntryGeneration(String varPrefix, String varSuffix, String nameToken, String description, String contentToken) {
        // Each generation gets its own generator with the caller's delimiters, separate from the
        // archive's shared generator.
        PatternGenerator g = new PatternGenerator(varPrefix, varSuffix);
        ArchiveEntryGeneration gen = new ArchiveEntryGeneration(
                g.parse(nameToken),
                g.parse(contentToken),
                description);
        addCollector(gen);
        return gen;
    }

    public ArchiveExtraInclusion addExtraInclusion(String subPathPrefix) {
        ArchiveExtraInclusion inclusion = new ArchiveExtraInclusion(subPathPrefix);
        addCollector(inclusion);
        return inclusion;
    }

    public void addCollector(ArchiveCollector collector) {
        collectors.add(collector);
    }

    public interface ArchiveCollector {
        void collect(Path baseDir, Map<String,String> vars, TargetAppender appender);
    }

    public interface TargetAppender {
        void append(Entry entry);
        /**
         * Errors that collectors report, such as a directory that cannot be listed, are printed by
         * default and do not stop collection.
         */
        default void error(Throwable e) {
            e.printStackTrace();
        }
    }

    public void collect(Map<String,String> vars) {
        collect(vars, this::add);
    }

    public void collect(Map<String,String> vars, TargetAppender appender) {
        // Clearing first makes each call a fresh collection. Inclusions run before the other
        // collectors, so a generated or extra entry with the same sub-path as an included file
        // replaces it in add.
        entries.clear();
        inclusions.forEach(e -> e.collect(baseDir, vars, appender));
        collectors.forEach(e -> e.collect(baseDir, vars, appender));
    }

    public void add(Entry e) {
        entries.put(e.getSubPath(), e);
    }

    public List<Entry> getEntryList() {
        // Sorting by sub-path gives the list and the zip a fixed order that does not depend on
        // HashMap ordering.
        return getEntries().entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());
    }


    public void save(File zipFile, String prefix, Consumer<String> logger) {
        logger.accept("Zip file: " + zipFile);
        // Entry names are encoded as UTF-8. Any exception, whether from an output file that cannot
        // be opened or an entry that cannot be read, is logged and ends the writing. The stream is
        // still closed and Finish is still logged.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile), StandardCharsets.UTF_8)) {
            for (Entry e : getEntryList()) {
                e.addToZip(zip, prefix, logger);
            }
        } catch (Exception ex) {
            logger.accept("Error: " + ex);
        }
        logger.accept("Finish: " + zipFile);
    }

    public void remove(Collection<Entry> toRemove) {
        // Matches are copied to a list first because entries is modified inside the loop. Matching
        // uses contains, so DefaultEntry instances, which do not override equals, match by
        // identity.
        for (Map.Entry<String, Entry> me : this.entries.entrySet().stream()
                .filter(en -> toRemove.contains(en.getValue()))
                .collect(Collectors.toList())) {
            // An entry leaves the map only when its own remove succeeds. The default remove
            // returns false, and among these types only ExtraFileEntry overrides it, delegating to
            // its inclusion.
            if (me.getValue().remove()) {
                this.entries.remove(me.getKey());
            }
        }
    }

    public static class Input {
        protected String varName;
        protected String description;
        protected Pattern format;
        /**
         * The supplier computes the default value when it is asked for; with none set, the value
         * is the empty string.
         */
        protected Supplier<String> defaultValue = () -> "";

        public Input(String varName, String description, Pattern format) {
            this.varName = varName;
            this.description = description;
            this.format = format;
        }

        public String getVarName() {
            return varName;
        }

        public Pattern getFormat() {
            return format;
        }

        public String getDescription() {
            return description;
        }

        public void edit(Map<String, String> vars, String value) {
            // The value is stored under varName in the map that is later passed to collect, where
            // the templates read it.
            vars.put(varName, value);
        }

        public Supplier<String> getDefaultValue() {
            return defaultValue;
        }

        public void setDefaultValue(Supplier<String> defaultValue) {
            this.defaultValue = defaultValue;
        }
    }

    public interface Entry {
        String getSubPath();
        String getDescription();
        byte[] getContent() throws Exception;
        long getTime() throws Exception;
        EntryType getEntryType();

        default void addToZip(ZipOutputStream zip, String prefix, Consumer<String> logger) throws Exception {
            // The prefix is joined with a slash, so prefix mod and sub-path src/A.java give
            // mod/src/A.java.
            String path = prefix + "/" + getSubPath();
            byte[] bs = getContent();
            // Null content produces no zip entry and is only logged. Missing placeholders return
            // null because they are built with no content source.
            if (bs == null) {
                logger.accept("entry:" + path + ", no data");
            } else {
                ZipEntry zipEntry = new ZipEntry(path);
                // The time comes from getTime: the file's modification time for included files,
                // and the current time for a DefaultEntry.
                zipEntry.setTime(getTime());
                zip.putNextEntry(zipEntry);
                zip.write(bs);
                zip.closeEntry();
                logger.accept("entry:" + path + ", length:" + bs.length + " bytes");
            }
        }

        default boolean isRemovable() {
            return getEntryType().isRemovable();
        }
        default boolean remove() {
            return false;
        }
    }

    /**
     * Only Extra and ExtraMissing report themselves removable; every other type uses the default
     * false.
     */
    public enum EntryType {
        FileInclusion,
        Missing,
        Generation,
        Extra {
            @Override
            public boolean isRemovable() {
                return true;
            }
        },
        ExtraMissing {
            @Override
            public boolean isRemovable() {
                return true;
            }
        },
        ;

        public boolean isRemovable() {
            return false;
        }
    }

    public static class DefaultEntry implements Entry {
        protected String subPath;
        protected String description;
        protected Callable<byte[]> content;
        /**
         * The initializer is always overwritten, since the only constructor assigns entryType.
         */
        protected EntryType entryType = EntryType.FileInclusion;


        public DefaultEntry(String subPath, String description, Callable<byte[]> content, EntryType entryType) {
            this.subPath = subPath;
            this.description = description;
            this.content = content;
            this.entryType = entryType;
        }

        @Override
        public String getSubPath() {
            return subPath;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public byte[] getContent() throws Exception {
            // A null content source means no data, which addToZip treats as an entry to skip.
            if (content == null) {
                return null;
            } else {
                return content.call();
            }
        }

        @Override
        public long getTime() throws Exception {
            // Generated entries and placeholder entries are stamped with the time the zip is
            // written.
            return System.currentTimeMillis();
        }

        @Override
        public EntryType getEntryType() {
            return entryType;
        }
    }
}
