/*
 * Builds a Swing window over an Archiver with a base-directory field, one text field per archive
 * input, panes for adding extra files, a save button, a colored table of collected entries and a
 * message log. `init` stacks these panes top to bottom, then fills the table. Directory changes,
 * valid input edits, extra files and removals all call `updateEntries`. That method reads the
 * variables on the event thread, runs `Archiver.collect` on a single background thread, and hands
 * the resulting entry list back to the table model through `invokeLater`. The archiver, the color
 * set and the description-to-color cache are shared by the panes and renderers, and every field is
 * assigned in `init`, so `init` must complete before other methods run.
 */
package csl.infolab.archiver;

import csl.infolab.ColorSet;
import csl.infolab.WindowMenuBuilder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

/** Swing-based GUI for {@link Archiver} */
public class ArchiverGui {
    /**
     * Shared with the background runner, which calls collect, add and getEntryList on it, while
     * the event thread calls setBaseDir, remove and save.
     */
    protected Archiver archiver;
    protected JFrame frame;
    /** main */
    protected JPanel mainPane;
    /** select dir */
    protected JFileChooser dirChooser;
    protected JPanel dirPane;
    protected JTextField dirField;
    /** save button */
    protected JPanel savePane;
    protected SaveAction saveAction;
    /** save dialog */
    protected JFileChooser saveChooser;

    protected JPanel inputPane;
    protected List<InputPane> inputPaneList;
    /** table */
    protected JComponent entryPane;
    protected JTable entryTable;
    protected EntryTableModel entryTableModel;
    /**
     * Cache from entry description to its color, filled lazily by getColorForDescription and
     * emptied by updateColorSet when the color set changes.
     */
    protected Map<String, Color> entryColors;
    protected JPopupMenu entryTablePopup;
    /** message area */
    protected JComponent messagePane;
    protected JTextArea messageText;

    /**
     * Holds the method reference that init registers as a color-set listener.
     */
    protected Consumer<ColorSet.ColorSetDelegation> colorUpdate;

    protected ColorSet.ColorSetDelegation colorSet = new ColorSet.ColorSetDelegation(ColorSet.getDefaultColorSet());

    /**
     * Single-thread executor, so collection tasks run one at a time in the order they were
     * submitted.
     */
    protected ExecutorService runner;

    /** main
     * @param args none */
    public static void main(String[] args) {
        // Configures the archiver with ArchiveSetInfolab before the window reads its inputs,
        // collectors and description.
        Archiver archiver = new Archiver();
        ArchiveSetInfolab infolab = new ArchiveSetInfolab();
        infolab.apply(archiver);

        // The constructor returns at once and the window is built on the event thread.
        new ArchiverGui(archiver);
    }

    /** init */
    public ArchiverGui(Archiver archiver) {
        this.archiver = archiver;
        // The runner must exist before init runs, because init ends by calling updateEntries,
        // which submits a task to it.
        runner = Executors.newSingleThreadExecutor();
        // Runs init directly on the event thread, or queues it there when constructed from another
        // thread such as main.
        if (SwingUtilities.isEventDispatchThread()) {
            init();
        } else {
            SwingUtilities.invokeLater(this::init);
        }
    }

