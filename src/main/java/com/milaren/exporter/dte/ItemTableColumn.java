package com.milaren.exporter.dte;

/**
 * All fields are fixed at construction except digitCount.
 */
public class ItemTableColumn {
    private final String id;
    private final String header;
    private final ItemTable.ColumnValueType valueType;
    /**
     * If digitCount is a non-negative value, this column has numeric digits and
     * digitCount holds the no. of digits.
     * The var is not available on the constructor, only through setDigitCount.
     */
    private int digitCount = -1;

    public ItemTableColumn(String id, String header, ItemTable.ColumnValueType valueType) {
        this.id = id;
        this.header = header;
        this.valueType = valueType;
    }

    void setDigitCount(int count) {
        digitCount = count;
    }

    public boolean hasDigits() {
        // Any count of 0 or more, including 0, counts as having digits. Only -1 means none.
        return digitCount > -1;
    }

    public int getDigitCount() {
        return digitCount;
    }

    public ItemTable.ColumnValueType getValueType() {
        return valueType;
    }

    public String getID() {
        return id;
    }

    public String getHeader() {
        return header;
    }
}
