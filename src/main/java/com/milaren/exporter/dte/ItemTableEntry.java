/*
 * Holds one table cell value, typed as a number (BigDecimal) or as text depending on which
 * constructor is called, and converts it when asked. Each getter checks the stored type. Asking a
 * number cell for an integer rounds it half-up to zero decimals. Other mismatches log an error and
 * return a default of zero or null instead of throwing. Ordering follows the receiver's type, and
 * a factory builds a text cell flagged as an error, which ItemTableRow.setValue uses to mark the
 * row.
 */
package com.milaren.exporter.dte;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ItemTableEntry implements Comparable<ItemTableEntry> {

    private final static Logger logger = LoggerFactory.getLogger(ItemTableEntry.class.getName());

    /**
     * Fixed at construction; it decides which value field is meaningful and which branch each
     * getter and compareTo takes.
     */
    private final ItemTable.ColumnValueType valueType;

    private BigDecimal floatValue = null;
    private String stringValue = null;
    private Integer intValue = null;
    /**
     * Set only by createErrorEntry, never by the constructors.
     */
    private boolean isError = false;

    public boolean isError() {
        return isError;
    }

    public ItemTableEntry(BigDecimal value) {
        this.valueType = ItemTable.ColumnValueType.NUMBER;
        this.floatValue = value;
    }

    public ItemTableEntry(String value) {
        this.valueType = ItemTable.ColumnValueType.TEXT;
        this.stringValue = value;
    }

    public ItemTable.ColumnValueType getValueType() {
        return valueType;
    }

    /**
     * For a text cell this logs and returns zero rather than null, so getFloatValueRounded can
     * call setScale without a null check.
     */
    public BigDecimal getFloatValue() {
        if (valueType != ItemTable.ColumnValueType.NUMBER) {
            if ( valueType == ItemTable.ColumnValueType.INTEGER_UNUSED ) {
                return new BigDecimal(intValue.intValue()); // we cannot cast Integer/int to BigDecimal
            } else {
                logger.error("incorrect value type={} on column={}", valueType);
                return new BigDecimal(0);
            }
        }
        return floatValue;
    }

    /***
     * Returns the float value rounded to the given number of fractional digits.
     * A negative number of digits returns the value unrounded.
     */
    public BigDecimal getFloatValueRounded(int digits) {
        // With digits 2, 2.345 becomes 2.35; with digits 0, 2.5 becomes 3; with digits 3, 2
        // becomes 2.000 because setScale can also widen the scale.
        if (digits >= 0) {
            return getFloatValue().setScale(digits, RoundingMode.HALF_UP);
        } else {
            return getFloatValue();
        }
    }

    public Integer getIntegerValue() {
        if (valueType != ItemTable.ColumnValueType.INTEGER_UNUSED) {
            if ( valueType == ItemTable.ColumnValueType.NUMBER ) {
                logger.warn("incorrect value type: {}. Value may be truncated", valueType);
                // Rounds through getFloatValueRounded(0), so 7.5 gives 8 and 7.4 gives 7;
                // BigDecimal.intValue then drops high-order bits for values outside the int range.
                return getFloatValueRounded(0).intValue();
            } else {
                logger.error("incorrect value type: {}", valueType);
                return 0;
            }
        }
        return this.intValue;
    }

    public String getStringValue() {
        if (valueType != ItemTable.ColumnValueType.TEXT) {
            logger.error("incorrect value type: {}", valueType);
            return null;
        }
        return this.stringValue;
    }

    /**
     * Number cells use BigDecimal.toString, which can give exponent notation such as 1E+3; text
     * cells return stringValue unchanged.
     */
    public String getValueAsString() {
        switch(valueType) {
            case NUMBER:
                return getFloatValue().toString();
            case INTEGER_UNUSED:
                return intValue.toString();
            default:
                return stringValue;
        }
    }

    @Override
    public String toString() {
        return getValueAsString();
    }

    @Override
    public int compareTo(ItemTableEntry other) {
        // The branch is picked by this entry's type alone and reads the same field on the other
        // entry; text and boolean both compare stringValue lexicographically.
        switch(valueType) {
            case NUMBER:
                return this.floatValue.compareTo(other.floatValue);
            case INTEGER_UNUSED:
                return this.intValue.compareTo(other.intValue);
            case BOOLEAN:
                return this.stringValue.compareTo(other.stringValue);
            default:
                return this.stringValue.compareTo(other.stringValue);
        }
    }

    /**
     * The single quotes are part of the value, so getValueAsString on an error entry returns them
     * too.
     */
    public static final String ERRORTEXT = "'MODEL ERROR'";

    /**
     * The error entry is a TEXT cell, so getStringValue returns ERRORTEXT while getFloatValue logs
     * and returns zero.
     */
    public static final ItemTableEntry createErrorEntry() {
        ItemTableEntry entry = new ItemTableEntry(ERRORTEXT);
        entry.isError = true;
        return entry;
    }
}
