/*
 * A Swing window that loads a test history file and shows its merged entries in an upper table.
 * Selecting a row there fills a lower table with that entry and its revision's files, and
 * selecting a row in the lower table puts that entry's contents or a summary into a text pane.
 * Both table models hand the whole entry object to their columns, and each renderer picks out what
 * it shows and what it sorts by. Method colours come from the loaded rows through the ColorSet.
 * They are recomputed when a delegating colour set notifies its listener, which is registered in
 * init and removed when the window closes.
 */
package csl.infolab;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumnModel;
import javax.swing.text.JTextComponent;

public class TestHistoryDetailedViewer {
    JFrame frame;

    TestHistoryFile historyFile;
    HistoryTableModel historyTableModel;
    JTable table;

    HistoryFilesTableModel historyFilesTableModel;
    JTable filesTable;

    JTextComponent textContents;

    /**
     * The rows the method colours were last built from, kept so updateColorSet can rebuild them;
     * null until initModel has run.
     */
    List<TestHistoryFile.Row> rows;
    /**
     * Keyed by each row's test-method string. The method column looks up a cell's method name here
     * and draws it black when there is no entry.
     */
    Map<String, Color> methodColors = new LinkedHashMap<>();

    /**
     * Held in a field so the very same listener reference is passed to both addListener and
     * removeListener.
     */
    protected Consumer<ColorSet.ColorSetDelegation> colorUpdate;

    protected ColorSet colorSet;

    /**
     * With an argument, the first one is taken as the history file path; otherwise the constructor
     * chain falls back to a file named history-file.
     */
    public static void main(String[] args) {
        if (args.length > 0) {
            new TestHistoryDetailedViewer(new File(args[0]));
        } else {
            new TestHistoryDetailedViewer();
        }
    }

    public TestHistoryDetailedViewer() {
        this(ColorSet.getDefaultColorSet());
    }

    public TestHistoryDetailedViewer(File file) {
        this(ColorSet.getDefaultColorSet(), file);
    }

    public TestHistoryDetailedViewer(ColorSet colorSet) {
        // The default file is the relative path history-file, resolved against the process's
        // working directory.
        this(colorSet, new File("history-file"));
    }

    public TestHistoryDetailedViewer(ColorSet colorSet, File file) {
        this(colorSet, new TestHistoryFile(file));
    }

    /**
     * Every other constructor ends here. Off the event dispatch thread init is only queued, so
     * frame, table and the models can still be null when this constructor returns.
     */
    public TestHistoryDetailedViewer(ColorSet colorSet, TestHistoryFile historyFile) {
        this.colorSet = colorSet;
        this.historyFile = historyFile;

        if (SwingUtilities.isEventDispatchThread()) {
            init();
        } else {
            SwingUtilities.invokeLater(this::init);
        }
    }

    public TestHistoryFile getHistoryFile() {
        return historyFile;
    }

    public File getFile() {
        return historyFile.getFile();
    }

    public JFrame getFrame() {
        return frame;
    }

