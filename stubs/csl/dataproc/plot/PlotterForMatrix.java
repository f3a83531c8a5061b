/*
 * Stand-in for PlotterForMatrix of the csl.dataproc plotting library, which no registry serves.
 * Only the members that infolab calls: it keeps a matrix of numbers with a header row and
 * row labels, saves it as CSV, and draws it as a PNG grid of cells shaded by value.
 */
package csl.dataproc.plot;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class PlotterForMatrix {
    protected List<List<Object>> data = new ArrayList<>();
    protected boolean headerRow;
    protected boolean headerColumn;
    protected int maxValue = Integer.MAX_VALUE;
    protected boolean logarithm;

    protected int cellWidth = 60;
    protected int cellHeight = 20;

    /**
     * @param data rows of cells
     * @param headerRow row 0 holds the column labels
     * @param headerColumn column 0 holds the row labels
     */
    public void setData(List<List<Object>> data, boolean headerRow, boolean headerColumn) {
        this.data = data;
        this.headerRow = headerRow;
        this.headerColumn = headerColumn;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public void setLogarithm(boolean logarithm) {
        this.logarithm = logarithm;
    }

    public void saveCsv(Path file) {
        try {
            List<String> lines = data.stream()
                    .map(row -> row.stream()
                            .map(this::toCsvCell)
                            .collect(Collectors.joining(",")))
                    .collect(Collectors.toList());
            Files.write(file, lines, StandardCharsets.UTF_8);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    protected String toCsvCell(Object cell) {
        String s = String.valueOf(cell);
        if (s.contains(",") || s.contains("\"") || s.contains("\n")) {
            return "\"" + s.replace("\"", "\"\"") + "\"";
        } else {
            return s;
        }
    }

    public void savePlot(Path file) {
        try {
            BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
            Graphics2D pg = probe.createGraphics();
            FontMetrics fm = pg.getFontMetrics();
            int labelWidth = 0;
            if (headerColumn) {
                for (List<Object> row : data) {
                    labelWidth = Math.max(labelWidth, fm.stringWidth(String.valueOf(row.get(0))) + 10);
                }
            }
            pg.dispose();

            int cols = data.stream().mapToInt(List::size).max().orElse(0) - (headerColumn ? 1 : 0);
            int width = labelWidth + Math.max(cols, 1) * cellWidth;
            int height = Math.max(data.size(), 1) * cellHeight;
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(Color.white);
            g.fillRect(0, 0, width, height);

            for (int r = 0; r < data.size(); ++r) {
                List<Object> row = data.get(r);
                int y = r * cellHeight;
                for (int c = 0; c < row.size(); ++c) {
                    Object cell = row.get(c);
                    boolean label = (headerRow && r == 0) || (headerColumn && c == 0);
                    int x = headerColumn ? (c == 0 ? 0 : labelWidth + (c - 1) * cellWidth) : c * cellWidth;
                    int w = (headerColumn && c == 0) ? labelWidth : cellWidth;
                    if (!label && cell instanceof Number) {
                        float shade = shade(((Number) cell).doubleValue());
                        g.setColor(new Color(1f - shade, 1f - shade * 0.6f, 1f));
                        g.fillRect(x, y, w, cellHeight);
                    }
                    g.setColor(Color.lightGray);
                    g.drawRect(x, y, w - 1, cellHeight - 1);
                    g.setColor(Color.black);
                    g.drawString(String.valueOf(cell), x + 4, y + cellHeight - 6);
                }
            }
            g.dispose();
            ImageIO.write(image, "png", file.toFile());
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /** @return 0 (none) to 1 (the max value or more) */
    protected float shade(double value) {
        double max = maxValue;
        double v = Math.max(0, Math.min(value, max));
        if (max <= 0) {
            return 0;
        } else if (logarithm) {
            return (float) (Math.log1p(v) / Math.log1p(max));
        } else {
            return (float) (v / max);
        }
    }
}
