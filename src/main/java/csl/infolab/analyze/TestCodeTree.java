/*
 * Builds a Swing tree model from a TestCodeMaps with three groups under one root: every file name,
 * each cycle with its files and test classes, and all test classes over the whole history. Each
 * node's user object holds an event supplier and the event count it gives at construction. The
 * nested renderer draws these objects as rows of labels with coloured rounded borders for counts
 * and exercise badges. The root and group getters return null until build() has run, and buildTree
 * only wraps a node that is passed in.
 */
package csl.infolab.analyze;

import csl.infolab.ColorSet;
import csl.infolab.TestCodeRunner;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;

public class TestCodeTree {
    protected TestCodeMaps maps;
    protected DefaultMutableTreeNode root;
    protected DefaultMutableTreeNode allFiles;
    protected DefaultMutableTreeNode cycles;
    protected DefaultMutableTreeNode tests;

    public TestCodeTree(TestCodeMaps maps) {
        this.maps = maps;
    }

    /**
     * find() takes the first run of letters followed by digits and captures the digits. For
     * example, "Exercise03Test" captures "03", and "test" has no digits, so it does not match.
     */
    public static Pattern testClassPattern = Pattern.compile("[a-zA-Z]+(\\d+)");
    public static Pattern testMethodPattern = Pattern.compile("[a-zA-Z]+(\\d+)");

    public static String getName(TestCodeRunner.TestMethod m) {
        return getTestClassName(m) + "." + getTestMethodName(m);
    }

    /**
     * Returns -1 when there is no match. The catch also returns -1 when Integer.valueOf overflows
     * on a very long digit run, such as "Ex99999999999".
     */
    public static int getTestClassNumber(String clsName) {
        Matcher m = testClassPattern.matcher(clsName);
        try {
            if (!m.find()) {
                return -1;
            } else {
                return Integer.valueOf(m.group(1));
            }
        } catch (Exception ex) {
            return -1;
        }
    }

    public static int getTestMethodNumber(String methodName) {
        Matcher m = testMethodPattern.matcher(methodName);
        try {
            if (!m.find()) {
                return -1;
            } else {
                return Integer.valueOf(m.group(1));
            }
        } catch (Exception ex) {
            return -1;
        }
    }

    public static String getTestClassName(TestCodeRunner.TestMethod m) {
        return getTestClassName(m.getClassName());
    }
    /**
     * Normalizes a class name to "ex" plus its number with leading zeros dropped, so "Exercise03"
     * becomes "ex3". A name without a letters-then-digits run is returned unchanged.
     */
    public static String getTestClassName(String cls) {
        int i = getTestClassNumber(cls);
        if (i != -1) {
            return "ex" + i;
        } else {
            return cls;
        }
    }

    /**
     * Works the same way for method names: "testCase07" becomes "test7", and "run" stays "run".
     */
    public static String getTestMethodName(TestCodeRunner.TestMethod m) {
        int i = getTestMethodNumber(m.getName());
        if (i != -1) {
            return "test" + i;
        } else {
            return m.getName();
        }
    }


    public TestCodeMaps getMaps() {
        return maps;
    }

    public DefaultMutableTreeNode getAllFiles() {
        return allFiles;
    }

    public DefaultMutableTreeNode getRoot() {
        return root;
    }

    public DefaultMutableTreeNode getCycles() {
        return cycles;
    }

    public DefaultMutableTreeNode getTests() {
        return tests;
    }

