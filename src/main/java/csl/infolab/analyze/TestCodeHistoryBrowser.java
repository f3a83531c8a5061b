/*
 * Browses recorded test runs and code revisions: it loads the history files found from a path,
 * builds TestCodeMaps and an event tree from all their events, and shows code views for the tree
 * node the user selects. load asks the shared TestHistoryFileCollector for the history files, and
 * run rebuilds maps and the tree model from them. Selecting a TestCodeEventSource node calls
 * update, which adds one TestCodeFileView per event group in time-limited batches queued on the
 * Swing event thread; updatingIter marks the current series so stale batches stop. The column
 * header copies the header of whichever view covers most of the viewport, and the View menu
 * actions open summary or detailed viewers or jump to a matching row. maps, historyFiles,
 * changeLinesOnly and updatingIter are shared by these paths, and all of them run on the event
 * thread.
 */
package csl.infolab.analyze;

import csl.infolab.ColorSet;
import csl.infolab.TestCodeRevision;
import csl.infolab.TestCodeRunner;
import csl.infolab.TestErrorData;
import csl.infolab.TestHistoryDetailedViewer;
import csl.infolab.TestHistoryFile;
import csl.infolab.TestHistoryViewer;
import csl.infolab.WindowMenuBuilder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Owns the browser window and the state shared by its menu actions, tree listener and drop
 * handlers.
 */
public class TestCodeHistoryBrowser {
    /**
     * Set by run and null until the first load; read by the summary, detailed and selection
     * actions and by selectFile and openFile.
     */
    List<TestHistoryFile> historyFiles;

    /** maps of events built from the loaded history files */
    TestCodeMaps maps;

    JFrame frame;
    JTree tree;
    /**
     * Holds the code views, each followed by an empty Box spacer.
     */
    TextCodeFilesScrollPane historyPane;

    /**
     * Sits in mainScroll's column header and shows a copy of the header of the most visible view.
     */
    TextCodeFilesHeaderView headerPane;
    JScrollPane mainScroll;

    JTextField fileField;
    JPanel filePane;

    /**
     * Kept so ViewDirectionAction can keep the check mark in step with the panel's actual axis.
     */
    JCheckBoxMenuItem verticalMenu;

    JCheckBoxMenuItem changeLineOnlyMenu;

    /**
     * With no argument, reads the path "history-file" relative to the working directory.
     */
    public static void main(String[] args) {
        File file;
        if (args.length == 0) {
            file = new File("history-file");
        } else {
            file = new File(args[0]);
        }
        start(file);
    }

    /**
     * Passed to each new TestCodeFileView, so batches still being added follow the latest menu
     * choice; the menu's initial check state is read from it.
     */
    boolean changeLinesOnly = true;

    /**
     * Built lazily by getDetailedViewers and reset to null by run, so the next request builds
     * viewers for the newly loaded files.
     */
    List<TestHistoryDetailedViewer> detailedViewers;

    /**
     * Created once; its starting directory comes from the first loaded history file only at
     * creation.
     */
    JFileChooser fileChooser;

    /**
     * Kept so the same listener instance registered with colorSet stays referenced by the browser.
     */
    Consumer<ColorSet.ColorSetDelegation> colorChange;
    ColorSet.ColorSetDelegation colorSet = new ColorSet.ColorSetDelegation(ColorSet.getDefaultColorSet());

    /**
     * Key used in the root pane's input map for the menu shortcut plus D, the same stroke as
     * SelectEventAction's accelerator.
     */
    public static String SHOW_DETAILED_EVENT = "show-detailed-event";

    /**
     * find turns a path into history files and loadLines reads their events.
     */
    TestHistoryFileCollector fileCollector = TestHistoryFileCollector.getInstance();

    /**
     * Builds the frame on the event thread because the constructor creates and shows Swing
     * components; loading follows on the same thread.
     */
    public static void start(File dirOrFile) {
        SwingUtilities.invokeLater(() ->
                new TestCodeHistoryBrowser()
                    .load(dirOrFile));
    }

