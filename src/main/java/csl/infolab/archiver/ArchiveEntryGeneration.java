/*
 * Produces a single archive entry whose path and bytes both come from templates filled with the
 * input variables. collect fills the name token at collection time and wraps the content token in
 * a TemplateEntry. The content is filled only when getContent is called, and the text is encoded
 * with the charset the generation held at collect time, which is UTF-8 unless setCharset was
 * called first.
 */
package csl.infolab.archiver;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

public class ArchiveEntryGeneration implements Archiver.ArchiveCollector {
    protected PatternGenerator.Token name;
    protected PatternGenerator.Token content;
    protected Charset charset;
    protected String description;

    public ArchiveEntryGeneration(PatternGenerator.Token name, PatternGenerator.Token content, String description) {
        this.name = name;
        this.content = content;
        this.description = description;
        this.charset = StandardCharsets.UTF_8;
    }

    public void setCharset(Charset charset) {
        this.charset = charset;
    }

    @Override
    public void collect(Path baseDir, Map<String, String> vars, Archiver.TargetAppender appender) {
        collect(vars, appender);
    }

    public void collect(Map<String,String> vars, Archiver.TargetAppender appender) {
        // The entry keeps a reference to the vars map itself, so changes made to that map before
        // the archive is written show up in the generated content.
        appender.append(new TemplateEntry(name.generate(vars), description, vars, content, charset));
    }

    public static class TemplateEntry extends Archiver.DefaultEntry {
        protected Map<String, String> vars;
        protected PatternGenerator.Token token;
        protected Charset charset;

        public TemplateEntry(String subPath, String description, Map<String, String> vars, PatternGenerator.Token token, Charset charset) {
            super(subPath, description, null, Archiver.EntryType.Generation);
            this.vars = vars;
            this.token = token;
            this.charset = charset;
        }

        @Override
        public byte[] getContent() {
            return token.generate(vars).getBytes(charset);
        }
    }
}
