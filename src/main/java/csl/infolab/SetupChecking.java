/*
 * Checks a user's IDE setup and prints what it finds. check locates the IDE configuration
 * directory and derives the options/ide.general.xml path from it. It then prints the host label,
 * the paths with the home directory shown as ~, the Java runtime, and any inactiveTimeout lines.
 * Next it verifies that the source directory exists and, only if so, that the save-when-idle
 * option is on. TestCodeRunner.succeed is called only when both checks pass.
 */
package csl.infolab;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SetupChecking {
    /**
     * Resolved against the working directory; the default is src.
     */
    protected String srcDir;

    public static void main(String[] args) throws Exception {
        new SetupChecking().check();
    }

    public SetupChecking() {
        this("src");
    }

    public SetupChecking(String srcDir) {
        this.srcDir = srcDir;
    }

    public void check() throws Exception {
        Path ideaPath = getIdeaPath();
        Path confFile = getGeneralConfigXmlPath(ideaPath);
        printInfo(ideaPath, confFile);
        // checkConf runs only after the source directory is found, so a wrong project directory
        // reports just that problem.
        if (checkSrc(Paths.get(srcDir))) {
            if (checkConf(ideaPath, confFile)) {
                TestCodeRunner.succeed();
            }
        }
    }

    /**
     * Tries candidate locations in a fixed order and returns the first match, or null. The
     * Preferences branch returns even when nothing matches there, so the home-directory fallback
     * runs only where that directory is absent; that fallback appends config to the directory it
     * finds.
     */
    protected Path getIdeaPath() throws Exception {
        //Windows: Z:\Windows\AppData\.IdeaIC\config
        Path z = Paths.get("Z:", "Windows","AppData",".IdeaIC", "config");
        Path home = Paths.get(System.getProperty("user.home", ""));
        if (Files.exists(z)) {
            return z;
        } else {
            //macOS: ~/Library/Application Support/JetBrains/IntelliJIdea*
            Path jetBrains = Paths.get(System.getProperty("user.home", ""), "Library", "Application Support", "JetBrains");
            if (Files.exists(jetBrains)) {
                Optional<Path> p = findLatestIdea(jetBrains, false);
                if (p.isPresent()) {
                    return p.get();
                }
            }
            //Windows: %APPDATA%\JetBrains\IdeaIC*
            String winAppData = System.getenv("APPDATA");
            if (winAppData != null) {
                jetBrains = Paths.get(winAppData, "JetBrains");
                if (Files.exists(jetBrains)) {
                    Optional<Path> p = findLatestIdea(jetBrains, false);
                    if (p.isPresent()) {
                        return p.get();
                    }
                }
            }
            //Linux: ~/.config/JetBrains/
            jetBrains = Paths.get(System.getProperty("user.home", ""), ".config", "JetBrains");
            if (Files.exists(jetBrains)) {
                Optional<Path> p = findLatestIdea(jetBrains, false);
                if (p.isPresent()) {
                    return p.get();
                }
            }
            //macOS: ~/Library/Preferences/IntelliJIdea*
            Path pref = Paths.get(System.getProperty("user.home", ""), "Library", "Preferences");
            if (Files.exists(pref)) {
                return findLatestIdea(pref, false).orElse(null);
            } else {
                //Linux: ~/.IdeaIC*/config
                //Windows: ~/.IdeaIC*/config
                return findLatestIdea(home, true)
                        .map(i -> i.resolve("config"))
                        .orElse(null);
            }
        }
    }
    /**
     * Returns the entry with the greatest name among those beginning with IdeaIC or IntelliJIdea,
     * with a leading dot when dot is set. Sorting compares characters, so every IntelliJIdea name
     * outranks every IdeaIC name ("n" follows "d"), and a longer digit run does not rank higher:
     * "IdeaIC9" is chosen over "IdeaIC10".
     */
    protected Optional<Path> findLatestIdea(Path dir, boolean dot) throws Exception {
        List<Path> ps;
        try (Stream<Path> list = Files.list(dir)) {
            ps = list.filter(p -> p.getFileName().toString().startsWith((dot ? "." : "") + "IdeaIC") ||
                        p.getFileName().toString().startsWith((dot ? "." : "") + "IntelliJIdea"))
                .sorted()
                .collect(Collectors.toList());
        }
        Collections.reverse(ps);
        if (ps.isEmpty()) {
            return Optional.empty();
        } else {
            return Optional.of(ps.get(0));
        }
    }

    protected Path getGeneralConfigXmlPath(Path configPath) {
        // A null directory yields null, and so does a missing file; later steps treat null as not
        // configured.
        if (configPath == null) {
            return null;
        }
        Path xmlFile = configPath.resolve(Paths.get("options", "ide.general.xml"));
        if (Files.isRegularFile(xmlFile)) {
            return xmlFile;
        }
        return null;
    }

    protected void printInfo(Path ideaPath, Path confFile) throws Exception {
        printEnvByHost();
        TestCodeRunner.println("idea-path: " + maskDir(ideaPath));
        TestCodeRunner.println("conf-file: " + maskDir(confFile));
        TestCodeRunner.println("work-dir: " + maskDir(Paths.get(".").toAbsolutePath()));
        TestCodeRunner.println("java-env: " + System.getProperty("java.vm.vendor") + ", " + System.getProperty("java.vm.version") + ", " + System.getProperty("os.name") + ", " + System.getProperty("os.version"));
        if (confFile != null && Files.exists(confFile)) {
            Files.readAllLines(confFile).stream().filter(l -> l.contains("inactiveTimeout"))
                    .map(l -> "conf-data: " + l)
                    .forEach(TestCodeRunner::println);
        }
    }

    /**
     * Shows a path under the home directory as ~ followed by the relative rest; other paths, and
     * null, pass through unchanged.
     */
    protected Path maskDir(Path path) {
        Path home = Paths.get(System.getProperty("user.home", ""));
        if (path != null) {
            try {
                if (!path.startsWith(home)) {
                    return path;
                } else {
                    return Paths.get("~").resolve(home.relativize(path));
                }
            } catch (IllegalArgumentException ie) {
                return path;
            }
        } else {
            return null;
        }
    }
    /**
     * Prints a label chosen by whether the canonical host name ends with a fixed domain suffix;
     * lookup errors are printed rather than thrown.
     */
    protected void printEnvByHost() {
        try {
            TestCodeRunner.println("env: " + (InetAddress.getLocalHost().getCanonicalHostName().endsWith(".campus.example") ? "ecwin" : "local"));
        } catch (Exception ex) {
            TestCodeRunner.println("env: error " + ex);
        }
    }

    protected boolean checkSrc(Path dir) throws Exception {
        if (Files.exists(dir)) {
            return true;
        } else {
            //e.g. dir=src
            TestCodeRunner.println("!!! No "+ dir + " : you need to open an appropriate project dir.");
            return false;
        }
    }

    protected boolean checkConf(Path ideaPath, Path confFile) throws Exception {
        if (isEnabledAutoSaveIfInactive(confFile)) {
            return true;
        } else {
            TestCodeRunner.printError("!!! Please enable \"File\" menu > \"Settings...\" (macOS: \"IntelliJ IDEA\"" +
                    " > \"Preferences...\") > \"Appearance & Behavior\" > \"System Settings\" > \"Save files automatically if application is idle for \"");
            return false;
        }
    }

    /**
     * The check is line-based: any single line containing both autoSaveIfInactive and true counts,
     * so the setting must appear on one line. A null path, meaning no config was found, is
     * reported as disabled.
     */
    protected boolean isEnabledAutoSaveIfInactive(Path file) throws Exception {
        if (file == null) {
            return false;
        }
        return Files.readAllLines(file).stream().anyMatch(l -> l.contains("autoSaveIfInactive") && l.contains("true"));
    }
}
