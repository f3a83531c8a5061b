/*
 * Runs SetupChecking against IDE options written under a temporary home folder and reads its
 * verdict from the runner set as current, where the check records its result and messages.
 */
package csl.infolab;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

public class SetupCheckingTest {
    @TempDir
    Path dir;

    String userHome;
    TestCodeRunner runner = new TestCodeRunner();

    @BeforeEach
    public void setUp() throws Exception {
        userHome = System.getProperty("user.home");
        // Redirecting user.home puts the JetBrains options folders inside dir; tearDown puts the
        // old value back so other tests see the real home.
        System.setProperty("user.home", dir.resolve("home").toString());
        Files.createDirectories(dir.resolve("src"));
        // The runner is cleared again in tearDown so later tests do not report into this one.
        TestCodeRunner.setCurrentRunner(runner);
    }

    @AfterEach
    public void tearDown() {
        System.setProperty("user.home", userHome);
        TestCodeRunner.setCurrentRunner(null);
    }

    /**
     * Writes ide.general.xml into home/.config/JetBrains/<ide>/options under the redirected home,
     * one folder per IDE install name.
     */
    void writeOptions(String ide, String xml) throws Exception {
        Path options = dir.resolve("home/.config/JetBrains").resolve(ide).resolve("options");
        Files.createDirectories(options);
        Files.writeString(options.resolve("ide.general.xml"), xml);
    }

    @Test
    public void saveOnIdleInTheNewestIdePasses() throws Exception {
        // The older folder lacks the option; only IdeaIC2023.2 enables autoSaveIfInactive, and the
        // check passes.
        writeOptions("IdeaIC2022.1", "<application>\n</application>\n");
        writeOptions("IdeaIC2023.2", "<application>\n  <component name=\"GeneralSettings\">\n" +
                "    <option name=\"autoSaveIfInactive\" value=\"true\" />\n  </component>\n</application>\n");

        new SetupChecking(dir.resolve("src").toString()).check();
        assertEquals(TestCodeRunner.TestResult.Ok, runner.getSuccess(), runner.getMessages().toString());
    }

    @Test
    public void withoutTheOptionItPrintsItsError() throws Exception {
        writeOptions("IdeaIC2023.2", "<application>\n</application>\n");

        new SetupChecking(dir.resolve("src").toString()).check();
        assertEquals(TestCodeRunner.TestResult.Fail, runner.getSuccess());
        assertTrue(runner.getMessages().stream().anyMatch(m -> m.startsWith("Error: !!! Please enable")),
                runner.getMessages().toString());

        // Resetting to Unknown shows that a source folder that does not exist leaves the result
        // untouched and only adds a message.
        runner.setSuccess(TestCodeRunner.TestResult.Unknown);
        new SetupChecking(dir.resolve("missing").toString()).check();
        assertEquals(TestCodeRunner.TestResult.Unknown, runner.getSuccess());
        assertTrue(runner.getMessages().stream().anyMatch(m -> m.startsWith("!!! No ")));
    }
}
