/*
 * Builds a stacked header panel for one recorded test run, with up to three rows: index and file
 * path, then time, elapsed duration and line-change counts, then exercise/test names and result.
 * Each part helper returns null when it has nothing to show, and createPane and addLinePane drop
 * nulls, so empty parts and empty rows vanish. Every bordered part registers a RoundBorderRefresh
 * in refreshList holding color suppliers. updateColorSet re-reads those suppliers and recolors the
 * time and line-count text, so a changed ColorSet shows without rebuilding the panel.
 */
package csl.infolab.analyze;

import csl.infolab.ColorSet;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * changes, failure/ok, time, method information
 */
public class FileHeaderPane extends JPanel {
    protected TestCodeMaps.TestCodeChanges changes;
    protected int num;
    protected String file;
    protected String testClass;
    protected String testMethod;
    protected OffsetDateTime time;
    protected Duration elapsed;
    protected Boolean success;
    protected ColorSet colorSet;
    /**
     * One entry per border made by createBorder; updateColorSet walks it to re-pull colors.
     */
    protected List<RoundBorderRefresh> refreshList = new ArrayList<>();

    /**
     * Kept so updateTimeColor and updateLinesColor can restyle the text after construction.
     */
    protected JTextComponent timeLabel;
    protected JTextComponent linesLabel;

    /**
     * Each is {offset, length} into the line-count text, or null when that count is absent; set by
     * paneLines and read by updateLinesColor.
     */
    protected int[] insRange;
    protected int[] chgRange;
    protected int[] delRange;

    public FileHeaderPane(ColorSet colorSet, TestCodeMaps.TestCodeChanges changes,
                          int num, String file, String testClass, String testMethod, OffsetDateTime time,
                          Duration elapsed, Boolean success) {
        this.colorSet = colorSet;
        this.changes = changes;
        this.num = num;
        this.file = file;
        this.testClass = testClass;
        this.testMethod = testMethod;
        this.time = time;
        this.elapsed = elapsed;
        this.success = success;

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        // First row: index, caption and path; the path is split into directory and name colors by
        // createLabelFile.
        addLinePane(createPane(
                createLabel("#" + num,  () -> colorSet.getColor(ColorSet.ColorType.FileHeaderIndex)),
                createLabel("File:", false),
                createLabelFile(file, () -> colorSet.getColor(ColorSet.ColorType.FileHeaderFileDefault))
                ));
        // createTime needs a non-null time and paneLines a non-null changes, since both
        // dereference them directly.
        addLinePane(createPane(
                createTime(time, elapsed),
                paneLines(changes)));
        // If there are no test names and no result, this row is null and skipped.
        addLinePane(createPane(
                createTestPane(testClass, testMethod, true),
                createResult(success)));


        // Caps the height at 150 px for layouts that honor maximum size, so the header is not
        // stretched vertically.
        setMaximumSize(new Dimension(4000, 150));
        setOpaque(false);
    }

    /**
     * The two update methods need timeLabel and linesLabel, which the constructor always sets.
     */
    public void updateColorSet() {
        updateTimeColor();
        updateLinesColor();
        refreshList.forEach(RoundBorderRefresh::update);
    }

    /**
     * Rebuilds from the same inputs, so the copy has its own components and refresh list.
     */
    public FileHeaderPane copy() {
        return new FileHeaderPane(colorSet, changes, num, file, testClass, testMethod, time, elapsed, success);
    }

    /**
     * With label true, each present name gets a caption before it; with both names null the result
     * is null and the caller drops it.
     */
    public JComponent createTestPane(String testClass, String testMethod, boolean label) {
        List<JComponent> parts = new ArrayList<>(2);
        if (testClass != null) {
            if (label) {
                parts.add(createLabel("Exercise:", false));
            }
            parts.add(createLabel(testClass, () -> colorSet.getExerciseColor(testClass)));
        }
        if (testMethod != null) {
            if (label) {
                parts.add(createLabel("Test:", false));
            }
            parts.add(
                    createLabel(testMethod, () -> colorSet.getColor(ColorSet.ColorType.FileHeaderTest)));
        }
        if (parts.isEmpty()) return null;
        else return createPane(parts);
    }

