/*
 * Read-only data source over in-memory rows of strings and a list of column names, both empty
 * until a subclass fills them. Names are resolved by getColumnIndex, which logs and returns -1
 * when a name is unknown. Cell reads return an empty string or null for bad names, rows or columns
 * instead of throwing.
 */
package com.milaren.core.datasource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ListBasedDataSource implements DataSource {

    private static final Logger logger = LoggerFactory
            .getLogger("com.milaren.core.system.io.ListBasedDataSource");
    protected final String id;
    protected List<List<String>> rows = Collections.emptyList();
    protected List<String> columnNames = Collections.emptyList();

    public ListBasedDataSource(String id) {
        this.id = id;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    public List<String> getRow(int rowno) {
        // An out-of-range row yields an empty list, so getValueAt then fails its column check and
        // returns null.
        if (rowno < 0 || rowno >= rows.size()) {
            logger.error("CSV row number out of bounds : {}", rowno);
            return Collections.emptyList();
        }

        return rows.get(rowno);
    }

    @Override
    public int getColumnCount() {
        return columnNames.size();
    }

    public Collection<String> getColumnNames() {
        return columnNames;
    }

    @Override
    public String getColumnName(int columnIndex) {
        // Unlike the other accessors this is not range-checked, and it throws
        // IndexOutOfBoundsException for a bad index.
        return columnNames.get(columnIndex);
    }

    public String getValue(String colname, int rowno) {
        int colno = getColumnIndex(colname);
        // An unknown name returns an empty string, while a bad row or column inside getValueAt
        // returns null.
        if (colno < 0) {
            logger.error("Column name '{}' not found. Available columnnames : {}", colname, columnNames);
            return "";
        }

        return getValueAt(rowno, colno);
    }

    @Override
    public int getColumnIndex(String colname) {
        int indexOf = columnNames.indexOf(colname);
        if (indexOf == -1) {
            logger.error("Column: [{}] not found in datasource. Names available: {}", colname, columnNames);
            // A header holding ',' or ';' suggests the file was split with the wrong delimiter, so
            // each such name is logged as a hint.
            for (String columnName : columnNames) {
                if (columnName.contains(";") || columnName.contains(",")) {
                    logger.error("Column: [{}] contains characters ',' or ';'. Possible mismatch of delimiter in model and resouce file. ", columnName);
                }
            }
        }
        return indexOf;
    }

    @Override
    public String getValueAt(int rowno, int colno) {
        List<String> row = getRow(rowno);
        if (row == null) {
            return null;
        }

        // Checked against this row's own length, not the number of column names.
        if (colno < 0 || colno >= row.size()) {
            logger.error("column number out of bounds : {}. For row : {}", colno, row);
            return null;
        }

        return row.get(colno);
    }

    @Override
    public void setValueAt(String string, int rowIndex, int columnIndex) {
        // Writes are refused and only logged; the data stays unchanged.
        logger.error("Cannot set value={} on readonly datasource={}", string, id);
    }

    @Override
    public final void setColumnMapping(Map<String, String> map) {

        // Example: names [a, b, c] with the map {a: x, c: z} become [x, b, z], and unmapped names
        // stay as they are. Only the current names are renamed, so this has no effect before a
        // subclass has set them, and later lookups must use the new names.
        if (map.isEmpty()) {
            return;
        }

        List<String> newNames = new ArrayList<String>(columnNames.size());
        for (String name : columnNames) {
            String newName = map.get(name);
            newNames.add(newName == null ? name : newName);
        }

        columnNames = newNames;
    }
}
