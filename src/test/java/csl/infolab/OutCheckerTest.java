/*
 * Checks OutChecker by printing to System.out and queuing System.in lines, then comparing what was
 * captured or what a reader gets back; each assertion consumes the output it compared, so a later
 * check sees only newer lines.
 */
package csl.infolab;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import static org.junit.jupiter.api.Assertions.*;

public class OutCheckerTest {
    OutChecker checker = new OutChecker(AssertionError::new);

    @AfterEach
    public void tearDown() {
        checker.close();
    }

    @Test
    public void capturesAndComparesOutput() {
        System.out.println("hello");
        System.out.println("world");
        checker.assertOutput("hello", "world");

        System.out.println("again");
        AssertionError e = assertThrows(AssertionError.class, () -> checker.assertOutput("hello"));
        // The message holds only "again", so the earlier assertOutput already took hello and world
        // away.
        assertEquals("Expected: 'hello\n' Actual:'again\n'", e.getMessage());

        System.out.println("a");
        System.out.println("b");
        System.out.println("c");
        // Parts may have other lines between them: b is skipped here.
        checker.assertOutputParts("a", "c");
        System.out.println("c");
        System.out.println("a");
        // Now the captured text is c then a, so parts that must appear in order do not match.
        assertThrows(AssertionError.class, () -> checker.assertOutputParts("a", "c"));
    }

    @Test
    public void inputsAreReadInOrder() throws Exception {
        String longLine = "x".repeat(3000);
        checker.input("first");
        checker.input("second");
        // larger than the buffer: it grows and keeps what is not read yet
        checker.input(longLine);
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        assertEquals("first", reader.readLine());
        assertEquals("second", reader.readLine());
        assertEquals(longLine, reader.readLine());
        assertNull(reader.readLine());
    }
}