    /**
     * Builds the tree, the scrollable view panel with its header, the file bar and the View menu,
     * then shows a 1000x800 frame with nothing loaded.
     */
    public TestCodeHistoryBrowser() {
        colorChange = this::updateColorSet;
        colorSet.addListener(colorChange);
        WindowMenuBuilder.setupLookAndFeel();

        tree = TestCodeTree.buildTree(colorSet, new DefaultMutableTreeNode());
        // Only nodes whose user object is a TestCodeEventSource rebuild the views; selecting any
        // other node leaves the current views in place.
        tree.addTreeSelectionListener(e -> {
            // A deselection, such as the one fired when the model is replaced, shows nothing.
            if (!e.isAddedPath()) {
                return;
            }
            Object p = e.getPath().getLastPathComponent();
            if (p instanceof DefaultMutableTreeNode) {
                p = ((DefaultMutableTreeNode) p).getUserObject();
            }
            if (p instanceof TestCodeTree.TestCodeEventSource) {
                update((TestCodeTree.TestCodeEventSource) p);
            }
        });

        historyPane = new TextCodeFilesScrollPane();
        // This axis lasts only until clearViews or setVerticalView, which rebuild the layout from
        // the panel's verticalView flag.
        historyPane.setLayout(new BoxLayout(historyPane, BoxLayout.Y_AXIS));
        historyPane.setBackground(Color.white);

        mainScroll = mainScroll(new JScrollPane(historyPane, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED));
        // Must follow mainScroll's creation, since the header installs itself as that scroll
        // pane's column header and listens to its viewport.
        headerPane = new TextCodeFilesHeaderView(mainScroll, historyPane);

        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                new JScrollPane(tree),
                mainScroll);

        // One row holds a label, the path field and a "..." button, sharing extra width in the
        // ratio 0.15 : 0.8 : 0.05.
        filePane = new JPanel();
        filePane.setLayout(new GridBagLayout());
        {
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.fill = GridBagConstraints.BOTH;

            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.weightx = 0.15;
            filePane.add(new JLabel("File: ", SwingConstants.RIGHT), gbc);

            gbc.gridx = 1;
            gbc.weightx = 0.8;
            fileField = new JTextField();
            fileField.setPreferredSize(new Dimension(200, 32));
            filePane.add(fileField, gbc);

            // Pressing Enter in the field loads the typed path through openFile.
            fileField.addActionListener(e -> openFile());

            gbc.gridx = 2;
            gbc.weightx = 0.05;
            JButton open = new JButton("...");
            open.addActionListener(e -> selectFile());
            filePane.add(open, gbc);

            // Files dropped on the bar or the field are loaded through load.
            filePane.setTransferHandler(new FileTransferHandler());
            fileField.setTransferHandler(new FileTransferHandler());
        }

        frame = new JFrame("Browser");
        frame.getContentPane()
                .add(filePane, BorderLayout.NORTH);
        frame.getContentPane()
                .add(splitPane);

        JMenuBar bar = new JMenuBar();
        JMenu viewMenu = new JMenu("View");
        {
            verticalMenu = new JCheckBoxMenuItem(new ViewDirectionAction());
            verticalMenu.setState(historyPane.isVerticalView());
            viewMenu.add(verticalMenu);

            viewMenu.addSeparator();
            viewMenu.add(new SummaryViewAction());
            viewMenu.add(new DetailedViewAction());

            viewMenu.addSeparator();
            viewMenu.add(new SelectEventAction());
            viewMenu.add(new ScrollFitAction());

            changeLineOnlyMenu = new JCheckBoxMenuItem("Change Lines Only");
            changeLineOnlyMenu.setState(changeLinesOnly);
            changeLineOnlyMenu.addItemListener(e -> {
                boolean sel = e.getStateChange() == ItemEvent.SELECTED;
                setChangeLinesOnly(sel);
            });
            viewMenu.add(changeLineOnlyMenu);

            viewMenu.addSeparator();
            viewMenu.add(new ColorSet.MenuItem(colorSet));
        }
        bar.add(viewMenu);
        frame.setJMenuBar(bar);

        new WindowMenuBuilder().setup(frame);

        frame.setSize(1000, 800);
        frame.setVisible(true);

