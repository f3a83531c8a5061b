/*
 * Keeps one line of javac error output as a history-file record. toJson writes the class name and
 * the line under the key "line", and setJson reads only that key back. The history file is never
 * part of the record and must be set separately.
 */
package csl.infolab;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An error data of javac's compilation<br/>
 * ex.
 * <pre>
test/sample1/test.java:7: error: cannot find symbol
		new B().abc();
		       ^
  symbol:   method abc()
  location: class B
1 error
 * </pre>
 */
public class TestErrorData implements TestHistoryFile.JsonTarget {

    /**
     * A single line of output, not the whole error block; it stays null after the no-argument
     * constructor until setJson runs.
     */
    protected String line;

    protected TestHistoryFile historyFile;

    public TestErrorData() {}

    public TestErrorData(String line) {
        this.line = line;
    }

    public TestErrorData(String line, TestHistoryFile historyFile) {
        this.line = line;
        this.historyFile = historyFile;
    }

    @Override
    public Map<String, Object> toJson() {
        Map<String,Object> map = new LinkedHashMap<>();
        map.put(TestHistoryFile.JSON_KEY_CLASS, getClass().getName());
        map.put("line", line);
        return map;
    }

    @Override
    public void setJson(Map<String, Object> map) {
        this.line = (String) map.get("line");
    }

    public String getLine() {
        return line;
    }

    @Override
    public String toString() {
        return "error: " + line;
    }

    @Override
    public TestHistoryFile getHistoryFile() {
        return historyFile;
    }

    @Override
    public void setHistoryFile(TestHistoryFile historyFile) {
        this.historyFile = historyFile;
    }
}
