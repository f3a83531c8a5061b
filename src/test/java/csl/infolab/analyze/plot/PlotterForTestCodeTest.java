/*
 * Runs PlotterForTestCode.main on one student's history over two days and checks the CSV of edit
 * counts per day and that a readable PNG is written.
 */
package csl.infolab.analyze.plot;

import csl.infolab.StudentHistory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

public class PlotterForTestCodeTest {
    @TempDir
    Path dir;

    @Test
    public void writesCountsPerDayAsCsvAndPng() throws Exception {
        // test2 is never run, so its row has no time
        Path student = new StudentHistory(dir.resolve("2024-alice"), StudentHistory.T0)
                .write("Calc.java", "class Calc {\n    int add(int a, int b) {\n        return a - b;\n    }\n}\n")
                .write("Ex01Test.java", "class Ex01Test {}\n")
                .revision()
                .test("Ex01Test", "test1", true)
                .later(Duration.ofDays(1))
                .write("Calc.java", "class Calc {\n    int add(int a, int b) {\n        return a + b;\n    }\n    int zero() { return 0; }\n}\n")
                .revision()
                .test("Ex01Test", "test3", true)
                .dir;
        Path csv = dir.resolve("out.csv");
        Path png = dir.resolve("out.png");

        // The arguments are the student folder, the CSV path and the PNG path. The header's first
        // cell is the folder name. Day 0 counts the two files saved first; day 1 counts one change
        // (the sign of add) and one insert (the new zero method).
        PlotterForTestCode.main(new String[] {student.toString(), csv.toString(), png.toString()});

        assertEquals(List.of(
                "2024-alice,change,delete,insert,save",
                "0: 12-01,0,0,0,2",
                "1: 12-02,1,0,1,1"), Files.readAllLines(csv));
        BufferedImage image = ImageIO.read(png.toFile());
        assertTrue(image.getWidth() > 0 && image.getHeight() > 0);
    }
}
