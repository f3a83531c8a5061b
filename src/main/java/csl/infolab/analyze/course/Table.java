/*
 * Holds a grid of string rows in which the first cell of each row is its key: row 0 is the header
 * and the others are keyed by name. TableSource fills tables through getHeaderRow and
 * getRowForHeaderColumn, join appends another table's columns matched by key, and print writes the
 * grid.
 */
package csl.infolab.analyze.course;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class Table {
    List<List<String>> data = new ArrayList<>();

    public List<String> add(String... cols) {
        // Copied into an ArrayList because Arrays.asList is fixed-size and callers append cells to
        // the returned row.
        List<String> r = new ArrayList<>(Arrays.asList(cols));
        data.add(r);
        return r;
    }

    public void add(List<String> row) {
        data.add(row);
    }

    /**
     * Returns the first row whose key equals head, trimming it to the key when clear is set, or
     * else appends a new row holding only head. Every row must have a first cell, or get(0)
     * throws.
     */
    public List<String> getRowForHeaderColumn(String head, boolean clear) {
        for (List<String> rowData : data) {
            if (rowData.get(0).equals(head)) {
                if (clear) {
                    while (rowData.size() > 1) {
                        rowData.remove(rowData.size() - 1);
                    }
                }
                return rowData;
            }
        }
        List<String> newRow = new ArrayList<>();
        newRow.add(head);
        data.add(newRow);
        return newRow;
    }

    public List<String> getHeaderRow() {
        if (data.isEmpty()) {
            data.add(new ArrayList<>());
        }
        return data.get(0);
    }

    public List<String> getHeaderColumn() {
        return data.stream().map(row -> row.get(0)).collect(Collectors.toList());
    }

    public void join(Table table) {
        List<String> head = table.getHeaderColumn();
        int row = 0;
        for (String h : head) {
            // Rows are read by position but placed by key, so header rows merge and each name's
            // cells land on its own row here, created if absent.
            List<String> rowData = table.data.get(row);
            getRowForHeaderColumn(h, false).addAll(rowData.subList(1, rowData.size()));
            ++row;
        }
    }

    /**
     * When skipHeader is true, row 0 is skipped, not printed.
     */
    public void print(String delim, boolean skipHeader) {
        String s = data.stream().skip(skipHeader ? 1 : 0)
                .map(r -> String.join(delim, r))
                .collect(Collectors.joining("\n"));
        System.out.println(s);
    }
}