    /**
     * Date and time are formatted apart so updateTimeColor can color each span; the leading space
     * in the time pattern separates them in the joined text, and kk is the 1–24 hour.
     */
    static DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("uuuu/MM/dd (E)");
    static DateTimeFormatter formatterTime = DateTimeFormatter.ofPattern(" kk:mm:ss");

    /**
     * A null result means no outcome is known, so no result part is shown.
     */
    public JComponent createResult(Boolean result) {
        if (result == null) return null;
        if (result) {
            return createPane(createLabel("Result:", false),
                    createLabel("[OK]", () ->  colorSet.getColor(ColorSet.ColorType.FileHeaderResultOk)));
        } else {
            return createPane(createLabel("Result:", false),
                    createLabel("[Failure]", () -> colorSet.getColor(ColorSet.ColorType.FileHeaderResultFailure)));
        }
    }

    public JComponent createTime(OffsetDateTime time, Duration elapsed) {
        String dateStr = time.format(formatterDate);
        String timeStr = time.format(formatterTime);
        timeLabel = createStyledText(dateStr + timeStr, null);

        // Applies the day and hour colors once timeLabel exists.
        updateTimeColor();

        return createPane(createLabel("Time:", false),
                timeLabel,
                createDuration(elapsed));
    }

    /**
     * Re-formats with the same patterns to recover span lengths; e.g. if the date text is 16
     * chars, chars 0–15 get the day color and the rest the hour color.
     */
    private void updateTimeColor() {
        String dateStr = time.format(formatterDate);
        String timeStr = time.format(formatterTime);

        Color dayColor = colorSet.getDayColor(time);
        Color hourColor = colorSet.getHourColor(time);

        StyledDocument doc = ((StyledDocument) timeLabel.getDocument());
        SimpleAttributeSet attrs = new SimpleAttributeSet();

        StyleConstants.setForeground(attrs, dayColor);
        // replace true resets each span to just the foreground color.
        doc.setCharacterAttributes(0, dateStr.length(), attrs, true);

        StyleConstants.setForeground(attrs, hourColor);
        doc.setCharacterAttributes(dateStr.length(), timeStr.length(), attrs, true);
    }

    /**
     * Renders a readable breakdown on a colored badge, or null when elapsed is null or under one
     * second.
     */
    public JComponent createDuration(Duration elapsed) {
        if (elapsed == null) {
            return null;
        }
        // elapsed is reassigned below, so the lambda needs this unchanging copy to color by the
        // full duration.
        Duration fixedElapsed = elapsed;
        Supplier<Color> color = () -> {
            Color base = colorSet.getDurationColor(fixedElapsed);
            float[] rgba = base.getRGBColorComponents(null);
            // Alpha 0.4 keeps the duration color as a faint tint behind the text.
            return new Color(rgba[0], rgba[1], rgba[2], 0.4f);
        };

        // Each unit is taken off before the next; e.g. 90061 s gives " 1 days 1 hours 1 mins 1
        // secs". A negative duration passes none of the checks.
        StringBuilder buf = new StringBuilder();
        if (elapsed.toDays() > 0) {
            long days = elapsed.toDays();
            buf.append(" ").append(days).append(" days");
            elapsed = elapsed.minus(Duration.ofDays(days));
        }
        if (elapsed.toHours() > 0) {
            long hours = elapsed.toHours();
            buf.append(" ").append(hours).append(" hours");
            elapsed = elapsed.minus(Duration.ofHours(hours));
        }
        if (elapsed.toMinutes() > 0) {
            long minutes = elapsed.toMinutes();
            buf.append(" ").append(minutes).append(" mins");
            elapsed = elapsed.minus(Duration.ofMinutes(minutes));
        }
        if (elapsed.getSeconds() > 0) {
            long seconds = elapsed.getSeconds();
            buf.append(" ").append(seconds).append(" secs");
        }
        // Nothing appended means zero or sub-second elapsed, so no badge.
        if (buf.length() == 0) {
            return null;
        }
        return createLabel(buf.toString(), color);
    }

