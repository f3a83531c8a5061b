/*
 * Builds a Swing panel that shows one source file for a group of test-log events: a file header,
 * the file text beside a line-number gutter whose lines are background-colored by kind of change,
 * and one message pane per distinct test runner. Construction runs in a fixed order. initSources
 * fills the full SourceDoc and derives a second SourceDoc holding only the highlighted lines.
 * initMessagePanes folds the runner results into success and the class and method names, and
 * initFileHeaderPane then reads those together with source.changes. Afterwards, setSourceDocument
 * swaps which document pair sits in contentPane, and updateColorSet re-applies the ColorSet to
 * every part.
 */
package csl.infolab.analyze;

import csl.infolab.ColorSet;
import csl.infolab.TestCodeRunner;
import csl.infolab.TestHistoryFile;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.TabSet;
import javax.swing.text.TabStop;

/**
 * The panel stacks its children vertically. The file header is added during init before
 * contentPane, so it sits above the code view and the message panes.
 */
public class TestCodeFileView extends JPanel {
    /**
     * Only the first event is read for the file, its index and its time, while the runners of
     * every event feed the message panes.
     */
    List<TestCodeLogEvent> events;
    JTextPane textPane;
    JTextPane linePane;
    /**
     * Cached by getDefaultFont and shared by every instance and by every document
     * getDefaultDocument builds.
     */
    static Font defaultFont;
    JTextPane extractedTextPane;
    JTextPane extractedLinePane;

    FileHeaderPane fileHeaderPane;
    List<MessagePane> messagePanes;
    List<TestNameHeader> testHeaders;

    protected ColorSet colorSet;
    /**
     * Full file with all lines; extractedSource below is derived from it by getChangeLines and
     * holds only the highlighted lines.
     */
    SourceDoc source;
    SourceDoc extractedSource;
    boolean changeLinesOnly;

    JComponent contentPane;

    String testClassName, testMethodName;
    /**
     * Stays null when no event has any runner; otherwise it is true only if every distinct runner
     * succeeded.
     */
    Boolean success;

    /**
     * Reads the text for the first event; getLines fills lineRanges with one {offset, length} pair
     * per line as a side effect, and the list is then kept by SourceDoc.
     */
    public TestCodeFileView(ColorSet colorSet, TestCodeMaps maps, List<TestCodeLogEvent> events, boolean changeLinesOnly) {
        TestCodeLogEvent event = events.get(0);
        ArrayList<int[]> lineRanges = new ArrayList<>();
        String text = maps.getLines(event, lineRanges);
        lineRanges.trimToSize();
        TestCodeMaps.TestCodeChanges changes = maps.getChanges(event);
        init(colorSet, text, lineRanges, changes, events, changeLinesOnly);
    }

    public TestCodeFileView(ColorSet colorSet, String text, List<int[]> lineRanges,
                            TestCodeMaps.TestCodeChanges changes, List<TestCodeLogEvent> events, boolean changeLinesOnly) {
        init(colorSet, text, lineRanges, changes, events, changeLinesOnly);
    }

    /**
     * The steps depend on each other: initFileHeaderPane reads source.changes, set by initSources,
     * and testClassName, testMethodName and success, set by initMessagePanes, so both must run
     * first.
     */
    public void init(ColorSet colorSet, String text, List<int[]> lineRanges,
                        TestCodeMaps.TestCodeChanges changes, List<TestCodeLogEvent> events, boolean changeLinesOnly) {
        this.colorSet = colorSet;
        this.events = events;

        initPanel();


        // Each pane gets its own styled document here. initSources then fills the full-file
        // documents and re-points the extracted panes at the documents built by getChangeLines.
        textPane = new JTextPane(getDefaultDocument(false));
        textPane.setEditable(false);
        textPane.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        linePane = new JTextPane(getDefaultDocument(true));
        linePane.setEditable(false);

        extractedTextPane = new JTextPane(getDefaultDocument(false));
        extractedTextPane.setEditable(false);
        extractedTextPane.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        extractedLinePane = new JTextPane(getDefaultDocument(true));
        extractedLinePane.setEditable(false);

        initSources(text, lineRanges, changes);


        // contentPane starts with the full-file pair; the setSourceDocument call at the end may
        // swap in the extracted pair.
        contentPane = new JPanel(new BorderLayout());
        contentPane.add(linePane, BorderLayout.WEST);
        contentPane.add(textPane);

        initMessagePanes();

        initFileHeaderPane();

        add(contentPane);

        contentPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        messagePanes.forEach(mp -> {
            add(mp);
            mp.setAlignmentX(Component.LEFT_ALIGNMENT);
            // Capping the maximum height at the preferred height keeps BoxLayout from stretching a
            // message pane vertically while it can still fill the width.
            mp.setMaximumSize(new Dimension(Integer.MAX_VALUE, mp.getPreferredSize().height));
        });

        setSourceDocument(changeLinesOnly);
    }

