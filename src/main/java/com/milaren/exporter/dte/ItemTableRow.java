/*
 * Stores one row's cells in insertion-ordered maps, keyed by column id and, on the deprecated
 * path, also by column index. setValue fills only the id map and raises a row error flag when an
 * error entry arrives. setEntry bounds-checks the index against the count fixed at construction
 * and then fills both maps. dispose drops both maps, so it has to come after the last read or
 * write.
 */
package com.milaren.exporter.dte;

import com.milaren.util.VarargHelper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * A row of values keyed by column id
 */
public class ItemTableRow {

    private final static Logger logger = LoggerFactory.getLogger(ItemTableRow.class.getName());

    /**
     * Once true it stays true, even if the error cell is later overwritten; setEntry does not
     * touch it.
     */
    private boolean hasErrors = false;

    public boolean hasErrors() {
        return hasErrors;
    }

    private final int columnCount;

    public ItemTableRow(int columnCount) {
        this.columnCount = columnCount;
        // The capacity is only a sizing hint; setValue has no bounds check, so the id map can hold
        // more than columnCount entries.
        this.entries = new LinkedHashMap<String, ItemTableEntry>(columnCount);
        this.indexedBasedEntries = new LinkedHashMap<Integer, ItemTableEntry>(columnCount);
    }

    private Map<String, ItemTableEntry> entries;

    public void setValue(String columnId, ItemTableEntry entry) {
        entries.put(columnId, entry);
        if ( entry.isError() ) {
            hasErrors = true;
        }
    }

    public ItemTableEntry getValue(String columnId) {
        return entries.get(columnId);
    }

    /**
     * Values come back in the order column ids were first inserted; putting an existing id again
     * keeps its original position.
     */
    public Iterable<ItemTableEntry> getValues() {
        return entries.values();
    }


    //////////// INDEX-BASED ENTRIES

    private Map<Integer, ItemTableEntry> indexedBasedEntries;

    @Deprecated
    public int getColumnCount() {
        return columnCount;
    }

    /***
     * Sets the value for the specified column index and column id.
     * Use setValue(columnId) instead
     */
    @Deprecated
    void setEntry(int column, String columnId, ItemTableEntry entry) {
        // Valid indexes are 0 to columnCount-1; with 3 columns, index 3 is logged and ignored,
        // leaving both maps unchanged.
        if ( column <0 || column >= columnCount) {
            logger.error("Column index out of bounds. Column={}, index={}, columns={}", VarargHelper.va(columnId, column, columnCount));
            return;
        }
        indexedBasedEntries.put(column, entry);
        entries.put(columnId, entry);
    }

    @Deprecated
    ItemTableEntry getEntry(int column) {
        if ( column <0 || column >= columnCount) {
            logger.error("Column index out of bounds. Index={}, columns={}", column, columnCount);
            return null;
        }
        // Returns null both for a valid index that was never set and, above, for an out-of-range
        // index.
        return indexedBasedEntries.get(column);
    }

    /***
     * Releases the entry maps
     */
    void dispose() {
        indexedBasedEntries = null;
        entries = null;
    }

}