    private void addLinePane(JComponent comp) {
        if (comp != null) {
            add(comp);
        }
    }

    /**
     * Components that are null are skipped; if all are null the result is null.
     */
    public JPanel createPane(JComponent... comps) {
        return createPane(Arrays.asList(comps));
    }
    public JPanel createPane(List<JComponent> comps) {
        JPanel pane = new JPanel(new FlowLayout(FlowLayout.LEFT));
        pane.setOpaque(false);
        boolean added = false;
        for (JComponent c : comps) {
            if (c != null) {
                pane.add(c);
                added = true;
            }
        }
        if (!added) {
            return null;
        } else {
            // Caps row height at 32 px and left-aligns it within the vertical box layout.
            pane.setMaximumSize(new Dimension(1000, 32));
            pane.setAlignmentX(Component.LEFT_ALIGNMENT);
            return pane;
        }
    }

    /**
     * Plain caption; only round true gives it the rounded border, and every caller here passes
     * false.
     */
    public JLabel createLabel(String text, boolean round) {
        JLabel label = new JLabel(text);
        if (round) {
            label.setBorder(
                    createBorder(() -> colorSet.getColor(ColorSet.ColorType.FileHeaderBorder), null));
        }
        return label;
    }
    /**
     * Uses a read-only, transparent text field as a label so the border can paint the supplied
     * background color.
     */
    public JTextField createLabel(String text, Supplier<Color> color) {
        JTextField label = new JTextField(text);
        label.setEditable(false);
        label.setOpaque(false);
        label.setBorder(createBorder(() -> colorSet.getColor(ColorSet.ColorType.FileHeaderBorder), color));
        label.setFont(TestCodeFileView.getDefaultFont().deriveFont(12f));
        return label;
    }

    /**
     * Registering the refresh here is what lets updateColorSet recolor the border later.
     */
    public RoundBorder createBorder(Supplier<Color> stroke, Supplier<Color> background) {
        RoundBorderRefresh refresh = new RoundBorderRefresh(stroke, background);
        refreshList.add(refresh);
        return refresh.getBorder();
    }

    /**
     * Pairs a RoundBorder with suppliers so its colors can be re-read on demand.
     */
    public static class RoundBorderRefresh {
        Supplier<Color> strokeColor;
        Supplier<Color> backgroundColor;

        RoundBorder border;
        public RoundBorderRefresh(Supplier<Color> strokeColor,
                                  Supplier<Color> backgroundColor) {
            this.strokeColor = strokeColor;
            this.backgroundColor = backgroundColor;
            // Starts with no colors; the update call below fills them from the suppliers.
            this.border = new RoundBorder(null, null);
            update();
        }
        public RoundBorder getBorder() {
            return border;
        }
        /**
         * A null supplier leaves that color as it is, so a border without background stays
         * unfilled.
         */
        public void update() {
            if (backgroundColor != null) {
                border.setBackgroundColor(backgroundColor.get());
            }
            if (strokeColor != null) {
                border.setStrokeColor(strokeColor.get());
            }
        }
    }