    private void initPanel() {
        setAlignmentX(Component.LEFT_ALIGNMENT);
        setAlignmentY(Component.TOP_ALIGNMENT);

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setOpaque(true);
        setBackground(Color.white);
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(5, 10, 5, 10),
                BorderFactory.createCompoundBorder(
                        new ShadowBorder(),
                        BorderFactory.createEmptyBorder(12, 12, 12, 12))));
    }

    /**
     * The extracted SourceDoc is cut out of the full one, so source must hold its text first.
     * set() then attaches each document pair to its panes and records the preferred sizes that
     * setSourceDocument uses.
     */
    private void initSources(String text, List<int[]> lineRanges, TestCodeMaps.TestCodeChanges changes) {
        source = new SourceDoc(changes, (StyledDocument) textPane.getDocument(),
                (StyledDocument) linePane.getDocument(), lineRanges, text);
        source.updateColor(colorSet);

        extractedSource = source.getChangeLines();
        extractedSource.updateColor(colorSet);

        source.set(textPane, linePane, colorSet);
        extractedSource.set(extractedTextPane, extractedLinePane, colorSet);


        textPane.repaint();
        linePane.repaint();
        extractedTextPane.repaint();
        extractedLinePane.repaint();
    }

    /**
     * Builds one MessagePane, topped by a TestNameHeader, for each runner of all events. Along the
     * way it combines the runners' results and their class and method names into the values the
     * file header shows.
     */
    private void initMessagePanes() {
        testHeaders = new ArrayList<>();
        messagePanes = new ArrayList<>(events.size());
        String clsName = null, mthName = null;
        // distinct() keeps a single entry for a runner shared by several events, so each test gets
        // one pane.
        for (TestCodeRunner runner : events.stream()
                .flatMap(e -> e.getRunners().stream())
                .distinct().collect(Collectors.toList())) {
            boolean runnerSuccess = runner.isSuccess();
            // Once a failure sets success to false it is never overwritten. For example, runners
            // true, false, true give false.
            if (success == null || success) {
                success = runnerSuccess;
            }
            List<String> messages = new ArrayList<>();

            String className = runner.getTestMethod().getClassName();
            String methodName = runner.getTestMethod().getName();
            // Strips the package, so "a.b.FooTest" becomes "FooTest". With no dot, lastIndexOf
            // returns -1 and the whole name is kept.
            int dotIndex = className.lastIndexOf('.');
            className = className.substring(dotIndex + 1);

            messages.addAll(runner.getMessages());

            MessagePane messagePane = new MessagePane(colorSet, messages, runnerSuccess);
            TestNameHeader testHeader = new TestNameHeader(colorSet, className, methodName, runnerSuccess, runner.getTime());
            testHeaders.add(testHeader);

            messagePane.add(testHeader, BorderLayout.NORTH);

            messagePanes.add(messagePane);

            // When names differ, the latest one is kept with a "..." prefix. Runners from A then B
            // yield "...B", and a third from B still yields "...B", because "...B" is not equal to
            // "B".
            if (clsName == null) {
                clsName = className;
            } else if (!clsName.equals(className)) {
                clsName = "..." + className;
            }
            if (mthName == null) {
                mthName = methodName;
            } else if (!mthName.equals(methodName)) {
                mthName = "..." + methodName;
            }
        }
        testClassName = clsName;
        testMethodName = mthName;
    }

    /**
     * "E" is the short day-of-week name. "HH" in formatterTime is a 0-23 hour, and the leading
     * space separates the time from the date when the two are joined.
     */
    static DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("uuuu/MM/dd (E)");
    static DateTimeFormatter formatterTime = DateTimeFormatter.ofPattern(" HH:mm:ss");

    /**
     * A row of read-only rounded labels for a test's class, method and optional run time. Text
     * color follows the test's result, and every label border is re-colored by updateColorSet.
     */
    public static class TestNameHeader extends JPanel {
        protected ColorSet colorSet;
        protected JTextField classField;
        protected JTextField methodField;
        protected JTextField timeField;
        protected List<FileHeaderPane.RoundBorderRefresh> borderRefreshes = new ArrayList<>();
        protected boolean success;

        public TestNameHeader(ColorSet colorSet, String className, String methodName, boolean isSuccess) {
            this.success = isSuccess;
            this.colorSet = colorSet;
            setOpaque(false);
            setLayout(new FlowLayout(FlowLayout.LEFT));

            if (className != null) {
                // The background is handed over as a Supplier, so it can be read again from the
                // current ColorSet when the border refreshes.
                classField = createLabel(className, () -> this.colorSet.getExerciseColor(className));
                add(classField);
            }

            if (methodName != null) {
                methodField = createLabel(methodName,
                        () -> colorSet.getColor(ColorSet.ColorType.FileHeaderTest));
                add(methodField);
            }

            updateColorSet();
        }

        /**
         * Calls updateColorSet a second time because the call in the delegated constructor ran
         * before timeField existed, so the time label would miss its foreground color.
         */
        public TestNameHeader(ColorSet colorSet, String className, String methodName, boolean isSuccess, OffsetDateTime time) {
            this(colorSet, className, methodName, isSuccess);

            if (time != null) {
                String dateStr = time.format(formatterDate);
                String timeStr = time.format(formatterTime);
                timeField = createLabel(dateStr + timeStr,
                        () -> colorSet.getColor(ColorSet.ColorType.FileHeaderTest));
                add(timeField);
            }

            updateColorSet();
        }

        /**
         * Returns a non-editable, transparent text field whose font is the shared default font
         * derived to 12 points, framed by a registered round border.
         */
        public JTextField createLabel(String text, Supplier<Color> color) {
            JTextField label = new JTextField(text);
            label.setEditable(false);
            label.setOpaque(false);
            label.setBorder(createBorder(
                    () -> colorSet.getColor(ColorSet.ColorType.FileHeaderBorder),
                    color));
            label.setFont(getDefaultFont().deriveFont(12f));
            return label;
        }

        /**
         * Registers every border in borderRefreshes, the list that updateColorSet walks. A border
         * made without this method would keep its first colors.
         */
        public RoundBorder createBorder(Supplier<Color> stroke, Supplier<Color> background) {
            FileHeaderPane.RoundBorderRefresh refresh = new FileHeaderPane.RoundBorderRefresh(stroke, background);
            borderRefreshes.add(refresh);
            return refresh.getBorder();
        }

        /**
         * The foreground is the OK color for a passing test and the failure color otherwise,
         * applied to whichever of the three labels exist.
         */
        public void updateColorSet() {
            final Color foregroundColor;
            if (success) {
                foregroundColor = colorSet.getColor(ColorSet.ColorType.MessageOkForeground);
            } else {
                foregroundColor = colorSet.getColor(ColorSet.ColorType.MessageFailureForeground);

            }
            if (classField != null) {
                classField.setForeground(foregroundColor);
            }
            if (methodField != null) {
                methodField.setForeground(foregroundColor);
            }
            if (timeField != null) {
                timeField.setForeground(foregroundColor);
            }

            borderRefreshes.forEach(FileHeaderPane.RoundBorderRefresh::update);
        }
    }

    /**
     * The header takes the first event's index, file path and file time, the elapsed time kept in
     * source.changes, the combined test names and the combined result.
     */
    private void initFileHeaderPane() {
        TestCodeLogEvent e = getEvent();
        fileHeaderPane = new FileHeaderPane(colorSet, source.changes, e.getEventIndex(),
                TestHistoryFile.toPathFromFile(e.getFile().getFile()), testClassName, testMethodName, e.getFile().getTime(), getElapsed(), success);
        add(fileHeaderPane);
        fileHeaderPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The height cap stops BoxLayout from giving the header spare vertical space.
        fileHeaderPane.setMaximumSize(new Dimension(Integer.MAX_VALUE, fileHeaderPane.getPreferredSize().height));
    }

    public FileHeaderPane getFileHeaderPane() {
        return fileHeaderPane;
    }

    public TestCodeLogEvent getEvent() {
        return events.get(0);
    }

    /**
     * The elapsed time shown is the previousTime of the changes for the first event.
     */
    private Duration getElapsed() {
        return source.changes.previousTime;
    }

    /**
     * Re-applies colors to every part after the ColorSet changes, including the line highlights of
     * both the full and the extracted documents.
     */
    public void updateColorSet() {
        messagePanes.forEach(MessagePane::updateColorSet);
        if (fileHeaderPane != null) {
            fileHeaderPane.updateColorSet();
        }
        testHeaders.forEach(TestNameHeader::updateColorSet);
        source.updateColor(colorSet);
        extractedSource.updateColor(colorSet);
    }

    /**
     * Builds an empty document with 20 tab stops and the default font. With line set, it builds
     * the gutter style instead: gray, right-aligned text, so numbers of different widths line up
     * on their last digit.
     */
    public static StyledDocument getDefaultDocument(boolean line) {
        DefaultStyledDocument doc = new DefaultStyledDocument();
        SimpleAttributeSet attributes = new SimpleAttributeSet();
        // The stops sit every tabWidth, which gives positions 20, 40, … 400 for the 20 stops.
        float tabWidth = 20;
        TabStop[] tabStops = new TabStop[20];
        for (int i = 0, l = tabStops.length; i < l; ++i) {
            tabStops[i] = new TabStop((i + 1) * tabWidth);
        }
        TabSet tabSet = new TabSet(tabStops);
        StyleConstants.setTabSet(attributes, tabSet);
        if (line) {
            StyleConstants.setForeground(attributes, Color.gray);
            StyleConstants.setAlignment(attributes, StyleConstants.ALIGN_RIGHT);
        }
        Font font = getDefaultFont();
        StyleConstants.setFontFamily(attributes, font.getFamily());
        StyleConstants.setFontSize(attributes, font.getSize());
        // Offset 0 and length 0 on the still-empty document target its single initial paragraph,
        // and replace=true drops any attributes it already had.
        doc.setParagraphAttributes(0, 0, attributes, true);
        return doc;
    }

    /**
     * Creates the font on the first call and returns the same instance afterwards.
     */
    public static Font getDefaultFont() {
        if (defaultFont != null) {
            return defaultFont;
        }
        // Uses Menlo when the os.name system property contains "Mac" and the logical Monospaced
        // font elsewhere, 11 points in both cases.
        if (System.getProperty("os.name").contains("Mac")) {
            defaultFont = new Font("Menlo", Font.PLAIN, 11);
        } else {
            defaultFont = new Font("Monospaced", Font.PLAIN, 11);
        }
        return defaultFont;
    }

    /**
     * Shows the extracted changed-lines pair when extracted is true, and the full-file pair
     * otherwise.
     */
    public void setSourceDocument(boolean extracted) {
        Dimension prefSize;
        if (extracted) {
            prefSize = extractedSource.getPreferredSize();
            // removeAll comes before the adds so that only one pair is ever in contentPane.
            contentPane.removeAll();
            contentPane.add(extractedLinePane, BorderLayout.WEST);
            contentPane.add(extractedTextPane);
        } else {
            prefSize = source.getPreferredSize();
            contentPane.removeAll();
            contentPane.add(linePane, BorderLayout.WEST);
            contentPane.add(textPane);
        }
        changeLinesOnly = extracted;
        // The preferred height is the recorded text height plus 16, while the maximum is the bare
        // height. For example, a recorded height of 300 gives a preferred height of 316 and a
        // maximum of 300. The width comes from contentPane's current preferred size.
        contentPane.setPreferredSize(new Dimension(contentPane.getPreferredSize().width, prefSize.height + 16));
        contentPane.setMaximumSize(new Dimension(Short.MAX_VALUE, prefSize.height));
        // Recomputed after contentPane changes so the whole view's height cap follows its new
        // preferred height.
        setMaximumSize(new Dimension(Short.MAX_VALUE, getPreferredSize().height));

        textPane.repaint();
        linePane.repaint();
        extractedTextPane.repaint();
        extractedLinePane.repaint();
    }


    public boolean isChangeLinesOnly() {
        return changeLinesOnly;
    }

    /**
     * Holds a text document and its line-number document, the {offset, length} range of every line
     * in each, and the change lists used to color those lines.
     */
    public static class SourceDoc {
        protected TestCodeMaps.TestCodeChanges changes;
        protected StyledDocument document;
        protected StyledDocument lineNumberDocument;
        /**
         * Indexed by the 0-based line number used in the change lists.
         */
        protected List<int[]> lineRanges;
        protected List<int[]> lineNumberRanges;
        /**
         * Recorded by the first set() call only; later calls keep the first sizes.
         */
        protected Dimension preferredSize;
        protected Dimension linePreferredSize;
        protected boolean extracted;

        /**
         * Takes documents that are already filled and ranges that are already known.
         * getChangeLines uses it, so no setLineNumbers call runs and its gutter gets no markers.
         */
        public SourceDoc(TestCodeMaps.TestCodeChanges changes, StyledDocument document, StyledDocument lineNumberDocument, List<int[]> lineRanges, List<int[]> lineNumberRanges) {
            this.changes = changes;
            this.document = document;
            this.lineNumberDocument = lineNumberDocument;
            this.lineRanges = lineRanges;
            this.lineNumberRanges = lineNumberRanges;
        }

        /**
         * Replaces the whole content of document with text, then builds the gutter. An exception
         * while editing is only printed.
         */
        public SourceDoc(TestCodeMaps.TestCodeChanges changes, StyledDocument document, StyledDocument lineNumberDocument, List<int[]> lineRanges, String text) {
            this.changes = changes;
            this.document = document;
            this.lineNumberDocument = lineNumberDocument;
            this.lineRanges = lineRanges;

            try {
                document.remove(0, document.getLength());
                document.insertString(0, text, null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            setLineNumbers();
        }

        /**
         * Writes the 1-based numbers, with a marker, into the gutter. For three lines with index 1
         * changed, the text is "1\n*2\n3\n" and the ranges are {0,2}, {2,3} and {5,2}.
         */
        public void setLineNumbers() {
            try {
                ArrayList<int[]> numberRanges = new ArrayList<>();
                StringBuilder buf = new StringBuilder();
                for (int i = 1, l = this.lineRanges.size(); i <= l; ++i) {
                    int start = buf.length();
                    int index = i - 1;
                    // A line in both changedLines and insertedLines gets "*", because the inserted
                    // test is skipped.
                    if (changes.changedLines.contains(index)) {
                        buf.append("*");
                    } else if (changes.insertedLines.contains(index)) {
                        buf.append("+");
                    }
                    buf.append(i).append("\n");
                    int end = buf.length();
                    // The range covers the marker, the digits and the newline, so coloring a
                    // gutter line colors its marker too.
                    numberRanges.add(new int[]{start, end - start});
                }
                numberRanges.trimToSize();
                lineNumberRanges = numberRanges;
                lineNumberDocument.remove(0, lineNumberDocument.getLength());
                lineNumberDocument.insertString(0, buf.toString(), null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        /**
         * Points both components at this pair's documents and colors them; the components'
         * preferred sizes are read only after the text is in place.
         */
        public void set(JTextComponent textPane, JTextComponent linePane, ColorSet colorSet) {
            textPane.setDocument(document);
            linePane.setDocument(lineNumberDocument);
            updateColor(colorSet);
            if (preferredSize == null) {
                preferredSize = textPane.getPreferredSize();
                linePreferredSize = linePane.getPreferredSize();
            }
        }
        public void updateColor(ColorSet colorSet) {
            coloringLines(document, changes, lineRanges, colorSet);
            coloringLines(lineNumberDocument, changes, lineNumberRanges, colorSet);
        }

        /**
         * Applies the four change kinds in a fixed order. A line listed under more than one kind
         * ends with the background of the last of them, so will-be-changed overrides
         * will-be-deleted, which overrides inserted, which overrides changed.
         */
        public void coloringLines(StyledDocument doc, TestCodeMaps.TestCodeChanges changes, List<int[]> lineRanges, ColorSet colorSet) {
            coloringLines(doc, changes.changedLines, lineRanges,
                    colorSet.getColor(ColorSet.ColorType.DiffHighlightChange));
            coloringLines(doc, changes.insertedLines, lineRanges,
                    colorSet.getColor(ColorSet.ColorType.DiffHighlightInsert));
            coloringLines(doc, changes.willBeDeletedLines, lineRanges,
                    colorSet.getColor(ColorSet.ColorType.DiffHighlightWillBeDeleted));
            coloringLines(doc, changes.willBeChangedLines, lineRanges,
                    colorSet.getColor(ColorSet.ColorType.DiffHighlightWillBeChanged));
        }

        public void coloringLines(StyledDocument doc, List<Integer> lines, List<int[]> lineRanges, Color color) {
            try {
                SimpleAttributeSet sas = new SimpleAttributeSet();
                StyleConstants.setBackground(sas, color);
                lines.forEach(i -> {
                    // An index past the last range uses an offset at the document end instead of
                    // calling lineRanges.get, which would throw.
                    int[] range = i < lineRanges.size() ? lineRanges.get(i) : new int[]{doc.getLength(), doc.getLength()};
                    doc.setCharacterAttributes(range[0], range[1], sas, false);
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        public SourceDoc getChangeLines() {
            // A line listed under several kinds keeps only the last one put, matching the override
            // order used when coloring.
            Map<Integer, ColorSet.ColorType> extractedLines = new LinkedHashMap<>();
            put(extractedLines, changes.changedLines, ColorSet.ColorType.DiffHighlightChange);
            put(extractedLines, changes.insertedLines, ColorSet.ColorType.DiffHighlightInsert);
            put(extractedLines, changes.willBeDeletedLines, ColorSet.ColorType.DiffHighlightWillBeDeleted);
            put(extractedLines, changes.willBeChangedLines, ColorSet.ColorType.DiffHighlightWillBeChanged);

            List<Integer> exLineNums = new ArrayList<>(extractedLines.keySet());
            exLineNums.sort(Comparator.naturalOrder());
            ArrayList<Integer> changeNums = new ArrayList<>();
            ArrayList<Integer> insertNums = new ArrayList<>();
            ArrayList<Integer> willBeDelNums = new ArrayList<>();
            ArrayList<Integer> willBeChangeNums = new ArrayList<>();

            StringBuilder exText = new StringBuilder();
            List<int[]> exLineRanges = new ArrayList<>(exLineNums.size());
            StringBuilder exLineNumText = new StringBuilder();
            List<int[]> exLineNumRanges = new ArrayList<>(exLineNums.size());
            int i = 0;
            for (int line : exLineNums) {
                // Lines outside the document are skipped, but i still advances for them, since the
                // increment sits outside the check.
                if (line >= 0 && line < lineRanges.size()) {
                    int[] range = lineRanges.get(line);
                    try {
                        String source = document.getText(range[0], range[1]);
                        int exLineStart = exText.length();
                        // The last line of a file may lack a newline; adding one keeps the next
                        // extracted line from joining it.
                        if (!source.endsWith("\n")) {
                            source = source + "\n";
                        }
                        exText.append(source);
                        exLineRanges.add(new int[]{exLineStart, source.length()});
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // line numbers are shown 1-based, as in the full view
                    String lineNumText = Integer.toString(line + 1) + "\n";
                    int exLineNumStart = exLineNumText.length();
                    exLineNumText.append(lineNumText);
                    exLineNumRanges.add(new int[]{exLineNumStart, lineNumText.length()});

                    // Each map key holds exactly one kind, so each copied line lands in exactly
                    // one of the four index lists.
                    switch (extractedLines.get(line)) {
                        case DiffHighlightChange:
                            changeNums.add(i); break;
                        case DiffHighlightInsert:
                            insertNums.add(i); break;
                        case DiffHighlightWillBeDeleted:
                            willBeDelNums.add(i); break;
                        case DiffHighlightWillBeChanged:
                            willBeChangeNums.add(i); break;
                        default:
                            break;
                    }
                }
                ++i;
            }
            changeNums.trimToSize();
            insertNums.trimToSize();
            willBeDelNums.trimToSize();
            willBeChangeNums.trimToSize();

            // The line indexes passed here count positions in the extracted text, not lines of the
            // full file; the times are carried over unchanged.
            TestCodeMaps.TestCodeChanges exChanges = new TestCodeMaps.TestCodeChanges(changes.currentData,
                    changeNums, insertNums, Collections.emptyList(), willBeChangeNums, willBeDelNums, changes.lines,
                    changes.previousTime, changes.nextTime);
            StyledDocument exDoc = getDefaultDocument(false);
            StyledDocument exLineNumDoc = getDefaultDocument(true);
            try {
                exDoc.insertString(0, exText.toString(), null);
                exLineNumDoc.insertString(0, exLineNumText.toString(), null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The extracted ranges and gutter text are passed in directly, so the original numbers
            // are kept instead of being renumbered from 1.
            SourceDoc exSource = new SourceDoc(exChanges, exDoc,
                    exLineNumDoc, exLineRanges, exLineNumRanges);
            exSource.extracted = true;
            return exSource;
        }

        /**
         * Maps every listed line to type and overwrites a type stored earlier for the same line.
         */
        private void put(Map<Integer, ColorSet.ColorType> map, List<Integer> lines, ColorSet.ColorType type) {
            lines.forEach(i -> map.put(i, type));
        }

        public Dimension getPreferredSize() {
            return preferredSize;
        }

        public Dimension getLinePreferredSize() {
            return linePreferredSize;
        }

        public boolean isExtracted() {
            return extracted;
        }
    }
}
