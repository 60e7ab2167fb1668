/*
 * Holds a table of item rows together with its column definitions and header texts, all handed to
 * the constructor in one step. Columns sit in a LinkedHashMap keyed by id, so insertion order sets
 * each column's position for getColumnIndex and for numeric lookups in getColumn. The error flag
 * is worked out once from the rows at construction, and dispose passes cleanup on to every row.
 */
package com.milaren.exporter.dte;

import com.milaren.reader.ParserUtil;
import com.milaren.util.CollectionInitializer;
import com.milaren.util.debug.DebugController;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ItemTable {
    private static final Logger logger = LoggerFactory.getLogger("com.milaren.exporter.dte.ItemTable");

    private List<ItemTableRow> rows = Collections.emptyList();
    private final LinkedHashMap<String, ItemTableColumn> columns = new LinkedHashMap<String, ItemTableColumn>();
    private List<String> headers = Collections.emptyList();
    /**
     * Set only by the constructor from the rows passed in; rows added later through addRow leave
     * it unchanged.
     */
    private boolean hasErrors = false;

    public boolean hasErrors() {
        return hasErrors;
    }

    /**
     * The possible ColumnValueTypes. Unrecognized ids parse to UNKNOWN.
     */
    public enum ColumnValueType {
        UNKNOWN("NOT_SET"), TEXT("text"), INTEGER_UNUSED("integer"), NUMBER("number"), BOOLEAN("boolean");

        @Override
        public String toString() {
            return id;
        }

        ColumnValueType(final String id) { this.id = id; }
        private final String id;

        /**
         * Matches ids case-insensitively, so "Number" parses to NUMBER; null or an unrecognised id
         * gives UNKNOWN.
         */
        public static final ColumnValueType parse(String str) {
            for (ColumnValueType v : values()) {
                if (v.id.equalsIgnoreCase(str))
                    return v;
            }
            return UNKNOWN;
        }
    }

    public ItemTable(final List<String> headers, final List<ItemTableRow> rows, final List<ItemTableColumn> itc) {
        // The headers and rows lists are stored as passed, not copied, so later changes made
        // through the caller's references show up here.
        this.headers = headers;
        this.rows = rows;
        addAllColumns(itc);
        hasErrors = checkRowsForErrors(rows);
    }

    private static boolean checkRowsForErrors(List<ItemTableRow> rows) {
        for (ItemTableRow row : rows) {
            if (row.hasErrors())
                return true;
        }
        return false;
    }
    private void addAllColumns(List<ItemTableColumn> itc) {
        // A repeated column id replaces the earlier column but keeps its first position in the
        // map, so getColumnCount can be smaller than the list size.
        for (ItemTableColumn column : itc) {
            this.columns.put(column.getID(), column);
        }
    }

    @Deprecated
    void addColumn(ItemTableColumn column) {
        if (column == null) {
            logger.error("trying to add null row");
            return;
        }
        this.columns.put(column.getID(), column);
        headers = CollectionInitializer.newIfEmpty(headers);
        headers.add(column.getHeader());
    }

    void addRow(ItemTableRow row) {
        if (row == null) {
            logger.error("trying to add null row");
            return;
        }
        // rows may still be the immutable empty list, so it is passed through newIfEmpty before
        // adding.
        rows = CollectionInitializer.newIfEmpty(rows);
        rows.add(row);
    }

    public int getRowCount() {
        return rows.size();
    }

    public int getColumnCount() {
        return columns.size();
    }

    public Iterator<ItemTableRow> getRowsIterator() {
        return rows.iterator();
    }

    public Iterable<ItemTableRow> getRows() {
        return rows;
    }

    public int getColumnIndex(final String columnID) {
        if (columnID == null) {
            logger.error("Invalid argument: null");
            return -1;
        }
        int index = 0;
        // Counts positions in insertion order, giving a 0-based index, or -1 for null or an
        // unknown id.
        for (String key : this.columns.keySet()) {
            if (columnID.equals(key))
                return index;
            index++;
        }
        logger.error("column id not found: {}", columnID);
        return -1;
    }


    // Falls back to treating a numeric id as a (deprecated) column index.
    public ItemTableColumn getColumn(String columnID) {
        // An exact id wins over the numeric fallback, so a column whose id is "2" is returned even
        // when another column sits in second place.
        if (columns.containsKey(columnID)) {
            return columns.get(columnID);
        }
        else if (ParserUtil.isInt(columnID)) {
            int colInt = ParserUtil.parseInt(columnID);
            return deprecatedGetColumnByIndex(colInt);
        }
        else {
            logger.error("Could not find a column with id='{}'.", columnID);
            return null;
        }
    }

    // Resolves a 1-based column index.
    @Deprecated
    private ItemTableColumn deprecatedGetColumnByIndex(int columnID) {
        logger.error(DebugController.DEPRECATED, "Could not find a column with id={}. Assuming this is an index, which is deprecated...", columnID);
        // The loop advances the iterator index+1 times to land on the wanted column; for columns
        // a, b, c with no column id "2", getColumn("2") gives index 1 and returns b.
        int index = columnID - 1;   // base 1
        if (index < 0 || index >= columns.size()) {
            logger.error("Column index (base: 1) out of range: {}", columnID);
            return null;
        }
        Iterator<ItemTableColumn> iterator = columns.values().iterator();
        ItemTableColumn column = null;
        for (int i = 0; i <= index; i++)
            column = iterator.next();
        return column;
    }

    public List<String> getHeaders() {
        return headers;
    }

    /**
     * column is a 0-based position into the header list.
     */
    public String getHeader(int column) {
        if (column < 0 || column >= columns.size()) {
            logger.error("Index out of range: {}", column);
            return null;
        }
        return headers.get(column);
    }

    public void dispose() {
        Iterator<ItemTableRow> rowsIter = rows.iterator();
        while (rowsIter.hasNext()) {
            ItemTableRow row = rowsIter.next();
            row.dispose();
            // NB: The columns etc. does not hold any references, so no cleanup necessary either.
        }
    }
}