    /**
     * Builds the whole window; it must run on the event dispatch thread and loads the history file
     * synchronously inside initModel.
     */
    void init() {
        colorUpdate = this::updateColorSet;
        // Only a delegating colour set can report changes; with any other colour set the colours
        // stay as computed at load time.
        if (colorSet instanceof ColorSet.ColorSetDelegation) {
            ((ColorSet.ColorSetDelegation) colorSet).addListener(colorUpdate);
        }
        WindowMenuBuilder.setupLookAndFeel();

        File f = getFile();
        // The title is the file's absolute path, or the history file's string form when it has no
        // file.
        frame = new JFrame("" + (f == null ? "" + historyFile :
                f.getAbsolutePath()));

        // The column model is built before the table model because the model reports its column
        // count from it, and the sorter is given both.
        TableColumnModel columnModel = initColumns();
        historyTableModel = initModel(columnModel);
        table = new TestHistoryViewer.Table(historyTableModel, columnModel);
        // With auto-resize off the fixed column widths are kept and the always-shown horizontal
        // scroll bar can scroll wide rows.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setRowHeight(20);
        // Because of the sorter, view row indices can differ from model indices, so both selection
        // handlers convert before reading a model.
        table.setRowSorter(new TestHistoryViewer.RowSorter(table, columnModel, historyTableModel));

        JScrollPane scrollPane = new JScrollPane(table,
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        scrollPane.setPreferredSize(new Dimension(1000, 800));
        JComponent upperPane = scrollPane;


        TableColumnModel filesColumnModel = initFilesColumns();
        historyFilesTableModel = new HistoryFilesTableModel(filesColumnModel);
        filesTable = new TestHistoryViewer.Table(historyFilesTableModel, filesColumnModel);
        filesTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        filesTable.setRowHeight(20);

        filesTable.setRowSorter(new TestHistoryViewer.RowSorter(filesTable, filesColumnModel, historyFilesTableModel));

        table.getSelectionModel()
                .addListSelectionListener(this::updateTableSelection);

        JScrollPane filesScrollPane = new JScrollPane(filesTable,
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

        textContents = new JEditorPane();
        filesTable.getSelectionModel()
                .addListSelectionListener(this::updateFilesTableSelection);
        JScrollPane contentScrollPane = new JScrollPane(textContents);
        JComponent lowerPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, filesScrollPane, contentScrollPane);

        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, upperPane, lowerPane);
        // A proportional divider location only takes effect once the split pane has a size, so it
        // is set when the window opens, not before pack.
        frame.addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                split.setDividerLocation(0.5);
            }
        });
        frame.getContentPane()
                .add(split);

        new WindowMenuBuilder().setup(frame);

        // Closing disposes only this frame, so other windows in the same process keep running.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // Unregisters from the delegating colour set so it no longer calls updateColorSet for a
        // window that has been closed.
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (colorSet instanceof ColorSet.ColorSetDelegation) {
                    ((ColorSet.ColorSetDelegation) colorSet).removeListener(colorUpdate);
                }
            }
        });

        // Packing sizes the frame from the preferred sizes, which includes the 1000x800 preferred
        // size of the upper scroll pane.
        frame.pack();
        frame.setVisible(true);
    }

    /**
     * Passes the selected upper entry to the files model. An out-of-range model index yields null
     * from getTarget, which setTarget turns into a single row holding null. A runtime exception is
     * only printed to standard error, and the lower table keeps its previous rows.
     */
    public void updateTableSelection(ListSelectionEvent e) {
        try {
            int i = table.getSelectedRow();
            int r = table.convertRowIndexToModel(i);
            historyFilesTableModel.setTarget(historyTableModel.getTarget(r));
        } catch (RuntimeException ex) {
            System.err.println("table-selection-error: " + ex);
        }
        // Repainted even after an error, so the lower table always redraws once per selection
        // event.
        filesTable.repaint();
    }

    /**
     * Fills the text pane according to the type of the selected lower entry. A file shows its
     * contents, a runner or a revision shows a summary, and anything else shows its string form.
     */
    public void updateFilesTableSelection(ListSelectionEvent e) {
        try {
            int i = filesTable.getSelectedRow();
            int r = filesTable.convertRowIndexToModel(i);
            Object obj = historyFilesTableModel.getEntry(r);
            // A file's bytes are decoded as UTF-8. A file without contents, or with null contents,
            // leaves the pane empty.
            if (obj instanceof TestCodeFile) {
                TestCodeFile f = (TestCodeFile) obj;
                if (f.hasContents()) {
                    byte[] data = f.getContents();
                    if (data != null) {
                        textContents.setText(new String(data, StandardCharsets.UTF_8));
                    } else {
                        textContents.setText("");
                    }
                } else {
                    textContents.setText("");
                }
            } else if (obj instanceof TestCodeRunner) {
                // The revision line appears only when the runner has a current revision; after the
                // result line, each runner message is one further line.
                TestCodeRunner runner = (TestCodeRunner) obj;
                List<String> lines = new ArrayList<>();
                if (runner.getCurrentRevision() != null) {
                    lines.add("Revision: R." + runner.getCurrentRevision().getNum());
                }
                lines.add("Time: " + runner.getTime().format(TestHistoryFile.getDisplayTimeFormatter()));
                lines.add("Class: " + runner.getTestMethod().getClassName());
                lines.add("Method: " + runner.getTestMethod().getName());
                lines.add("Result: " + runner.getSuccess());
                lines.addAll(runner.getMessages());
                textContents.setText(String.join("\n", lines));
            } else if (obj instanceof TestCodeRevision) {
                // A revision shows only its number and time, one per line.
                TestCodeRevision rev = (TestCodeRevision) obj;
                List<String> lines = new ArrayList<>();
                lines.add("Revision: R." + rev.getNum());
                lines.add("Time: " + rev.getTime().format(TestHistoryFile.getDisplayTimeFormatter()));
                textContents.setText(String.join("\n", lines));
            } else {
                // Covers the remaining cases, such as error entries or a null entry; string
                // concatenation turns null into the text null.
                textContents.setText("" + obj);
            }
        } catch (RuntimeException ex) {
            textContents.setText("");
        }
        textContents.revalidate();
        textContents.repaint();
    }

    /**
     * The argument is ignored. Colours are rebuilt from the stored rows using the colour set's
     * current colours, and the whole frame is repainted so every renderer picks them up.
     */
    public void updateColorSet(ColorSet.ColorSetDelegation c) {
        if (rows != null) {
            setColors(rows);
        }
        frame.repaint();
    }

    public JTable getTable() {
        return table;
    }

    public HistoryTableModel getHistoryTableModel() {
        return historyTableModel;
    }

    /**
     * The file is read once, and the one list feeds two uses: class-method rows for the colours,
     * and TestCodeRunner.merged for the upper table's rows. So the table shows the merged list
     * rather than the raw lines.
     */
    private HistoryTableModel initModel(TableColumnModel columnModel) {
        List<TestHistoryFile.JsonTarget> list = historyFile.loadLines();
        setColors(TestHistoryFile.getClassMethodRowsFromLines(list));
        return new HistoryTableModel(TestCodeRunner.merged(list), columnModel);
    }

    /**
     * Null test methods are skipped, and each method's colour is chosen by its index. A repeated
     * method string overwrites its earlier colour, and entries are never removed, so names missing
     * from newer rows keep their old colour.
     */
    private void setColors(List<TestHistoryFile.Row> rows) {
        this.rows = rows;

        rows.stream()
                .map(r -> r.testMethod)
                .filter(Objects::nonNull)
                .forEach(m ->
                        methodColors.put(m.string, colorSet.getMethodColor(m.index)));
    }

    /**
     * One row per merged entry. Column 0 yields the row number; every other column yields the same
     * entry object, and that column's renderer extracts its own field.
     */
    public static class HistoryTableModel extends AbstractTableModel {
        List<TestHistoryFile.JsonTarget> targets;
        TableColumnModel columnModel;

        public HistoryTableModel(List<TestHistoryFile.JsonTarget> targets, TableColumnModel columnModel) {
            this.targets = targets;
            this.columnModel = columnModel;
        }

        @Override
        public int getRowCount() {
            return targets.size();
        }

        @Override
        public int getColumnCount() {
            return columnModel.getColumnCount();
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (columnIndex == 0) {
                // The model index is returned, so the number stays with its entry when the view is
                // sorted.
                return rowIndex;
            } else {
                return targets.get(rowIndex);
            }
        }

        /**
         * Bounds-checked, so -1 or a stale index gives null instead of an exception.
         */
        public TestHistoryFile.JsonTarget getTarget(int row) {
            return row >= 0 && row < targets.size() ? targets.get(row) : null;
        }
    }


    /**
     * Each column's model index equals its position, and the numbers are widths in pixels; the
     * colour-dependent renderers get method references, so they always read the viewer's current
     * colour set.
     */
    private TableColumnModel initColumns() {
        DefaultTableColumnModel columnModel = new DefaultTableColumnModel();
        columnModel.addColumn(TestHistoryViewer.column("#", 0, 60, new TestHistoryViewer.IndexRenderer()));
        columnModel.addColumn(TestHistoryViewer.column("R.", 1, 60, new RevisionNumberRenderer()));
        columnModel.addColumn(TestHistoryViewer.column("Time", 2, 170, new RunnerTimeRenderer(this::getDurationColor)));
        columnModel.addColumn(TestHistoryViewer.column("Class", 3, 170, new RunnerClassRenderer(this::getClassColor)));
        columnModel.addColumn(TestHistoryViewer.column("Method", 4, 400, new RunnerMethodRenderer()));
        columnModel.addColumn(TestHistoryViewer.column("Result", 5, 50, new RunnerStatusRenderer(this::getBooleanResultColor)));
        columnModel.addColumn(TestHistoryViewer.column("Updated", 6, 60, new UpdatedFilesRenderer()));
        columnModel.addColumn(TestHistoryViewer.column("Files", 7, 400, new FilesRenderer()));
        columnModel.addColumn(TestHistoryViewer.column("Messages", 8, 400, new MessagesRenderer()));
        return columnModel;
    }

    /**
     * The colour set is read at call time, so a replaced or delegating colour set takes effect
     * without rebuilding the renderers; the same holds for the next two methods.
     */
    public Color getDurationColor(Duration d) {
        return colorSet.getDurationColor(d);
    }

    public Color getClassColor(String name) {
        return colorSet.getClassColor(TestHistoryViewer.getClassColorIndex(name));
    }

    public Color getBooleanResultColor(Object o) {
        return colorSet.getBooleanResultColor(o);
    }

    /**
     * Shows a runner's or revision's revision number right-aligned, and sorts numerically by that
     * same number.
     */
    public static class RevisionNumberRenderer extends TestHistoryViewer.SimpleRenderer {
        @Override
        public Object edit(Object value) {
            setHorizontalAlignment(RIGHT);
            return getRevisionNumber(value);
        }

        @Override
        public Object getValueForCompare(Object v) {
            return getRevisionNumber(v);
        }

        /**
         * A runner recurses into its current revision. When that is null the recursive call lands
         * in the last branch, so a runner without a revision shows nothing and sorts as null.
         */
        public Integer getRevisionNumber(Object value) {
            if (value instanceof TestCodeRunner) {
                return getRevisionNumber(((TestCodeRunner) value).getCurrentRevision());
            } else if (value instanceof TestCodeRevision) {
                return ((TestCodeRevision) value).getNum();
            } else {
                return null;
            }
        }
    }

    /**
     * Any entry with its own time uses it; other values fall back to the parent's rule.
     */
    public static class RunnerTimeRenderer extends TestHistoryViewer.TimeRenderer {
        public RunnerTimeRenderer(Function<Duration, Color> colorSet) {
            super(TestHistoryFile.getDisplayTimeFormatter(), colorSet);
        }

        @Override
        public OffsetDateTime getTimeFromValue(Object value) {
            if (value instanceof TestHistoryFile.TimedJsonTarget) {
                return ((TestHistoryFile.TimedJsonTarget) value).getTime();
            } else {
                return super.getTimeFromValue(value);
            }
        }
    }

    public static class RunnerClassRenderer extends TestHistoryViewer.ClassRenderer {
        public RunnerClassRenderer(Function<String, Color> colorSet) {
            super(colorSet);
        }

        /**
         * Only a runner with a test method has a class name; all else gives an empty string, which
         * still goes to the class colour function.
         */
        @Override
        public String getClassNameFromValue(Object value) {
            if (value instanceof TestCodeRunner) {
                TestCodeRunner.TestMethod m = ((TestCodeRunner) value).getTestMethod();
                if (m != null) {
                    return m.getClassName();
                } else {
                    return "";
                }
            } else {
                return "";
            }
        }
    }

    /**
     * Not static, because it reads the viewer's methodColors map, which changes when colours are
     * rebuilt.
     */
    public class RunnerMethodRenderer extends TestHistoryViewer.SimpleRenderer {
        @Override
        public Object edit(Object value) {
            // The cell shows only the method name; the tooltip repeats it in full, which helps in
            // the 400-pixel column.
            value = getMethodNameFromValue(value);
            if (value != null) {
                setToolTipText(value.toString());
                setForeground(methodColors.getOrDefault(value, Color.black));
            }
            return value;
        }

        @Override
        public Object getValueForCompare(Object v) {
            return getMethodNameFromValue(v);
        }

        public String getMethodNameFromValue(Object value) {
            if (value instanceof TestCodeRunner) {
                TestCodeRunner.TestMethod m = ((TestCodeRunner) value).getTestMethod();
                if (m != null) {
                    return m.getName();
                } else {
                    return "";
                }
            } else {
                return "";
            }
        }
    }

    /**
     * A runner's success flag drives the cell; every other value gives null to the parent
     * renderer.
     */
    public static class RunnerStatusRenderer extends TestHistoryViewer.StatusRenderer {
        public RunnerStatusRenderer(Function<Object, Color> colorSet) {
            super(colorSet);
        }

        @Override
        public Boolean getStatusFromValue(Object value) {
            if (value instanceof TestCodeRunner) {
                return ((TestCodeRunner) value).isSuccess();
            } else {
                return null;
            }
        }
    }

    /**
     * Counts how many of a revision's files are marked updated. For example, a revision with five
     * files, two of them updated, shows 2. A runner uses its current revision, and a runner
     * without one shows nothing.
     */
    public static class UpdatedFilesRenderer extends TestHistoryViewer.SimpleRenderer {
        @Override
        public Object edit(Object value) {
            setHorizontalAlignment(RIGHT);
            return getUpdatedFiles(value);
        }

        @Override
        public Object getValueForCompare(Object v) {
            return getUpdatedFiles(v);
        }

        public Integer getUpdatedFiles(Object value) {
            if (value instanceof TestCodeRunner) {
                return getUpdatedFiles(((TestCodeRunner) value).getCurrentRevision());
            } else if (value instanceof TestCodeRevision) {
                List<TestCodeFile> files = ((TestCodeRevision) value).getFiles();
                return (int) files.stream()
                        .filter(TestCodeFile::isUpdated)
                        .count();
            } else {
                return null;
            }
        }
    }

    /**
     * Lists the file names, each updated one prefixed with an asterisk, after the count padded to
     * two places. For example, three files with only b updated give ( 3) a,*b,c in the cell. The
     * tooltip uses the same list joined by line breaks inside HTML.
     */
    public static class FilesRenderer extends TestHistoryViewer.SimpleRenderer {
        @Override
        public Object edit(Object value) {
            setToolTipText("<html>" + getFiles(value, false) + "</html>");
            return getFiles(value, true);
        }

        @Override
        public Object getValueForCompare(Object v) {
            return getFiles(v, true);
        }

        /**
         * A runner without a current revision recurses with null and gets null, and so does any
         * value that is neither runner nor revision.
         */
        public String getFiles(Object value, boolean oneline) {
            if (value instanceof TestCodeRunner) {
                return getFiles(((TestCodeRunner) value).getCurrentRevision(), oneline);
            } else if (value instanceof TestCodeRevision) {
                List<TestCodeFile> files = ((TestCodeRevision) value).getFiles();
                return String.format("(%2d) ", files.size()) + String.join(oneline ? "," : "<br>",
                        files.stream()
                                .map(f -> (f.isUpdated() ? "*" : "") + f.getFile().getName())
                                .collect(Collectors.toList())
                );
            } else {
                return null;
            }

        }
    }

    /**
     * Only runners get a separate tooltip form. A revision shows R. and its number, an error entry
     * shows Error: and its line, and anything else shows its string form; for these, tooltip and
     * cell text are the same.
     */
    public static class MessagesRenderer extends TestHistoryViewer.SimpleRenderer {
        @Override
        public Object edit(Object value) {
            setToolTipText(getMessages(value, false));
            return getMessages(value, true);
        }

        @Override
        public Object getValueForCompare(Object v) {
            return getMessages(v, true);
        }

        /**
         * Runner messages are joined with no separator on one line for the cell, and with newlines
         * inside <pre> for the tooltip, so their line breaks are kept; there the text is escaped,
         * so text such as List<String> is not read as markup.
         */
        public String getMessages(Object value, boolean oneline) {
            if (value instanceof TestCodeRunner) {
                String messages = String.join(oneline ? "" : "\n", ((TestCodeRunner) value).getMessages());
                return oneline ? messages :
                        "<html><pre>" + messages.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</pre></html>";
            } else if (value instanceof TestCodeRevision) {
                return "R." + ((TestCodeRevision) value).getNum();
            } else if (value instanceof TestErrorData) {
                return "Error: " + ((TestErrorData) value).getLine();
            }
            return "" + value;
        }
    }


    /**
     * Rows for the lower table: the selected upper entry itself first, then its revision's files
     * when there are any. Every column receives the same row object.
     */
    protected static class HistoryFilesTableModel extends AbstractTableModel {
        TestHistoryFile.JsonTarget target;
        List<Object> entries = new ArrayList<>();

        TableColumnModel columnModel;

        public HistoryFilesTableModel(TableColumnModel columnModel) {
            this.columnModel = columnModel;
        }

        /**
         * The list is replaced, not cleared, and fireTableDataChanged makes the table and its
         * sorter rebuild. For example, a runner whose revision has four files gives five rows, a
         * runner without a revision gives one row, and null gives one row holding null.
         */
        public void setTarget(TestHistoryFile.JsonTarget target) {
            this.target = target;
            entries = new ArrayList<>();
            if (target instanceof TestCodeRunner) {
                TestCodeRunner r = (TestCodeRunner) target;
                entries.add(target);
                if (r.getCurrentRevision() != null) {
                    entries.addAll(r.getCurrentRevision().getFiles());
                }
            } else if (target instanceof TestCodeRevision) {
                TestCodeRevision rev = (TestCodeRevision) target;
                entries.add(rev);
                entries.addAll(rev.getFiles());
            } else {
                entries.add(target);
            }
            fireTableDataChanged();
        }

        /**
         * Bounds-checked like getTarget, so the selection handler gets null instead of an
         * exception for -1.
         */
        public Object getEntry(int row) {
            return row >= 0 && row < entries.size() ? entries.get(row) : null;
        }

        @Override
        public int getRowCount() {
            return entries.size();
        }

        @Override
        public int getColumnCount() {
            return columnModel.getColumnCount();
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // A row past the end yields an empty string; this can only happen if the view asks
            // before it has seen the data-changed event.
            if (rowIndex < entries.size()) {
                return entries.get(rowIndex);
            } else {
                return "";
            }
        }
    }


    /**
     * Columns for the lower table, again with model index equal to position; name colours follow
     * the updated flag and time colours follow the duration colour rule.
     */
    private TableColumnModel initFilesColumns() {
        DefaultTableColumnModel columnModel = new DefaultTableColumnModel();
        columnModel.addColumn(TestHistoryViewer.column("Path", 0, 200, new CodeFilePathRenderer()));
        columnModel.addColumn(TestHistoryViewer.column("Name", 1, 170, new CodeFileNameRenderer(this::getUpdatedColor)));
        columnModel.addColumn(TestHistoryViewer.column("Time", 2, 200, new CodeFileTimeRenderer(this::getDurationColor)));
        columnModel.addColumn(TestHistoryViewer.column("Length", 3, 100, new CodeContentsSizeRenderer()));
        columnModel.addColumn(TestHistoryViewer.column("Digest", 4, 170, new CodeFileDigestRenderer()));
        return columnModel;
    }

    public Color getUpdatedColor(boolean b) {
        return colorSet.getUpdatedColor(b);
    }

    /**
     * Files, runners and revisions each supply their own time, so every row kind in the lower
     * table can fill this column.
     */
    public static class CodeFileTimeRenderer extends TestHistoryViewer.TimeRenderer {
        public CodeFileTimeRenderer(Function<Duration, Color> colorSet) {
            super(TestHistoryFile.getDisplayTimeFormatter(), colorSet);
        }

        @Override
        public OffsetDateTime getTimeFromValue(Object value) {
            if (value instanceof TestCodeFile) {
                return ((TestCodeFile) value).getTime();
            } else if (value instanceof TestCodeRunner) {
                return ((TestCodeRunner) value).getTime();
            } else if (value instanceof TestCodeRevision) {
                return ((TestCodeRevision) value).getTime();
            } else {
                return super.getTimeFromValue(value);
            }
        }
    }

    /**
     * Shows a file's digest in standard Base64 with padding; a 20-byte digest, for example,
     * becomes 28 characters. No sort key is overridden, so the parent's default comparison is
     * used.
     */
    public static class CodeFileDigestRenderer extends TestHistoryViewer.SimpleRenderer {
        protected Base64.Encoder encoder = Base64.getEncoder();

        @Override
        public Object edit(Object value) {
            return getDigestStringFromValue(value);
        }

        public String getDigestStringFromValue(Object value) {
            if (value instanceof TestCodeFile) {
                byte[] digest = ((TestCodeFile) value).getDigest();
                return encoder.encodeToString(digest);
            } else {
                return "";
            }
        }
    }

    /**
     * The first column also labels the non-file rows. A runner shows class, method and OK or Fail,
     * a revision shows its directory, and an error entry shows its string form.
     */
    public static class CodeFilePathRenderer extends TestHistoryViewer.SimpleRenderer {
        @Override
        public Object edit(Object value) {
            return getPathStringFromValue(value);
        }

        public String getPathStringFromValue(Object value) {
            if (value instanceof TestCodeFile) {
                File file = ((TestCodeFile) value).getFile();
                return file == null ? "" : file.getPath();
            } else if (value instanceof TestCodeRunner) {
                TestCodeRunner r = (TestCodeRunner) value;
                TestCodeRunner.TestMethod m = r.getTestMethod();
                return m.getClassName() + "." + m.getName() + ": " + (r.isSuccess() ? "OK" : "Fail");
            } else if (value instanceof TestCodeRevision) {
                TestCodeRevision rev = (TestCodeRevision) value;
                return rev.getDir() == null ? "" : rev.getDir().getPath();
            } else if (value instanceof TestErrorData) {
                return value.toString();
            } else {
                return "" + value;
            }
        }
    }

    /**
     * Only file rows set a foreground here, chosen by the colour function from the file's updated
     * flag; other rows show an empty name.
     */
    public static class CodeFileNameRenderer extends TestHistoryViewer.SimpleRenderer {
        protected Function<Boolean, Color> color;

        public CodeFileNameRenderer(Function<Boolean, Color> color) {
            this.color = color;
        }

        @Override
        public Object edit(Object value) {
            String v = getNameStringFromValue(value);
            if (value instanceof TestCodeFile) {
                setForeground(color.apply(((TestCodeFile) value).isUpdated()));
            }
            return v;
        }

        public String getNameStringFromValue(Object value) {
            if (value instanceof TestCodeFile) {
                File file = ((TestCodeFile) value).getFile();
                return file == null ? "" : file.getName();
            } else {
                return "";
            }
        }
    }

    /**
     * Sorting uses numbers. A file with contents sorts by its byte length, a file without contents
     * by 0, and any other row by -1, so the entry row comes first in ascending order.
     */
    public static class CodeContentsSizeRenderer extends TestHistoryViewer.SimpleRenderer {
        @Override
        public Object edit(Object value) {
            return formatFromValue(value);
        }

        @Override
        public Object getValueForCompare(Object value) {
            if (value instanceof TestCodeFile) {
                TestCodeFile file = (TestCodeFile) value;
                if (file.hasContents()) {
                    return file.getContents().length;
                } else {
                    return 0;
                }
            } else {
                return -1;
            }
        }

        /**
         * The length uses the default locale's grouping, so 12345 bytes shows as 12,345 in an
         * English locale; non-file rows stay blank.
         */
        public String formatFromValue(Object value) {
            if (value instanceof TestCodeFile) {
                TestCodeFile file = (TestCodeFile) value;
                if (file.hasContents()) {
                    return String.format("%,d", file.getContents().length);
                } else {
                    return "0";
                }
            } else {
                return "";
            }
        }
    }
}