        frame.getRootPane().getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_D, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
            SHOW_DETAILED_EVENT);

        // A proportional divider location takes effect only once the split pane has a size, so it
        // is set after the frame is shown.
        splitPane.setDividerLocation(0.3);
    }

    /**
     * Replaces the loaded files and all views' data source; load calls it even when no history
     * file was found.
     */
    public void run(String fileName, List<TestHistoryFile> files) {
        historyFiles = files;
        System.err.println("load: " + files.stream().map(TestHistoryFile::getFile).map(File::getPath).collect(Collectors.joining(", ")));
        frame.setTitle("Browser: " + fileName);
        fileField.setText(fileName);
        fileField.repaint();

        //load events
        List<TestHistoryFile.JsonTarget> lines = fileCollector.loadLines(files);

        maps = new TestCodeMaps(lines);
        TestCodeTree t = new TestCodeTree(maps);
        // Replacing the model drops the old selection without rebuilding the views, so the file
        // views stay until a new tree node is chosen.
        tree.setModel(new DefaultTreeModel(t.build()));

        //expand
        tree.expandPath(new TreePath(t.getAllFiles().getPath()));
        tree.repaint();

        //remove old detailed
        detailedViewers = null;
    }

    /**
     * Pushes a colour change into every code view and into the header copy, then repaints the
     * whole frame.
     */
    public void updateColorSet(ColorSet.ColorSetDelegation sender) {
        historyPane.getFileViews()
                .forEach(TestCodeFileView::updateColorSet);
        headerPane.getHeaderViews()
                .forEach(FileHeaderPane::updateColorSet);
        frame.repaint();
    }

    /**
     * Switches the view panel between stacking views top to bottom and side by side.
     */
    public class ViewDirectionAction extends AbstractAction {
        public ViewDirectionAction() {
            putValue(Action.NAME, "Vertical");
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            // The layout changes at once, but the spacer boxes keep their old orientation until
            // updateView re-adds every view through addView.
            historyPane.setVerticalView(!historyPane.isVerticalView());
            verticalMenu.setState(historyPane.isVerticalView());
            SwingUtilities.invokeLater(TestCodeHistoryBrowser.this::updateView);
        }
    }

    /**
     * Opens the detailed viewers, or raises them if they already exist.
     */
    public class DetailedViewAction extends AbstractAction {
        public DetailedViewAction() {
            putValue(Action.NAME, "Show Detailed Events");
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            getDetailedViewers();
        }
    }
    /**
     * The first call builds one TestHistoryDetailedViewer per loaded file; later calls make those
     * frames visible again and request focus. The returned list is the same one SelectEventAction
     * searches.
     */
    public List<TestHistoryDetailedViewer> getDetailedViewers() {
        if (detailedViewers == null) {
            detailedViewers = historyFiles.stream()
                .map(h -> new TestHistoryDetailedViewer(colorSet, h))
                .collect(Collectors.toList());
        } else {
            detailedViewers.forEach(v -> {
                v.getFrame().setVisible(true);
                v.getFrame().requestFocus();
            });
        }
        return detailedViewers;
    }

    /**
     * Shows the event of the most visible code view in the detailed viewer for that event's
     * history file by selecting its row.
     */
    public class SelectEventAction extends AbstractAction {
        public SelectEventAction() {
            putValue(Action.NAME, "Show In Detailed Events");
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_D, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            TestCodeFileView view = historyPane == null ? null : historyPane.getVisibleFileView();
            if (view != null) {
                TestHistoryFile.JsonTarget eventSource = view.getEvent().getSource();
                TestHistoryFile historyFile = eventSource.getHistoryFile();
                TestHistoryDetailedViewer viewer = getDetailedViewers().stream()
                        .filter(v -> v.getHistoryFile().equals(historyFile))
                        .findFirst()
                        .orElse(null);
                if (viewer != null) {
                    // find returns a model index, and the table may order rows differently, so it
                    // is converted to a view index before selecting and scrolling.
                    int modelIdx = find(viewer.getHistoryTableModel(), eventSource);
                    if (modelIdx >= 0) {
                        int i = viewer.getTable().convertRowIndexToView(modelIdx);
                        viewer.getTable().setRowSelectionInterval(i, i);
                        viewer.getTable().scrollRectToVisible(viewer.getTable().getCellRect(i, 0, true));
                    }
                }
            }
        }
        /**
         * Scans model rows in order and returns the first one whose target matches by match, or -1
         * when none does.
         */
        public int find(TestHistoryDetailedViewer.HistoryTableModel model, TestHistoryFile.JsonTarget source) {
            int n = model.getRowCount();
            for (int i = 0; i < n; ++i) {
                if (match(model.getTarget(i), source)) {
                    return i;
                }
            }
            return -1;
        }
        /**
         * Objects that are not equal still match when they share a runtime class and key fields.
         * Timed targets need equal times; then runners compare success, test class name and method
         * name, revisions compare dir, and any other timed class never matches. Untimed
         * TestErrorData compares getLine. For example, two TestCodeRunner objects at the same time
         * for the same test method with the same success value match.
         */
        public boolean match(TestHistoryFile.JsonTarget l, TestHistoryFile.JsonTarget r) {
            if (l.equals(r)) {
                return true;
            } else if (l.getClass().equals(r.getClass())) {
                if (l instanceof TestHistoryFile.TimedJsonTarget) {
                    OffsetDateTime t1 = ((TestHistoryFile.TimedJsonTarget) l).getTime();
                    OffsetDateTime t2 = ((TestHistoryFile.TimedJsonTarget) r).getTime();
                    if (!t1.equals(t2)) {
                        return false;
                    }
                    if (l instanceof TestCodeRunner) {
                        TestCodeRunner lr = (TestCodeRunner) l;
                        TestCodeRunner rr = (TestCodeRunner) r;
                        return lr.getSuccess().equals(rr.getSuccess()) &&
                                lr.getTestMethod().getClassName().equals(rr.getTestMethod().getClassName()) &&
                                lr.getTestMethod().getName().equals(rr.getTestMethod().getName());
                    } else if (l instanceof TestCodeRevision) {
                        TestCodeRevision lr = (TestCodeRevision) l;
                        TestCodeRevision rr = (TestCodeRevision) r;
                        return lr.getDir().equals(rr.getDir());
                    } else {
                        return false;
                    }
                } else if (l instanceof TestErrorData) {
                    return ((TestErrorData) l).getLine().equals(((TestErrorData) r).getLine());
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }
    /**
     * Opens a new TestHistoryViewer for every loaded file each time it is chosen.
     */
    public class SummaryViewAction extends AbstractAction {
        public SummaryViewAction() {
            putValue(Action.NAME, "Show Summary");
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            TestCodeHistoryBrowser.this.historyFiles
                .forEach(h -> new TestHistoryViewer(colorSet, h));
        }
    }
    /**
     * Scrolls so the most visible view's top-left corner comes into the viewport.
     */
    public class ScrollFitAction extends AbstractAction {
        public ScrollFitAction() {
            putValue(Action.NAME, "Scroll To Fit Current Event");
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_E, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            TestCodeFileView view = historyPane == null ? null : historyPane.getVisibleFileView();
            if (view != null) {
                Rectangle r = new Rectangle(view.getBounds());
                // The rectangle starts at the view's origin but has the viewport's size; with a
                // view at y=400 and a 600-pixel viewport, the area from y=400 to y=1000 is brought
                // into view.
                r.setSize(mainScroll.getViewport().getSize());
                historyPane.scrollRectToVisible(r);
            }
        }
    }

    /**
     * Setting these increments explicitly makes the scroll bars use 16 and 10 pixels instead of
     * the unit increments the Scrollable panel reports; block increments still come from the
     * panel.
     */
    private JScrollPane mainScroll(JScrollPane pane) {
        pane.getVerticalScrollBar().setUnitIncrement(16);
        pane.getHorizontalScrollBar().setUnitIncrement(10);
        return pane;
    }

    public void update(TestCodeTree.TestCodeEventSource s) {
        // Each list from splitEvents becomes one TestCodeFileView, in iterator order.
        Iterator<List<TestCodeLogEvent>> es = maps.splitEvents(s.eventSource.get()).iterator();
        historyPane.clearViews();
        // Set also for a selection without events, so the batches of an earlier one stop, and
        // before updateNext, which adds views only for the iterator in updatingIter.
        updatingIter = es;
        if (es.hasNext()) {
            updateNext(es);
        }
    }

    /**
     * Adds at least one view, then as many further views as fit in about 500ms,
     * and schedules the rest for a later call.
     */
    public void updateNext(Iterator<List<TestCodeLogEvent>> iter) {
        // A batch queued for an earlier selection adds nothing to the new one.
        if (updatingIter != iter) {
            return;
        }
        Instant startTime = Instant.now();
        boolean hasNext = updateNextAdd(iter);
        if (hasNext) {
            Duration d = Duration.between(startTime, Instant.now());
            // The time taken by the first view sets the batch size; for example 50 ms gives 500 /
            // 50 = 10 more views, at most 1 ms gives 500, and over 500 ms gives 1. A duration
            // above 1 ms means toMillis is at least 1, so the division never divides by zero.
            int max = 500;
            if (d.compareTo(Duration.ofMillis(1)) > 0) {
                if (d.compareTo(Duration.ofMillis(500)) > 0) {
                    max = 1;
                } else {
                    max = 500 / (int) d.toMillis(); //500ms
                }
            }
            for (int i = 0; i < max; ++i) {
                hasNext = updateNextAdd(iter);
                if (!hasNext) {
                    break;
                }
            }
        }

        // Repainting after each batch lets views appear while later batches are still pending.
        mainScroll.getViewport().repaint();

        if (hasNext) {
            // Queuing the next batch lets input and paint events run between batches.
            SwingUtilities.invokeLater(() -> updateNext(iter));
        } else {
            // The check at the top means no newer update has replaced the marker in this batch.
            updatingIter = null;
        }
    }

    /**
     * Callers must have checked iter.hasNext, since next is called unconditionally.
     */
    private boolean updateNextAdd(Iterator<List<TestCodeLogEvent>> iter) {
        historyPane.addView(new TestCodeFileView(colorSet, maps, iter.next(), changeLinesOnly));
        return iter.hasNext();
    }

    /**
     * Re-adds the current views so the panel's present axis and matching spacers take effect.
     */
    public void updateView() {
        updateView(historyPane.getFileViews());
    }

    private void updateView(Iterable<? extends Component> cs) {
        // getFileViews returns a fresh list, so clearViews removing the components does not
        // disturb this iteration.
        historyPane.updateComponents(cs);
        mainScroll.getViewport().repaint();
    }

    /**
     * The iterator whose batches are still allowed to add views; null when no batch series is
     * running.
     */
    protected Iterator<List<TestCodeLogEvent>> updatingIter;

    /**
     * Rebuilds the document of every existing view at once; views added by later batches read the
     * field instead.
     */
    public void setChangeLinesOnly(boolean changeLinesOnly) {
        historyPane.getFileViews()
            .forEach(p -> p.setSourceDocument(changeLinesOnly));
        historyPane.revalidate();
        this.changeLinesOnly = changeLinesOnly;
    }

    /**
     * Accepts only file lists and loads the first dropped file for which load finds history files;
     * files after that one are not tried.
     */
    public class FileTransferHandler extends TransferHandler {
        @Override
        public boolean canImport(TransferSupport support) {
            return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
        }
        @Override
        public boolean importData(TransferSupport support) {
            try {
                List<File> fs = (List<File>) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                for (File f : fs) {
                    if (load(f)) {
                        return true;
                    }
                }
            } catch (Exception ex) {
                // Any failure reading the transfer data is rethrown unchecked.
                throw new RuntimeException(ex);
            }
            return false;
        }
    }

    public void selectFile() {
        if (fileChooser == null) {
            fileChooser = new JFileChooser();
            if (historyFiles != null && !historyFiles.isEmpty()) {
                fileChooser.setCurrentDirectory(historyFiles.get(0).getFile().getParentFile());
            }
        }
        // Directories are allowed because the collector's find accepts a directory as well as a
        // single file.
        fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        int r = fileChooser.showOpenDialog(frame);
        if (r == JFileChooser.APPROVE_OPTION) {
            File f = fileChooser.getSelectedFile();
            load(f);
        }
    }
    public void openFile() {
        File f = new File(fileField.getText());
        // Skips reloading only when exactly one file is loaded and it is the typed path; a typed
        // directory reloads each time.
        if (historyFiles != null && historyFiles.size() == 1 && historyFiles.get(0).getFile().equals(f)) {
            return;
        }
        load(f);
    }

    /**
     * Returns whether any history file was found. run is called even with an empty list, replacing
     * the tree; exceptions are printed and yield false.
     */
    public boolean load(File f) {
        try {
            List<TestHistoryFile> fs = fileCollector.find(f.toPath());
            run(f.getPath(), fs);
            return !fs.isEmpty();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Column header that follows the viewport and shows a copy of the header of the view covering
     * most of it.
     */
    public static class TextCodeFilesHeaderView extends JPanel {
        JScrollPane scrollPane;
        TextCodeFilesScrollPane historyPane;
        TestCodeFileView currentView;

        public TextCodeFilesHeaderView(JScrollPane scrollPane, TextCodeFilesScrollPane historyPane) {
            this.scrollPane = scrollPane;
            this.historyPane = historyPane;
            // Every scroll or resize of the viewport re-checks which view is most visible.
            scrollPane.getViewport()
                    .addChangeListener(this::updateVisibleRect);

            setPreferredSize(new Dimension(300, 110));
            scrollPane.setColumnHeaderView(this);
            setBackground(Color.white);
            setOpaque(true);

            addComponentListener(new ComponentAdapter() {
                @Override
                public void componentShown(ComponentEvent e) {
                    updateVisibleRect(null);
                }
            });

            {
                //hack: resize scrollpane.columnheader's view to scrollpane's view
                scrollPane.getColumnHeader().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
                scrollPane.getColumnHeader().addComponentListener(new ComponentAdapter() {
                    @Override
                    public void componentResized(ComponentEvent e) {
                        // The header's preferred size follows the header viewport's size, so it
                        // spans the visible width rather than the initial 300x110.
                        setPreferredSize(scrollPane.getColumnHeader().getSize());
                    }
                });
            }
            setLayout(new FlowLayout(FlowLayout.LEFT));
        }

        /**
         * Rebuilds the header only when the most visible view changes, and empties it when no view
         * is visible.
         */
        public void updateVisibleRect(ChangeEvent e) {
            TestCodeFileView newView = historyPane.getVisibleFileView();
            if (newView != null) {
                if (newView != currentView) {
                    currentView = newView;
                    removeAll();
                    // A copy is added because a component can have only one parent, and the
                    // original header has to stay inside its view.
                    add(newView.getFileHeaderPane().copy());
                    revalidate();
                    repaint();
                }
            } else {
                currentView = null;
                removeAll();
                revalidate();
                repaint();
            }
        }

        /**
         * Returns the header copies now shown; updateVisibleRect keeps this to at most one.
         */
        public List<FileHeaderPane> getHeaderViews() {
            return Arrays.stream(getComponents())
                    .filter(FileHeaderPane.class::isInstance)
                    .map(FileHeaderPane.class::cast)
                    .collect(Collectors.toList());
        }
    }

    /**
     * Lays out code views along one axis with a spacer after each, and as a Scrollable makes block
     * scrolling step from view to view.
     */
    public static class TextCodeFilesScrollPane extends JPanel implements Scrollable {
        /**
         * Starts false, so views sit side by side until the View menu turns vertical on.
         */
        boolean verticalView;

        public TextCodeFilesScrollPane() {
            setLayout();
        }

        /**
         * Installs a fresh BoxLayout whose axis follows verticalView.
         */
        private void setLayout() {
            setLayout(new BoxLayout(this, isVerticalView() ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS));
        }

        public void setVerticalView(boolean verticalView) {
            this.verticalView = verticalView;
            setLayout();
        }

        public boolean isVerticalView() {
            return verticalView;
        }

        /**
         * Callers should pass a separate list, since clearViews removes every child first.
         */
        public void updateComponents(Iterable<? extends Component> comps) {
            clearViews();
            comps.forEach(this::addView);
            revalidate();
        }

        public void clearViews() {
            removeAll();
            setLayout();
        }

        /**
         * getNextComponent skips these spacer boxes when looking for the neighbouring view.
         */
        public void addView(Component comp) {
            add(comp);
            if (isVerticalView()) {
                add(Box.createVerticalBox());
            } else {
                add(Box.createHorizontalBox());
            }
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            // Vertical steps are 24 pixels and horizontal steps 20; mainScroll's explicit unit
            // increments take precedence over these.
            if (orientation == SwingConstants.VERTICAL) {
                return 4 * 6;
            } else {
                return 2 * 10;
            }
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            // When scrolling along the axis the views are stacked on, a block step moves to the
            // neighbouring view's edge; otherwise, or with no neighbour, it moves by the whole
            // visible extent.
            boolean verticalScroll = orientation == SwingConstants.VERTICAL;
            int visibleSize = verticalScroll ? visibleRect.height : visibleRect.width;

            if (isVerticalView() == verticalScroll) {
                // The component under the visible top-left corner may be a spacer; the neighbour
                // search starts from it either way.
                Component comp = getComponentAt(visibleRect.getLocation());
                if (comp != null) {
                    Component next = getNextComponent(comp, direction > 0);
                    if (next == null) {
                        return visibleSize;
                    } else {
                        Point nextPoint = next.getLocation();

                        int visiblePos = verticalScroll ? visibleRect.y : visibleRect.x;
                        int targetPos = verticalScroll ? nextPoint.y : nextPoint.x;
                        // Distance from the visible edge to the next view's start; e.g. visible
                        // y=120, current at 100, next at 400 gives 280, which with positive
                        // direction lands the edge on the next view.
                        return Math.abs(visiblePos - targetPos);
                    }
                }
            }
            return visibleSize;
        }

        /**
         * Walks from comp's index in the given direction, skipping spacer boxes, until it reaches
         * a TestCodeFileView.
         */
        public Component getNextComponent(Component comp, boolean next) {
            Component[] cs = getComponents();
            int i = Arrays.asList(cs)
                    .indexOf(comp) + (next ? 1 : -1);
            Component nextComp = null;
            while (i >= 0 && i < cs.length) {
                nextComp = cs[i];
                if (nextComp instanceof TestCodeFileView) {
                    break;
                }
                i += next ? 1 : -1;
            }
            return nextComp;
        }

        /**
         * Coverage ranks first, so a view 95% visible beats an earlier one that is 40% visible.
         */
        public TestCodeFileView getVisibleFileView() {
            List<ViewStat> stats = getVisibleFileViews();
            Collections.sort(stats);
            if (!stats.isEmpty()) {
                return stats.get(0).getView();
            }
            return null;
        }

        /**
         * Samples points from the visible top-left corner along the layout axis, jumping past the
         * visible part of each component, so each component crossed is recorded once in order.
         */
        public List<ViewStat> getVisibleFileViews() {
            Rectangle visibleRect = getVisibleRect();
            Point p = new Point(visibleRect.getLocation());
            List<ViewStat> rs = new ArrayList<>();
            boolean vertical = isVerticalView();
            while (visibleRect.contains(p)) {
                Component comp = getComponentAt(p);
                Rectangle compBounds = comp.getBounds();
                Rectangle compVisibleRect = visibleRect.intersection(comp.getBounds());
                if (comp instanceof TestCodeFileView) {
                    int area = compBounds.width * compBounds.height;
                    int visibleArea = compVisibleRect.width * compVisibleRect.height;
                    // Coverage is the visible fraction of the view's own area; a view 800x1000
                    // with 800x250 visible gives visibleArea 200000 and coverage 0.25.
                    rs.add(new ViewStat(rs.size(), (TestCodeFileView) comp, visibleArea, visibleArea / (float) area));
                }
                //always advance by at least one pixel
                if (vertical) {
                    // A component with zero visible extent would otherwise leave p in place and
                    // loop forever.
                    p.setLocation(p.x, p.y + Math.max(compVisibleRect.height, 1));
                } else {
                    p.setLocation(p.x + Math.max(compVisibleRect.width, 1), p.y);
                }
            }
            return rs;
        }

        /**
         * Not tracking the viewport in either direction keeps the panel at its preferred size, so
         * both scroll bars can scroll it.
         */
        @Override
        public boolean getScrollableTracksViewportWidth() {
            return false;
        }
        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }

        /**
         * Returns a new list that excludes the spacer boxes.
         */
        public List<TestCodeFileView> getFileViews() {
            return Arrays.stream(getComponents())
                    .filter(TestCodeFileView.class::isInstance)
                    .map(TestCodeFileView.class::cast)
                    .collect(Collectors.toList());
        }
    }

    /**
     * Ranking entry for one partly visible view; index is its position among the views found.
     */
    public static class ViewStat implements Comparable<ViewStat> {
        protected int index;
        protected TestCodeFileView view;
        protected int visibleArea;
        protected float coverage;

        public ViewStat(int index, TestCodeFileView view, int visibleArea, float coverage) {
            this.index = index;
            this.view = view;
            this.visibleArea = visibleArea;
            this.coverage = coverage;
        }

        public int getVisibleArea() {
            return visibleArea;
        }

        public TestCodeFileView getView() {
            return view;
        }

        public float getCoverage() {
            return coverage;
        }

        @Override
        public int compareTo(ViewStat o) {
            // Coverage is cut to whole percent and ranked highest first; for 0.954 and 0.958, both
            // become 95, so the lower index wins.
            int c1 = (int) (coverage * 100);
            int c2 = (int) (o.coverage * 100);
            int c = Integer.compare(c2, c1);
            if (c != 0) {
                return c;
            }
            return Integer.compare(index, o.index);
        }
    }
}