    /** initialize gui components */
    public void init() {
        colorUpdate = this::updateColorSet;
        colorSet.addListener(colorUpdate);
        // Called before any component is created, so every component picks up the look and feel.
        WindowMenuBuilder.setupLookAndFeel();
        frame = new JFrame("Archiver");
        mainPane = new JPanel();
        mainPane.setLayout(new BoxLayout(mainPane, BoxLayout.Y_AXIS));

        { //title
            JPanel descPane = new JPanel(new FlowLayout(FlowLayout.LEFT));
            descPane.setPreferredSize(new Dimension(1000, 32));
            descPane.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
            JLabel label = new JLabel(archiver.getDescription());
            descPane.add(label);
            mainPane.add(descPane);
        }

        // The order of these calls fixes the vertical order of the panes. initSave follows
        // initInputs, so saveAction is still null while InputPane.check runs during construction,
        // and updateInput guards against that.
        initFile();
        initInputs();

        initSave();
        initEntries();
        initMessage();

        frame.getContentPane().add(mainPane);

        { //menu bar
            JMenuBar bar = new JMenuBar();
            JMenu menu = new JMenu("Tool");
            menu.add(new ColorSet.MenuItem(colorSet));
            bar.add(menu);
            frame.setJMenuBar(bar);
        }

        frame.setSize(1000, 800);
        // Disposing the window fires windowClosed, which stops the runner.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                // shutdownNow interrupts a running collection and drops any queued ones.
                stop();
            }
        });
        frame.setVisible(true);
        // Fills the table for the initial base directory and inputs, then sets the save button
        // state once every input pane exists.
        updateEntries();
        updateInput();
    }

    /* ========== init methods ========== */

    protected void initFile() {
        {
            dirChooser = new JFileChooser();
            // Files can be picked as well, but openDir accepts only directories and marks anything
            // else with the missing color.
            dirChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        }

        dirPane = new JPanel();
        dirPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        dirPane.setLayout(new BoxLayout(dirPane, BoxLayout.X_AXIS));
        dirPane.add(new JLabel("Base Directory: ", SwingConstants.RIGHT));
        dirField = new JTextField();
        // If the base directory cannot be turned into a path string, the error goes to the message
        // area and the field stays empty.
        try {
            dirField.setText(archiver.getBaseDir().toAbsolutePath().normalize().toString());
        } catch (Exception ex) {
            error(ex);
        }
        dirPane.add(dirField);
        // Pressing Enter in the field applies the typed path.
        dirField.addActionListener(e-> openDir());
        JButton open = new JButton(new SelectDirAction());
        dirPane.add(open);
        dirPane.setPreferredSize(new Dimension(1000, 32));
        dirPane.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        mainPane.add(dirPane);
    }


    protected void initInputs() {
        inputPane = new JPanel();
        inputPane.setLayout(new BoxLayout(inputPane, BoxLayout.Y_AXIS));
        inputPaneList = new ArrayList<>();
        // Only inputs go into inputPaneList. Extra-inclusion panes are added to the layout only,
        // so they never contribute variables or affect whether saving is enabled.
        archiver.getInputs().forEach(this::initInput);
        archiver.getCollectors().stream()
                .filter(ArchiveExtraInclusion.class::isInstance)
                .map(ArchiveExtraInclusion.class::cast)
                .forEach(this::initExtra);
        mainPane.add(inputPane);
    }

    protected void initInput(Archiver.Input i) {
        InputPane p = new InputPane(i);
        inputPaneList.add(p);
        inputPane.add(p);
    }

    protected void initExtra(ArchiveExtraInclusion e) {
        ExtraInclusionPane p = new ExtraInclusionPane(e);
        inputPane.add(p);
    }

    protected void initSave() {
        saveChooser = new JFileChooser();

        savePane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        saveAction = new SaveAction();
        savePane.add(new JButton(saveAction));

        savePane.setPreferredSize(new Dimension(1000, 32));
        savePane.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        mainPane.add(savePane);
    }

    protected void initEntries() {
        entryColors = new LinkedHashMap<>();
        // Starts empty, so the table shows no rows until the first collection finishes.
        entryTableModel = new EntryTableModel(new ArrayList<>());
        entryTable = new JTable(entryTableModel);

        // Both columns read the same Entry object from the model, and their renderers decide which
        // text to show.
        DefaultTableColumnModel columnModel = new DefaultTableColumnModel();
        {
            TableColumn pathColumn = new TableColumn(0, 200);
            pathColumn.setHeaderValue("Path");
            pathColumn.setCellRenderer(new EntryPathRenderer());
            columnModel.addColumn(pathColumn);
        }
        {
            TableColumn descColumn = new TableColumn(1, 150);
            descColumn.setHeaderValue("Description");
            descColumn.setCellRenderer(new EntryDescRenderer());
            columnModel.addColumn(descColumn);
        }
        entryTable.setColumnModel(columnModel);
        // Popup triggers differ per platform, so both press and release are checked.
        entryTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                showSelectedEntriesMenu(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showSelectedEntriesMenu(e);
            }
        });
        // The popup's items are rebuilt each time it is shown, in showSelectedEntriesMenu.
        entryTablePopup = new JPopupMenu();
        entryTable.setRowHeight(20);

        entryPane = new JScrollPane(entryTable);
        mainPane.add(entryPane);
    }


    protected void initMessage() {
        messageText = new JTextArea(5, 80);
        messageText.setEditable(false);
        messagePane = new JScrollPane(messageText);
        mainPane.add(messagePane);
    }

    /* ========== methods ========== */

    public void updateColorSet(ColorSet.ColorSetDelegation sender) {
        // Emptying the cache makes each description pick its color again from the new set on the
        // following repaint.
        entryColors.clear();
        frame.repaint();
    }

    public void stop() {
        runner.shutdownNow();
    }

    /** show the error and other message */
    public void error(Throwable ex) {
        println("Error: " + ex);
    }

    /** put a message */
    public void println(String message) {
        // Deferred to the event thread because collection tasks on the runner call this too. Each
        // message is appended at the end of the document.
        SwingUtilities.invokeLater(() -> {
            messageText.insert(message + "\n", messageText.getDocument().getLength());
        });
    }

    /** open a dialog for selecting a directory of the overall archive */
    public void selectDir() {
        // Opens the chooser at the current base directory when it exists on disk.
        File dir = archiver.getBaseDir().toFile();
        if (dir.exists())
            dirChooser.setCurrentDirectory(dir);

        int r = dirChooser.showOpenDialog(frame);
        if (r == JFileChooser.APPROVE_OPTION) {
            File f = dirChooser.getSelectedFile();
            // The chosen path is normalized but, unlike in initFile, not made absolute.
            String p = f.toPath().normalize().toString();
            dirField.setText(p);
            openDir();
        }
    }

    /** reads the path string and regenerates the entries */
    public void openDir() {
        // Surrounding spaces are trimmed, so " /tmp/x " is read as "/tmp/x".
        File f = new File(dirField.getText().trim());
        // A path that does not exist or is not a directory leaves the archiver's base directory
        // and the table unchanged.
        if (f.exists() && f.isDirectory()) {
            dirField.setForeground(colorSet.getColor(ColorSet.ColorType.EntryOther));
            archiver.setBaseDir(f.toPath().normalize());
            updateEntries();
        } else {
            dirField.setForeground(colorSet.getColor(ColorSet.ColorType.EntryMissing));
        }
    }

    /** regenerate the entries */
    public void updateEntries() {
        // The prefix and the variables for collect are both taken here on the event thread from
        // the current inputs.
        Map<String, String> vars = getVariablesFromInputs();
        // The prefix is generated now, so the table's path column matches the variables passed to
        // this collection even if the inputs change before the task ends.
        String prefix = archiver.getPrefix().generate(vars);
        // The task reads the entry list and posts it to the table even when collect throws, so the
        // table shows whatever the archiver holds after the failure.
        runner.submit(() -> {
            try {
                // Each entry found is passed to archiver.add through the Appender, and collector
                // errors go to the message area.
                archiver.collect(vars, new Appender());
            } catch (Exception ex) {
                println("error: " + ex);
                ex.printStackTrace();
            }
            List<Archiver.Entry> es = archiver.getEntryList();

            println("update: " + archiver.getBaseDir() + " : " + es.size() + " entries");
            // The model is changed only on the event thread, using the prefix and list captured
            // for this task.
            SwingUtilities.invokeLater(() -> updateEntries(prefix, es));
        });
    }

    /** appends the entries to the archive */
    public class Appender implements Archiver.TargetAppender {
        @Override
        public void append(Archiver.Entry e) {
            // Forwards straight to the archiver, on the runner thread that is running collect.
            archiver.add(e);
        }
        @Override
        public void error(Throwable e) {
            ArchiverGui.this.error(e);
        }
    }

    /** @return the input values as variables */
    public Map<String, String> getVariablesFromInputs() {
        // Each pane writes its raw field text through Input.edit, whether or not it is valid. The
        // LinkedHashMap keeps the panes' order.
        Map<String, String> vars = new LinkedHashMap<>();
        inputPaneList.forEach(i -> i.edit(vars));
        return vars;
    }

    /** update the enabled state of the save action */
    public void updateInput() {
        if (saveAction != null) {
            // allMatch is true for an empty list, so an archiver with no inputs can always be
            // saved.
            saveAction.setEnabled(inputPaneList.stream().allMatch(InputPane::isInputValid));
        }
    }

    /** update/renew list of entries */
    public void updateEntries(String prefix, List<Archiver.Entry> es) {
        // The prefix is set first, because setEntries fires the change that makes the path
        // renderer read it.
        entryTableModel.setPrefix(prefix);
        entryTableModel.setEntries(es);
    }

    /** shows a dialog for saving the archive  */
    public void saveFile() {
        Map<String, String> vars = getVariablesFromInputs();

        // The proposed file name comes from the archiver's name pattern with the current
        // variables.
        String path = archiver.getArchiveName().generate(vars);
        saveChooser.setSelectedFile(new File(path));
        int r = saveChooser.showSaveDialog(frame);
        if (r == JFileChooser.APPROVE_OPTION) {
            File file = saveChooser.getSelectedFile();
            // The check is case-sensitive: "report" becomes "report.zip", and "a.ZIP" becomes
            // "a.ZIP.zip".
            if (!file.getName().endsWith(".zip")) {
                file = new File(file.getParentFile(), file.getName() + ".zip");
            }
            // The existence check uses the name after ".zip" has been added.
            if (file.exists()) {
                int answer = JOptionPane.showConfirmDialog(frame,
                        file + " already exists. Overwrites?", "File save", JOptionPane.OK_CANCEL_OPTION);
                // Only OK overwrites; cancel or closing the dialog keeps the existing file.
                if (answer != JOptionPane.OK_OPTION) {
                    return;
                }
            }
            // The prefix is generated from the same variables as the file name. Saving runs on the
            // event thread, and its progress lines go to println.
            String prefix = archiver.getPrefix().generate(vars);
            archiver.save(file, prefix, this::println);
        }
    }

    /* ========== inner classes ========== */

    /** Input represents an input field of variable values, e.g., Version */
    public class InputPane extends JPanel {
        protected Archiver.Input input;
        protected JTextField field;
        /**
         * Set by check on every document change, and read by updateInput through isInputValid.
         */
        protected boolean valid;

        /** init */
        public InputPane(Archiver.Input input) {
            this.input = input;
            init();
        }

        /** init */
        protected void init() {
            setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            JLabel label = new JLabel(input.getDescription() + ":");
            add(label);
            // The field width follows the length of the format's pattern text, capped at 20
            // columns; a format "[0-9]+" gives 6 columns.
            field = new JTextField(Math.min(20, input.getFormat().toString().length()));
            // The default is filled in later on the event thread, after the document listener is
            // attached, so setting it triggers check.
            SwingUtilities.invokeLater(this::setFieldToDefault);
            field.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    check();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    check();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    check();
                }
            });

            add(field);
            setPreferredSize(new Dimension(1000, 32));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
            // Runs once on the still empty field, so validity and color are set before the default
            // arrives.
            check();
        }

        /** check the validation of the current field value and update the color and others */
        public void check() {
            String text = field.getText();
            // matches requires the whole text to fit: with a format \d+\.\d+, "0.2" is valid but
            // "v0.2" is not.
            if (input.getFormat().matcher(text).matches()) {
                field.setForeground(colorSet.getColor(ColorSet.ColorType.EntryOther));
                valid = true;
                // Only a valid value starts a new collection, so an invalid edit leaves the
                // previous table in place.
                updateEntries();
            } else {
                field.setForeground(colorSet.getColor(ColorSet.ColorType.EntryMissing));
                valid = false;
            }
            // Runs for both outcomes, so the save button turns off as soon as any field becomes
            // invalid.
            updateInput();
        }

        /** resets the value of the field to the default value */
        public void setFieldToDefault() {
            // The supplier is queried on each call, so the default can differ between calls.
            field.setText(input.getDefaultValue().get());
        }

        /** @return valid or not; named apart from Component.isValid, which Swing's layout reads */
        public boolean isInputValid() {
            return valid;
        }

        /** store the values to the map */
        public void edit(Map<String, String> vars) {
            // Input.edit decides how the raw text becomes entries of the variable map.
            input.edit(vars, field.getText());
        }
    }

    /** an action for a dialog window for selecting the overall directory  */
    public class SelectDirAction extends AbstractAction {
        public SelectDirAction() {
            putValue(NAME, "...");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            selectDir();
        }
    }

    /** an action for a dialog window for saving  */
    public class SaveAction extends AbstractAction {
        public SaveAction() {
            putValue(NAME, "Save...");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            saveFile();
        }
    }

    /** table model for the archive entry table */
    public static class EntryTableModel extends AbstractTableModel {
        /**
         * Shown in front of every path, and null until the first collection result arrives.
         */
        protected String prefix;
        protected List<Archiver.Entry> entries;

        public EntryTableModel(List<Archiver.Entry> entries) {
            this.entries = entries;
        }

        public void setPrefix(String prefix) {
            this.prefix = prefix;
        }

        public String getPrefix() {
            return prefix;
        }

        @Override
        public int getRowCount() {
            // A null list is shown as an empty table rather than failing.
            return entries == null ? 0 : entries.size();
        }

        public void setEntries(List<Archiver.Entry> entries) {
            this.entries = entries;
            // Tells the table to re-read every row, which also clears row positions that no longer
            // exist.
            fireTableDataChanged();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Both columns return the whole Entry, and the column's renderer picks the text.
            return entries.get(rowIndex);
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }

        /** returns an entry of the row, or null */
        public Archiver.Entry getEntry(int i) {
            // Gives null for a null list or an index out of range, and callers drop nulls.
            if (entries == null) return null;
            else if (i >= 0 && i < entries.size()) {
                return entries.get(i);
            } else {
                return null;
            }
        }
    }

    /**
     * Entries with no description get the file-inclusion color. Each other description is given a
     * color once per color set and then reused from the cache.
     */
    public Color getColorForDescription(String desc) {
        if (desc == null) {
            return colorSet.getColor(ColorSet.ColorType.EntryFileInclusion);
        } else {
            return entryColors.computeIfAbsent(desc, colorSet::getColorForDescription);
        }
    }

    /** a renderer for rows of the entry table */
    public class EntryRenderer extends DefaultTableCellRenderer {
        protected Border border = BorderFactory.createEmptyBorder(3, 3, 3, 3);

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean isSelected, boolean hasFocus, int row, int column) {
            // The cell value is the Entry from the model, and getValue converts it to the
            // displayed text before the superclass sets the label.
            Archiver.Entry e = (Archiver.Entry) value;
            super.getTableCellRendererComponent(table, getValue(e), isSelected, hasFocus, row, column);
            setBorder(border);
            // Selected rows keep the selection colors set by the superclass.
            if (!isSelected) {
                if (e == null) {
                    setForeground(Color.black);
                } else if (e.getEntryType().equals(Archiver.EntryType.FileInclusion)) {
                    setForeground(getColorForDescription(e.getDescription()));
                } else if (e.getEntryType().equals(Archiver.EntryType.Generation)) {
                    setForeground(colorSet.getColor(ColorSet.ColorType.EntryGeneration));
                } else if (e.getEntryType().equals(Archiver.EntryType.Missing)) {
                    setForeground(colorSet.getColor(ColorSet.ColorType.EntryMissing));
                } else if (e.getEntryType().equals(Archiver.EntryType.Extra)) {
                    setForeground(colorSet.getColor(ColorSet.ColorType.EntryExtra));
                } else if (e.getEntryType().equals(Archiver.EntryType.ExtraMissing)) {
                    setForeground(colorSet.getColor(ColorSet.ColorType.EntryExtraMissing));
                } else {
                    setForeground(colorSet.getColor(ColorSet.ColorType.EntryOther));
                }
            }
            return this;
        }

        /**
         * The base renderer shows the entry itself, which means its toString.
         */
        public Object getValue(Archiver.Entry e) {
            return e;
        }
    }

    public void showSelectedEntriesMenu(MouseEvent e) {
        // isPopupTrigger is true only on the platform's popup event, so only one of press or
        // release opens the menu.
        if (e.isPopupTrigger()) {
            // The count is taken when the menu opens. The action selects the entries again when
            // clicked.
            int size = getSelectedRemovableEntries().size();
            entryTablePopup.removeAll();
            entryTablePopup.add(new AbstractAction() {
                {
                    // With three rows selected and one not removable, this reads "Remove 2 Items",
                    // and with none removable the item is disabled.
                    putValue(NAME, "Remove " + size + " Items");
                    setEnabled(size > 0);
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                    removeSelectedEntries();
                }
            });
            entryTablePopup.show(entryTable, e.getX(), e.getY());
        }
    }

    /** @return the selected entries */
    public List<Archiver.Entry> getSelectedRemovableEntries() {
        int[] rs = entryTable.getSelectedRows();
        // Selected view rows are used directly as model indices, since no row sorter is installed
        // on this table.
        return Arrays.stream(rs).mapToObj(entryTableModel::getEntry)
                .filter(Objects::nonNull)
                .filter(Archiver.Entry::isRemovable).collect(Collectors.toList());
    }

    /** removes the selected entries */
    public void removeSelectedEntries() {
        // Removes the entries on the event thread, then collects again so the table reflects the
        // change.
        archiver.remove(getSelectedRemovableEntries());
        updateEntries();
    }

    /** a renderer for a path column */
    public class EntryPathRenderer extends EntryRenderer {
        public EntryPathRenderer() {
            super();
        }

        @Override
        public Object getValue(Archiver.Entry e) {
            // A prefix "ab-0.2" and sub path "src/A.java" give "ab-0.2/src/A.java". With a null
            // prefix only the sub path is shown, and "?" stands in for a missing entry.
            String pre = entryTableModel.getPrefix();
            return (pre != null ? pre + "/" : "") + (e == null ? "?" : e.getSubPath());
        }
    }

    /** a renderer for a description column */
    public class EntryDescRenderer extends EntryRenderer {
        public EntryDescRenderer() {
            super();
        }

        @Override
        public Object getValue(Archiver.Entry e) {
            if (e == null) return "?";
            String desc = e.getDescription();
            // Missing and generated entries get a marker after the description, so a missing
            // "source" shows as "source (missing)".
            if (e.getEntryType().equals(Archiver.EntryType.Missing)) {
                desc += " (missing)";
            } else if (e.getEntryType().equals(Archiver.EntryType.Generation)) {
                desc += " (generated)";
            }
            return desc;
        }
    }

    /** a pane for selecting extra inclusion files */
    public class ExtraInclusionPane extends JPanel {
        protected ArchiveExtraInclusion inclusion;
        protected JFileChooser chooser;

        /** init */
        public ExtraInclusionPane(ArchiveExtraInclusion inclusion) {
            this.inclusion = inclusion;
            init();
        }

        /** init */
        protected void init() {
            chooser = new JFileChooser();
            // Several files can be added in one dialog.
            chooser.setMultiSelectionEnabled(true);
            setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            add(Box.createGlue());
            // The label shows the sub path prefix under which this inclusion places its files.
            JLabel desc = new JLabel("Adding Extra Entry: " + inclusion.getSubPathPrefix() + "  ");
            add(desc);
            JButton open = new JButton("Add...");
            open.addActionListener(this::add);
            add(open);
            setPreferredSize(new Dimension(1000, 32));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        }

        /** open the file dialog */
        public void add(ActionEvent e) {
            int r = chooser.showOpenDialog(this);
            if (r == JFileChooser.APPROVE_OPTION) {
                File[] fs = chooser.getSelectedFiles();
                if (fs != null) {
                    // Every chosen path is handed to the inclusion, and then a new collection runs
                    // so the files appear in the table.
                    Arrays.stream(fs).map(File::toPath).forEach(inclusion::add);
                    updateEntries();
                }
            }
        }
    }
}