    /**
     * Splits a path at its last separator: for "src/a/B.java" sepIndex becomes 6, so "B.java" gets
     * the file color and "src/a/" the directory color.
     */
    public JTextComponent createLabelFile(String text, Supplier<Color> color) {
        JTextComponent label = createStyledText(text, color);
        StyledDocument doc = ((StyledDocument)label.getDocument());

        SimpleAttributeSet attrs = new SimpleAttributeSet();
        StyleConstants.setForeground(attrs, colorSet.getColor(ColorSet.ColorType.FileHeaderFile));
        int sepIndex = text.lastIndexOf('/');
        if (sepIndex == -1) {
            // A backslash is searched only when the path has no forward slash.
            sepIndex = text.lastIndexOf('\\');
        }
        if (sepIndex != -1) {
            ++sepIndex;
        }
        doc.setCharacterAttributes(
                sepIndex, text.length() - sepIndex,
                attrs, true);
        if (sepIndex != -1) {
            StyleConstants.setForeground(attrs, colorSet.getColor(ColorSet.ColorType.FileHeaderDir));
            doc.setCharacterAttributes(
                    0, sepIndex,
                    attrs, true);
        }
        return label;
    }

    public JTextComponent createStyledText(String text, Supplier<Color> color) {
        JTextComponent label = new JTextPane();
        label.setDocument(new DefaultStyledDocument());
        label.setText(text);
        label.setBorder(
                createBorder(() -> colorSet.getColor(ColorSet.ColorType.FileHeaderBorder), color));
        label.setFont(TestCodeFileView.getDefaultFont().deriveFont(12f));
        label.setEditable(false);
        return label;
    }

    /**
     * Builds text like "120: +3 *2" (120 lines, 3 inserted, 2 changed), recording insRange {5,2}
     * and chgRange {7,3} for coloring; the changed and deleted ranges include their leading space.
     */
    private JComponent paneLines(TestCodeMaps.TestCodeChanges changes) {
        // linesLabel is set before any early return so updateLinesColor always has a document.
        linesLabel = createStyledText("", null);
        StyledDocument doc = ((StyledDocument) linesLabel.getDocument());
        insRange = null;
        chgRange = null;
        delRange = null;

        StringBuilder buf = new StringBuilder();
        // When currentData is false nothing is appended and the pane is null.
        if (changes.currentData) {
            buf.append(changes.lines);
            if (!changes.insertedLines.isEmpty() ||
                !changes.changedLines.isEmpty() ||
                !changes.deletedLines.isEmpty()) {
                buf.append(": ");
            }
            if (!changes.insertedLines.isEmpty()) {
                int from = buf.length();
                buf.append("+").append(changes.insertedLines.size());
                int len = buf.length() - from;
                insRange = new int[] {from, len};
            }
            if (!changes.changedLines.isEmpty()) {
                int from = buf.length();
                buf.append(" *").append(changes.changedLines.size());
                int len = buf.length() - from;
                chgRange = new int[] {from, len};
            }
            if (!changes.deletedLines.isEmpty()) {
                int from = buf.length();
                buf.append(" -").append(changes.deletedLines.size());
                int len = buf.length() - from;
                delRange = new int[] {from, len};
            }
        }
        if (buf.length() == 0) {
            return null;
        }
        // Insertion into a fresh document at offset 0 is not expected to fail; any failure is
        // rethrown unchecked.
        try {
            doc.insertString(0, buf.toString(), null);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

        updateLinesColor();

        return createPane(createLabel("Lines:", false), linesLabel);
    }

    /**
     * replace false merges the foreground into existing attributes; ranges are set only by
     * paneLines.
     */
    private void updateLinesColor() {
        SimpleAttributeSet attrs = new SimpleAttributeSet();

        StyledDocument doc = ((StyledDocument) linesLabel.getDocument());
        if (insRange != null) {
            StyleConstants.setForeground(attrs, colorSet.getColor(ColorSet.ColorType.DiffInsert));
            doc.setCharacterAttributes(insRange[0], insRange[1], attrs, false);
        }
        if (chgRange != null) {
            StyleConstants.setForeground(attrs, colorSet.getColor(ColorSet.ColorType.DiffChange));
            doc.setCharacterAttributes(chgRange[0], chgRange[1], attrs, false);
        }
        if (delRange != null) {
            StyleConstants.setForeground(attrs, colorSet.getColor(ColorSet.ColorType.DiffDelete));
            doc.setCharacterAttributes(delRange[0], delRange[1], attrs, false);
        }
    }
}