    /**
     * A row height of 0 makes JTree ask the renderer for each row's height, which is needed
     * because a row is a panel of several bordered labels.
     */
    public static JTree buildTree(ColorSet colorSet, TreeNode root) {
        JTree tree = new JTree(root);
        tree.setCellRenderer(new TestCodeTreeCellRenderer(colorSet));
        tree.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 5));
        tree.setFont(TestCodeFileView.getDefaultFont());
        tree.setRowHeight(0);
        return tree;
    }

    /**
     * Each call creates new nodes and replaces the fields, so any earlier tree is dropped. The
     * groups are always added in the order Files, Cycles, Tests.
     */
    public DefaultMutableTreeNode build() {
        root = new DefaultMutableTreeNode("Root");
        allFiles = new DefaultMutableTreeNode("Files");
        root.add(allFiles);
        buildAllFiles();

        cycles = new DefaultMutableTreeNode("Cycles");
        root.add(cycles);
        buildCycles();

        tests = new DefaultMutableTreeNode("Tests");
        root.add(tests);
        buildTests();
        return root;
    }

    /**
     * Adds one node per file name in the order the maps give, without sorting here. Each node gets
     * the file's test classes so that it can show class badges.
     */
    private void buildAllFiles() {
        maps.getFileNames().stream()
                .map(fn -> new TestCodeTreeFileName(
                        () -> maps.getEventsForFileName(fn), fn, maps.getTestClassesForFileName(fn)))
                .map(DefaultMutableTreeNode::new)
                .forEach(allFiles::add);
    }

    private void buildCycles() {
        maps.getCycles().stream()
                .map(this::buildCycle)
                .forEach(cycles::add);
    }

    /**
     * The cycle node's label is "@" plus the index, and its test classes are sorted. Its children
     * are the sorted file names followed by the sorted test classes. File nodes inside a cycle get
     * null tests, so they show no badges.
     */
    private DefaultMutableTreeNode buildCycle(TestCodeMaps.TestCodeCycle cycle) {
        TestCodeTreeCycle cn = new TestCodeTreeCycle(
                cycle::getUpdatedEvents, cycle.getIndex(),
                cycle.getTestClasses().stream().sorted().collect(Collectors.toList()));
        DefaultMutableTreeNode cycleNode = new DefaultMutableTreeNode(cn);
        cycle.getFileNames().stream()
                .sorted()
                .map(fn -> new TestCodeTreeFileName(() -> cycle.getEventsForFileName(fn), fn, null))
                .map(DefaultMutableTreeNode::new)
                .forEach(cycleNode::add);

        cycle.getTestClasses().stream()
                .sorted()
                .map(c -> buildTestClass(cycle, c))
                .forEach(cycleNode::add);
        return cycleNode;
    }

    /**
     * Takes the methods known for the class across the whole history and keeps only those that
     * occurred in this cycle. The counts for both the class and its methods come from the given
     * cycle's events.
     */
    private DefaultMutableTreeNode buildTestClass(TestCodeMaps.TestCodeCycle cycle, String cls) {
        DefaultMutableTreeNode clsNode = new DefaultMutableTreeNode(
                new TestCodeTreeClass(() -> cycle.getEventsForTestClass(cls), cls));
        maps.getTestMethodsForTestClass(cls).stream()
                .filter(cycle::hasTestClassMethod)
                .map(m -> new DefaultMutableTreeNode(
                        new TestCodeTreeClassMethod(
                                () -> cycle.getEventsForTestClassMethod(m), m)))
                .forEach(clsNode::add);
        return clsNode;
    }

    /**
     * Reuses buildTestClass with the entire-history cycle, so these counts cover all events and no
     * method is filtered out.
     */
    private void buildTests() {
        maps.getTestClasses().stream()
                .map(cls -> buildTestClass(maps.getEntireCycle(), cls))
                .forEach(tests::add);
    }

    /**
     * A single JPanel is reused for every cell and cleared on each call, so the returned component
     * reflects only the most recent call, as usual for Swing renderers.
     */
    public static class TestCodeTreeCellRenderer extends DefaultTreeCellRenderer {
        protected JComponent components;
        protected ColorSet colorSet;

        public TestCodeTreeCellRenderer(ColorSet colorSet) {
            this.colorSet = colorSet;
            this.components = new JPanel();
            components.setOpaque(true);
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            if (value instanceof DefaultMutableTreeNode) {
                Object obj = ((DefaultMutableTreeNode) value).getUserObject();
                components.removeAll();
                if (obj instanceof TestCodeTreeClass) {
                    TestCodeTreeClass cls = (TestCodeTreeClass) obj;
                    components.add(
                            border(label(cls.label, sel),
                                    colorSet.getExerciseColor(cls.className)));
                    // The label shows the normalized name, but the badge colour is looked up by
                    // the raw class name.
                    addSize(cls.events, sel);
                } else if (obj instanceof  TestCodeTreeClassMethod) {
                    TestCodeTreeClassMethod m = (TestCodeTreeClassMethod) obj;
                    components.add(label(m.label, sel));
                    addSize(m.events, sel);
                } else if (obj instanceof TestCodeTreeFileName) {
                    TestCodeTreeFileName fn = (TestCodeTreeFileName) obj;
                    components.add(label(fn.fileName, sel));
                    addSize(fn.events, sel);
                    // Maps each badge label back to its raw class name to choose the exercise
                    // colour.
                    fn.testLabels.stream()
                            .map(e -> border(label(e, sel), colorSet.getExerciseColor(fn.getTest(e))))
                            .forEach(components::add);
                } else if (obj instanceof TestCodeTreeCycle) {
                    TestCodeTreeCycle cy = (TestCodeTreeCycle) obj;
                    components.add(label(cy.label, sel));
                    addSize(cy.events, sel);
                    cy.testLabels.stream()
                            .map(e -> border(label(e, sel), colorSet.getExerciseColor(cy.getTest(e))))
                            .forEach(components::add);
                } else {
                    // Group nodes such as "Files" hold plain strings and fall through to here. A
                    // node with no user object is shown with the node's own toString.
                    if (obj == null) {
                        obj = value;
                    }
                    components.add(label(obj.toString(), sel));
                }
            }
            if (sel) {
                components.setBackground(getBackgroundSelectionColor());
                components.setForeground(getTextSelectionColor());
            } else {
                components.setBackground(getBackgroundNonSelectionColor());
                components.setForeground(getTextNonSelectionColor());
            }
            components.setSize(new Dimension(components.getPreferredSize().width, 200));
            return components;
        }
        /**
         * Adds the event count as a badge in the FileHeaderIndex colour; for example, 12 events
         * shows as "12".
         */
        private void addSize(int s, boolean sel) {
            components.add(border(
                    label(Integer.toString(s), sel), colorSet.getColor(ColorSet.ColorType.FileHeaderIndex)));
        }
        private JLabel label(String text, boolean sel) {
            JLabel label = new JLabel(text);
            label.setFont(TestCodeFileView.getDefaultFont());
            if (sel) {
                label.setBackground(getBackgroundSelectionColor());
                label.setForeground(getTextSelectionColor());
            } else {
                label.setBackground(getBackgroundNonSelectionColor());
                label.setForeground(getTextNonSelectionColor());
            }
            return label;
        }
        /**
         * Passes a darker shade of the colour together with the colour itself to RoundBorder.
         */
        private JLabel border(JLabel label, Color color) {
            label.setBorder(new RoundBorder(color.darker(), color));
            return label;
        }
    }

    /**
     * The supplier is called once, at construction, to count events. The count is not refreshed
     * afterwards, even though the supplier is kept.
     */
    public static class TestCodeEventSource {
        protected Supplier<List<TestCodeLogEvent>> eventSource;
        public int events;
        public TestCodeEventSource(Supplier<List<TestCodeLogEvent>> eventSource) {
            this.eventSource = eventSource;
            this.events = eventSource.get().size();
        }
    }
    public static class TestCodeTreeClass extends TestCodeEventSource {
        public String label;
        public String className;

        public TestCodeTreeClass(Supplier<List<TestCodeLogEvent>> eventSource, String className) {
            super(eventSource);
            this.label = TestCodeTree.getTestClassName(className);
            this.className = className;
        }
    }
    public static class TestCodeTreeClassMethod extends TestCodeEventSource {
        public String label;
        public String classMethodName;

        public TestCodeTreeClassMethod(Supplier<List<TestCodeLogEvent>> eventSource, String classMethodName) {
            super(eventSource);
            this.classMethodName = classMethodName;
            // classMethodName holds a combined class-and-method string. TestCodeMaps turns it into
            // a TestMethod before the method part is normalized.
            this.label = TestCodeTree.getTestMethodName(TestCodeMaps.getTestMethodFromClassAndMethod(classMethodName));
        }
    }
    public static class TestCodeTreeFileName extends TestCodeEventSource {
        public String fileName;
        public List<String> testLabels;
        public List<String> tests;

        public TestCodeTreeFileName(Supplier<List<TestCodeLogEvent>> eventSource, String fileName, List<String> tests) {
            super(eventSource);
            this.fileName = fileName;
            this.tests = tests;
            if (tests != null) {
                this.testLabels = tests.stream()
                        .map(TestCodeTree::getTestClassName).collect(Collectors.toList());
            } else {
                this.testLabels = Collections.emptyList();
            }
        }

        /**
         * Finds the raw name by the label's index. If two names share a label, for example "Ex1"
         * and "Task1" both becoming "ex1", indexOf finds the first one, so both badges use its
         * colour. With null tests the label list is empty, so the renderer never calls this.
         */
        public String getTest(String testLabel) {
            return tests.get(testLabels.indexOf(testLabel));
        }
    }
    public static class TestCodeTreeCycle extends TestCodeEventSource {
        public String label;
        public int index;
        public List<String> testLabels;
        public List<String> tests;

        public TestCodeTreeCycle(Supplier<List<TestCodeLogEvent>> eventSource, int index, List<String> tests) {
            super(eventSource);
            // Index 4 gives the label "@4".
            this.label = "@" + index;
            if (tests != null) {
                this.testLabels = tests.stream()
                        .map(TestCodeTree::getTestClassName).collect(Collectors.toList());
            } else {
                this.testLabels = Collections.emptyList();
            }
            this.index = index;
            this.tests = tests;
        }
        /**
         * Uses the same label-to-name lookup as the file node: the first index matching the label
         * wins.
         */
        public String getTest(String testLabel) {
            return tests.get(testLabels.indexOf(testLabel));
        }

    }
}
