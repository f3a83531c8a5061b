/*
 * Applies a fixed archive layout to an Archiver. The layout has an ID-number input whose default
 * is derived from the login name. It has optional inclusions for Java sources, the history file
 * and top-level PDFs, and an extra-file list under extra/. It also has an IDEA module named after
 * the set name and the ID. The flags must be set before apply, which reads them once.
 */
package csl.infolab.archiver;

import java.util.regex.Pattern;

public class ArchiveSetInfolab {
    protected String description = "Information Laboratory 2 (2017-)";
    protected String name = "infolab2";
    protected String year = "3rd";
    protected boolean javaSrc = true;
    protected boolean historyFile = true;
    protected boolean basePdf = false;

    public ArchiveSetInfolab() {
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public void setJavaSrc(boolean javaSrc) {
        this.javaSrc = javaSrc;
    }

    public void setHistoryFile(boolean historyFile) {
        this.historyFile = historyFile;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setBasePdf(boolean basePdf) {
        this.basePdf = basePdf;
    }

    public void apply(Archiver archiver) {
        archiver.setDescription(description);
        archiver.addVariableInput("num", "Your ID Number", Pattern.compile("^.+$"))
                .setDefaultValue(ArchiveSetInfolab::getId);
        if (javaSrc) {
            archiver.addInclusion("src", "source file")
                    .addExcludeDot().addIncludeSuffix(".java");
        }
        if (historyFile) {
            archiver.addInclusion("history-file", "history file");
        }
        if (basePdf) {
            // Only PDFs directly in the base directory are taken, because non-recursive mode stops
            // the walk from listing subdirectories.
            archiver.addInclusion(".", "PDF file").addExcludeDot().setRecursive(false).addIncludeSuffix(".pdf");
        }
        archiver.addExtraInclusion("extra/");

        ArchiveSetIdeaModule module = new ArchiveSetIdeaModule();
        // The ${num} placeholder names the input variable added above. The module file is
        // generated only when Java sources are included.
        module.setName(name + "-${num}");
        module.setModuleFile(javaSrc);
        module.apply(archiver);
    }

    public static String getId() {
        return convertId(System.getProperty("user.name", ""));
    }

    // a login name with a known two-letter prefix becomes an ID number:
    // the prefix is dropped and a fixed code is inserted after the next two characters
    public static String convertId(String id) {
        // Requiring at least eight characters leaves six or more after the two-letter prefix, so
        // both substring calls stay in range. For example, scAB1234 becomes AB, then the
        // four-digit code, then 1234. Shorter logins and other logins pass through unchanged.
        if (id.startsWith("sc") && id.length() >= 8) {
            String num = id.substring(2);
            return num.substring(0, 2) + "5213" + num.substring(2);
        } else if (id.startsWith("se") && id.length() >= 8) {
            String num = id.substring(2);
            return num.substring(0, 2) + "5204" + num.substring(2);
        } else if (id.startsWith("me") && id.length() >= 8) {
            String num = id.substring(2);
            return num.substring(0, 2) + "1309" + num.substring(2);
        } else {
            return id;
        }
    }
}
