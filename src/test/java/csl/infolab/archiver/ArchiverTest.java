/*
 * Checks that an Archiver set up by ArchiveSetInfolab zips a project's Java sources and history
 * file under a name built from the num variable, adds a module file, and closes every folder it
 * lists. It also checks that ArchiverGui enables saving for a valid input, widens the field with
 * the window, and opens the table's popup on a release that is a popup trigger.
 */
package csl.infolab.archiver;

import csl.infolab.ViewerTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.*;

public class ArchiverTest {
    @TempDir
    Path project;
    @TempDir
    Path out;

    /**
     * Counts the entries of /proc/self/fd, this process's open file descriptors on Linux, so the
     * test needs a /proc file system. The listing's own descriptor is open during both counts, so
     * it cancels out.
     */
    static long openFiles() throws Exception {
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            return fds.count();
        }
    }

    @Test
    public void zipsSourcesHistoryAndModuleFile() throws Exception {
        // notes.txt is not Java and .Hidden.java is hidden; the expected entries below leave both
        // out, while history-file is kept.
        Files.createDirectories(project.resolve("src/sub"));
        Files.writeString(project.resolve("src/Calc.java"), "public class Calc {}\n");
        Files.writeString(project.resolve("src/sub/Ex01Test.java"), "class Ex01Test {}\n");
        Files.writeString(project.resolve("src/notes.txt"), "not java\n");
        Files.writeString(project.resolve("src/.Hidden.java"), "class Hidden {}\n");
        Files.writeString(project.resolve("history-file"), "records\n");

        Archiver archiver = new Archiver();
        new ArchiveSetInfolab().apply(archiver);
        archiver.setBaseDir(project);
        // num=123 fills the name pattern, which gives infolab2-123.zip.
        Map<String, String> vars = Map.of("num", "123");
        // Counted just before collect, so any folder stream that collect leaves open makes the two
        // counts differ.
        long openFiles = openFiles();
        archiver.collect(vars);
        // every folder listed is closed again
        assertEquals(openFiles, openFiles());
        assertEquals("infolab2-123.zip", archiver.getArchiveName().generate(vars));
        File zipFile = out.resolve("infolab2-123.zip").toFile();
        // The prefix built from the same variables puts every entry under infolab2-123/; the
        // consumer ignores whatever is passed to it.
        archiver.save(zipFile, archiver.getPrefix().generate(vars), m -> {});

        try (ZipFile zip = new ZipFile(zipFile)) {
            Set<String> names = Collections.list(zip.entries()).stream()
                    .map(e -> e.getName())
                    .collect(Collectors.toCollection(TreeSet::new));
            // TreeSet makes the check independent of entry order. The .iml entry is not in the
            // project folder, so it has to be added by the archiver.
            assertEquals(new TreeSet<>(Set.of(
                    "infolab2-123/history-file",
                    "infolab2-123/infolab2-123.iml",
                    "infolab2-123/src/Calc.java",
                    "infolab2-123/src/sub/Ex01Test.java")), names);
            String module = new String(zip.getInputStream(zip.getEntry("infolab2-123/infolab2-123.iml")).readAllBytes());
            // The module file must mark src as a source folder that is not a test source.
            assertTrue(module.contains("<sourceFolder url=\"file://$MODULE_DIR$/src\" isTestSource=\"false\" />"), module);
            assertEquals("public class Calc {}\n",
                    new String(zip.getInputStream(zip.getEntry("infolab2-123/src/Calc.java")).readAllBytes()));
        }
    }

    @Test
    public void theWindowLaysOutItsInputsAndOffersRemovalOnRelease() throws Exception {
        Archiver archiver = new Archiver();
        new ArchiveSetInfolab().apply(archiver);
        archiver.setBaseDir(project);
        // The window is built on the event thread and disposed in finally, even when an assertion
        // fails.
        ArchiverGui gui = ViewerTest.onEdt(() -> new ArchiverGui(archiver));
        try {
            ViewerTest.onEdt(() -> {
                ArchiverGui.InputPane input = gui.inputPaneList.get(0);
                // "123" is a valid value, so the save action becomes enabled.
                input.field.setText("123");
                assertTrue(gui.saveAction.isEnabled());

                // a wider window widens the field of a valid input
                int width = input.field.getWidth();
                // Widens the frame by 200 pixels; validate lays it out again so that the new field
                // width can be read.
                gui.frame.setSize(gui.frame.getWidth() + 200, gui.frame.getHeight());
                gui.frame.validate();
                assertTrue(input.field.getWidth() > width);

                // a platform whose popup trigger comes with the release
                gui.entryTable.dispatchEvent(new MouseEvent(gui.entryTable, MouseEvent.MOUSE_RELEASED,
                        System.currentTimeMillis(), 0, 10, 10, 1, true, MouseEvent.BUTTON3));
                // The event is a MOUSE_RELEASED with popupTrigger true and button 3, so the popup
                // must open on release and not only on press.
                assertTrue(gui.entryTablePopup.isVisible());
                return null;
            });
        } finally {
            ViewerTest.disposeWindows();
        }
    }
}
