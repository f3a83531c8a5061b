/*
 * Shows the class and method rows of a test history file in a read-only, sortable Swing table with
 * a Tool menu and a Window menu. The constructors resolve to a ColorSetDelegation and a
 * TestHistoryFile, then run init on the event dispatch thread. init fills a DefaultTableModel from
 * getClassMethodRows and maps its six model columns to renderer subclasses. Each renderer converts
 * a cell value for display and colors it through the viewer's colorSet lookups. Every renderer is
 * also a Comparator, so RowSorter sorts each column with that column's renderer. The viewer
 * listens to colorSet for repaints from init until its window closes.
 */
package csl.infolab;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * GUI to display a list of testing results.
 * See {@link TestHistoryDetailedViewer}.
 * <pre><code>java csl.infolab.TestHistoryViewer history-file</code></pre>
 */
public class TestHistoryViewer {
    protected JFrame frame;
    protected TestHistoryFile historyFile;
    protected ColorSet.ColorSetDelegation colorSet;
    protected Consumer<ColorSet.ColorSetDelegation> colorUpdate;

    /**
     * With no argument the viewer reads the file named history-file in the working directory;
     * otherwise the first argument is the path and any later arguments are ignored.
     */
    public static void main(String[] args) {
        if (args.length == 0) {
            new TestHistoryViewer();
        } else {
            new TestHistoryViewer(new File(args[0]));
        }
    }

    public TestHistoryViewer() {
        this(new ColorSet.ColorSetDelegation(ColorSet.getDefaultColorSet()), new File("history-file"));
    }

    public TestHistoryViewer(File file) {
        this(new ColorSet.ColorSetDelegation(ColorSet.getDefaultColorSet()), file);
    }

    public TestHistoryViewer(ColorSet.ColorSetDelegation colorSet, File file) {
        this(colorSet, new TestHistoryFile(file));
    }

    /**
     * init builds Swing components, so it runs at once when already on the event dispatch thread
     * and is otherwise queued there; in the queued case frame is still null when the constructor
     * returns.
     */
    public TestHistoryViewer(ColorSet.ColorSetDelegation colorSet, TestHistoryFile historyFile) {
        this.colorSet = colorSet;
        this.historyFile = historyFile;
        if (SwingUtilities.isEventDispatchThread()) {
            init();
        } else {
            SwingUtilities.invokeLater(this::init);
        }
    }

