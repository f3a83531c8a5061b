/*
 * Configures an Archiver to produce a Java module archive. apply sets the archive name to the
 * module name plus .zip and the in-archive prefix to the module name, and optionally adds a
 * generated .iml module file. getModuleFileContent builds that file's XML from the source folders
 * and project libraries. apply captures that text when it is called, so folders and libraries must
 * be added before apply.
 */
package csl.infolab.archiver;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ArchiveSetIdeaModule {
    protected String name;
    protected List<String> sourceFolders = new ArrayList<>();
    protected List<String> projectLibraries = new ArrayList<>();
    protected boolean moduleFile;

    public ArchiveSetIdeaModule() {
        name = "archive-module";
        sourceFolders.add("src");
        moduleFile = true;
    }

    public List<String> getSourceFolders() {
        return sourceFolders;
    }

    public List<String> getProjectLibraries() {
        return projectLibraries;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addSourceFolder(String src) {
        sourceFolders.add(src);
    }

    public void addProjectLibrary(String lib) {
        projectLibraries.add(lib);
    }

    public void setModuleFile(boolean moduleFile) {
        this.moduleFile = moduleFile;
    }

    public void apply(Archiver archiver) {
        archiver.setArchiveNameToken(name + ".zip");
        // setPrefixToken removes the trailing slash; Archiver.save adds one back when it joins the
        // prefix to each entry path.
        archiver.setPrefixToken(name + "/");

        if (moduleFile) {
            // The file name and the content are both parsed as templates with ${ and } delimiters.
            // A name such as infolab2-${num}, as set by ArchiveSetInfolab, therefore carries the
            // num variable into the .iml entry's name.
            archiver.addEntryGeneration("${", "}", name + ".iml", "module file", getModuleFileContent());
        }
    }

    public String getModuleFileContent() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<module type=\"JAVA_MODULE\" version=\"4\">\n" +
                "  <component name=\"NewModuleRootManager\" inherit-compiler-output=\"true\">\n" +
                "    <exclude-output />\n" +
                "    <content url=\"file://$MODULE_DIR$\">\n" + String.join("\n",
                sourceFolders.stream()
                        .map(s -> "      <sourceFolder url=\"file://$MODULE_DIR$/" + s + "\" isTestSource=\"false\" />")
                        .collect(Collectors.toList())) +
                "    </content>\n" +
                "    <orderEntry type=\"inheritedJdk\" />\n" +
                "    <orderEntry type=\"sourceFolder\" forTests=\"false\" />\n" +
                String.join("\n",
                        projectLibraries.stream()
                                .map(l -> "    <orderEntry type=\"library\" name=\"" + l + "\" level=\"project\" />\n")
                                .collect(Collectors.toList())) +
                "  </component>\n" +
                "</module>";
    }
}