    void init() {
        // The listener is kept in a field so the same object can be removed in windowClosing; a
        // second this::updateColorSet expression would create a different object.
        colorUpdate = this::updateColorSet;
        colorSet.addListener(colorUpdate);

        // The look and feel is set before any component is created so the new frame and table pick
        // it up.
        WindowMenuBuilder.setupLookAndFeel();
        frame = new JFrame("TestHistoryViewer: " + historyFile.getFile());
        // No cell is editable, so the table is display-only and a double-click never opens an
        // editor.
        DefaultTableModel model = new DefaultTableModel() {
            @Override
            public boolean isCellEditable(int row, int column) { return false; }
        };
        model.setColumnCount(6);
        List<TestHistoryFile.Row> rowList = historyFile.getClassMethodRows();
        // Rows are added in list order, and toData receives each row's position in the list.
        IntStream.range(0, rowList.size()).mapToObj(i-> rowList.get(i).toData(i)).forEachOrdered(model::addRow);

        JTable table = new Table(model);
        table.setRowHeight(20);
        // Explicit TableColumns replace the auto-created ones; the second argument of each column
        // is its model index, and here view order matches model order 0 to 5.
        DefaultTableColumnModel columnModel = new DefaultTableColumnModel();
        columnModel.addColumn(column("#", 0, 60, new IndexRenderer()));
        // Class names are colored by the first digit run in the name, the number and method
        // columns by the method index, status by the Boolean result and date by the age of the
        // timestamp.
        columnModel.addColumn(column("Test Class", 1, 200, new ClassRenderer(this::getClassColorFromName)));
        columnModel.addColumn(column("Number", 2, 50, new MethodNumberRenderer(this::getMethodColor)));
        columnModel.addColumn(column("Test Method", 3, 400, new MethodRenderer(this::getMethodColor)));
        columnModel.addColumn(column("Status", 4, 100, new StatusRenderer(this::getBooleanResultColor)));
        columnModel.addColumn(column("Date", 5,200, new TimeRenderer(this::getDurationColor)));

        table.setColumnModel(columnModel);
        // The sorter looks up each column's renderer through the table and this column model, so
        // it is installed after setColumnModel.
        table.setRowSorter(new RowSorter(table, columnModel, model));
        JScrollPane scroll = new JScrollPane(table);
        scroll.setPreferredSize(new Dimension(1000, 500));

        frame.getContentPane().add(scroll);

        JMenuBar bar = new JMenuBar();
        JMenu menu = new JMenu("Tool");
        menu.add(new JMenuItem(new DetailedAction()));
        menu.addSeparator();
        menu.add(new ColorSet.MenuItem(colorSet));
        bar.add(menu);
        frame.setJMenuBar(bar);

        // setup appends the Window menu to the bar set just above, so it follows Tool, and adds
        // the close shortcut and the listener that disposes all frames when the last visible one
        // closes.
        new WindowMenuBuilder().setup(frame);
        // DISPOSE_ON_CLOSE closes only this window; disposing the rest is left to the listener
        // added by WindowMenuBuilder.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Unregistering on close stops colorSet from keeping and repainting a disposed
                // frame.
                colorSet.removeListener(colorUpdate);
            }
        });
        frame.pack();
        frame.setVisible(true);
    }

    /**
     * a table component with a fixed horizontal scroll increment
     */
    public static class Table extends JTable {
        public Table(TableModel dm) {
            super(dm);
        }

        public Table(TableModel dm, TableColumnModel cm) {
            super(dm, cm);
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            // Horizontal arrow scrolling moves a fixed 10 pixels; vertical keeps JTable's default,
            // which is the row height (20 in this viewer).
            int n = super.getScrollableUnitIncrement(visibleRect, orientation, direction);
            if (orientation == SwingConstants.HORIZONTAL) {
                return 10;
            } else {
                return n;
            }
        }
    }

    /**
     * creates a table column
     * @param name the column name
     * @param index the column index
     * @param width the preferred width
     * @param renderer the cell renderer
     * @return the created object
     */
    public static TableColumn column(String name, int index, int width, TableCellRenderer renderer) {
        // A null renderer leaves the column's renderer unset, so JTable picks its default renderer
        // by the column's class.
        TableColumn column = new TableColumn();
        column.setModelIndex(index);
        column.setHeaderValue(name);
        column.setPreferredWidth(width);
        if (renderer != null) {
            column.setCellRenderer(renderer);
        }
        return column;
    }

    public void updateColorSet(ColorSet.ColorSetDelegation sender) {
        // Renderers look up colors on every paint, so a full repaint is enough to apply a changed
        // color set; sender is not used.
        frame.repaint();
    }

    class DetailedAction extends AbstractAction {
        public DetailedAction() {
            putValue(NAME, "Detailed Events");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Opens another window on the same history file object and the same color set, so
            // color changes reach both windows.
            new TestHistoryDetailedViewer(colorSet, historyFile);
        }
    }

    /**
     * Sorts a column with that column's renderer when the renderer is a Comparator, so order
     * follows the values the renderer extracts rather than the raw model objects.
     */
    public static class RowSorter extends TableRowSorter<TableModel> {
        TableColumnModel columnModel;
        JTable table;
        public RowSorter(JTable table, TableColumnModel columnModel, TableModel model) {
            super(model);
            this.table = table;
            this.columnModel = columnModel;
        }

        @Override
        protected boolean useToString(int column) {
            // Returning false passes the raw cell values to the comparator instead of their
            // strings, which the renderers' getValueForCompare methods need.
            return false;
        }

        @Override
        public Comparator<?> getComparator(int column) {
            // column is a model index; the column model is in view order.
            TableColumn col = columnModel.getColumn(table.convertColumnIndexToView(column));
            // Every SimpleRenderer is a Comparator, so every column of this viewer takes this
            // branch; any other renderer falls back to TableRowSorter's default comparator.
            if (col.getCellRenderer() instanceof Comparator) {
                return (Comparator) col.getCellRenderer();
            }
            return super.getComparator(column);
        }
    }

    /** a base renderer */
    public static class SimpleRenderer extends DefaultTableCellRenderer implements Comparator<Object> {
        /**
         * converts a value to displayed string
         * <ul>
         *     <li>set foreground colors,</li>
         *     <li>set alignments</li>
         * </ul>
         * @param value the value
         * @return the value to be displayed
         */
        public Object edit(Object value) {
            return value;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // edit runs first because DefaultTableCellRenderer.setForeground also records the
            // unselected foreground, so a color set in edit survives for unselected rows, while
            // selected rows get the table's selection color.
            super.getTableCellRendererComponent(table, edit(value), isSelected, hasFocus, row, column);
            // The border is reset on each call because the superclass sets its own focus or
            // no-focus border.
            setBorder(columnBorder());
            return this;
        }

        /**
         * @param v the value
         * @return an edited value
         * @see #edit(Object)
         */
        public Object getValueForCompare(Object v) {
            // Defaults to the displayed value; subclasses override it to compare on the underlying
            // value without edit's color and tooltip side effects.
            return edit(v);
        }

        @Override
        public int compare(Object o1, Object o2) {
            Object e1 = getValueForCompare(o1);
            Object e2 = getValueForCompare(o2);
            // Identical references, including two nulls, compare as equal.
            if (e1 == e2) {
                return 0;
            } else {
                // A null sorts after every non-null value in ascending order: compare(null, x) is
                // 1 and compare(x, null) is -1.
                if (e1 == null) {
                    return 1;
                } else if (e2 == null) {
                    return -1;
                } else if (e1 instanceof Comparable && e2 instanceof Comparable) {
                    return ((Comparable) e1).compareTo(e2);
                } else {
                    // Values that are not both Comparable are ordered by their toString results.
                    return e1.toString().compareTo(e2.toString());
                }
            }
        }
    }

    public static class IndexRenderer extends SimpleRenderer {
        @Override
        public Object edit(Object value) {
            // Right alignment is set on each render because the same renderer component is reused
            // for every cell.
            setHorizontalAlignment(RIGHT);
            return super.edit(value);
        }

        @Override
        public Object getValueForCompare(Object v) {
            // Compares the raw model value, so the column sorts by the stored value itself.
            return v;
        }
    }

    public static class ClassRenderer extends SimpleRenderer {
        protected Function<String, Color> colorSet;
        public ClassRenderer(Function<String, Color> colorSet) {
            this.colorSet = colorSet;
        }

        @Override
        public Object edit(Object value) {
            String str = getClassNameFromValue(value);
            setForeground(colorSet.apply(str));
            setToolTipText(str);
            return str;
        }

        @Override
        public Object getValueForCompare(Object v) {
            return getClassNameFromValue(v);
        }

        public String getClassNameFromValue(Object value) {
            // A null cell is shown and sorted as "?", and getClassColorIndex finds no digit in
            // "?", so it gets class color 0.
            return value == null ? "?" : value.toString();
        }
    }

    public static class MethodNumberRenderer extends SimpleRenderer {
        protected Function<Integer, Color> colorSet;
        public MethodNumberRenderer(Function<Integer, Color> colorSet) {
            this.colorSet = colorSet;
        }

        @Override
        public Object edit(Object value) {
            setHorizontalAlignment(RIGHT);
            int n = getMethodNumberFromValue(value);
            setForeground(colorSet.apply(n));
            return n;
        }

        @Override
        public Object getValueForCompare(Object v) {
            return getMethodNumberFromValue(v);
        }

        public int getMethodNumberFromValue(Object value) {
            // A null or non-Integer cell becomes -1, which is displayed and sorts before every
            // non-negative number.
            if (value == null || !(value instanceof Integer)) {
                return -1;
            } else {
                return (Integer) value;
            }
        }
    }

    public static class MethodRenderer extends SimpleRenderer {
        protected Function<Integer, Color> colorSet;
        public MethodRenderer(Function<Integer, Color> colorSet) {
            this.colorSet = colorSet;
        }

        @Override
        public Object edit(Object value) {
            // Only an IndexedString is recolored, given a tooltip and shown by its string; any
            // other value is returned as is.
            TestHistoryFile.IndexedString s = getIndexedStringFromVaue(value);
            if (s != null) {
                setForeground(colorSet.apply(s.index));
                setToolTipText(s.string);
                value = s.string;
            }
            return value;
        }

        @Override
        public Object getValueForCompare(Object v) {
            // IndexedString cells are compared with compareTo when that type is Comparable and
            // otherwise by toString; any other cell maps to null and sorts last.
            return getIndexedStringFromVaue(v);
        }

        public TestHistoryFile.IndexedString getIndexedStringFromVaue(Object value) {
            if (value instanceof TestHistoryFile.IndexedString) {
                return (TestHistoryFile.IndexedString) value;
            } else {
                return null;
            }
        }
    }


    public static class StatusRenderer extends SimpleRenderer {
        protected Function<Object, Color> colorSet;
        public StatusRenderer(Function<Object, Color> colorSet) {
            this.colorSet = colorSet;
        }

        @Override
        public Object edit(Object value) {
            Boolean s = getStatusFromValue(value);
            // TRUE shows OK, FALSE shows --- and any non-Boolean shows ?; the color function still
            // receives the Boolean or null.
            if (s != null && s.equals(Boolean.TRUE)) {
                value = "OK";
            } else if (s == null) {
                value = "?";
            } else {
                value = "---";
            }
            setForeground(colorSet.apply(s));
            return value;
        }

        @Override
        public Object getValueForCompare(Object v) {
            // Ascending sort puts false (---) before true (OK), with non-Boolean cells (?) last
            // through SimpleRenderer's null rule.
            return getStatusFromValue(v);
        }

        public Boolean getStatusFromValue(Object value) {
            return (value != null && value instanceof Boolean) ? (Boolean) value : null;
        }
    }

    public static class TimeRenderer extends SimpleRenderer {
        protected DateTimeFormatter formatter;
        protected Function<Duration, Color> colorSet;

        public TimeRenderer(DateTimeFormatter formatter, Function<Duration, Color> colorSet) {
            this.formatter = formatter;
            this.colorSet = colorSet;
        }

        public TimeRenderer(Function<Duration, Color> colorSet) {
            // kk is the clock hour from 1 to 24, so a time at midnight is shown with hour 24.
            this(DateTimeFormatter.ofPattern("uuuu/MM/dd kk:mm"), colorSet);
        }

        @Override
        public Object edit(Object value) {
            OffsetDateTime time = getTimeFromValue(value);
            if (time == null) {
                setForeground(Color.gray);
                value = "---";
            } else {
                // The color depends on the timestamp's age at paint time, so it can change between
                // repaints; a future timestamp gives a negative Duration.
                Duration d = Duration.between(time, OffsetDateTime.now());
                Color color = colorSet.apply(d);
                setForeground(color);
                value = formatter.format(time);
            }
            return value;
        }

        @Override
        public Object getValueForCompare(Object v) {
            // Sorting uses OffsetDateTime's compareTo, which orders by instant first; non-time
            // cells map to null and sort last.
            return getTimeFromValue(v);
        }

        public OffsetDateTime getTimeFromValue(Object value) {
            if (value == null || !(value instanceof OffsetDateTime)) {
                return null;
            } else {
                return (OffsetDateTime) value;
            }
        }
    }

    public static Border columnBorder() {
        // 5 pixels above and below and 10 left and right, set on each cell in
        // getTableCellRendererComponent.
        return BorderFactory.createEmptyBorder(5, 10, 5, 10);
    }

    /**
     * Matches a run of one or more digits.
     */
    static Pattern classNamePattern = Pattern.compile("(\\d+)");

    public static int getClassColorIndex(String name) {
        Matcher m = classNamePattern.matcher(name);
        try {
            // A name without digits uses class color 0; only the first digit run counts, so
            // "A12B3" gives 12, and a run too large for an int makes parseInt throw and also gives
            // 0.
            if (!m.find()) {
                return 0;
            }
            String n = m.group(1);
            return Integer.parseInt(n);
        } catch (Exception ex) {
            return 0;
        }
    }

    public Color getClassColorFromName(String name) {
        return colorSet.getClassColor(getClassColorIndex(name));
    }

    public Color getMethodColor(int n) {
        return colorSet.getMethodColor(n);
    }
    public Color getBooleanResultColor(Object o) {
        return colorSet.getBooleanResultColor(o);
    }
    public Color getDurationColor(Duration d) {
        return colorSet.getDurationColor(d);
    }



}
