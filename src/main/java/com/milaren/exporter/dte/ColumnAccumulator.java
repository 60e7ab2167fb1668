/*
 * Aggregates one column of an ItemTable into a maximum, minimum, sum or average. The operation is
 * named by a string parsed into AccumulatorType, and the column's value type, read once in the
 * constructor, picks the path: NUMBER columns go through BigDecimal, INTEGER_UNUSED columns
 * through int, and TEXT columns support only a sum, built by joining values with delimiter. Every
 * call builds a fresh accumulator and scans all rows, so results follow the table's rows at call
 * time and nothing is cached between calls.
 */
package com.milaren.exporter.dte;

import com.milaren.core.state.StateConstants;

import java.math.BigDecimal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ColumnAccumulator {

  private final static Logger logger = LoggerFactory.getLogger("com.milaren.exporter.dte.ColumnAccumulator");

  private final ItemTable table;
  private final String columnId;
  /**
   * Read once at construction; later calls never refresh it from the column.
   */
  private ItemTable.ColumnValueType valueType;

  enum AccumulatorType {
    MAX, MIN, SUM, AVG;

    /**
     * Upper-cases the name before lookup, so "sum" and "Sum" both resolve; unknown names are
     * logged and give null, which each accumulate overload turns into a null result.
     */
    static AccumulatorType parse(String value) {
      try {
        return AccumulatorType.valueOf(value.toUpperCase());
      } catch (IllegalArgumentException e) {
        logger.error("Unknown accumulatortype: {}", value);
        return null;
      }
    }
  }

  /**
   * Read by Concatenator on every append, so a change affects the next text sum only.
   */
  public String delimiter = ", ";

  public ColumnAccumulator(ItemTable table, String columnId) {
    this.table = table;
    this.columnId = columnId;
    valueType = table.getColumn(columnId).getValueType();

    if (valueType == ItemTable.ColumnValueType.UNKNOWN)
      logger.error("<init> valuetype for column '{}' is Unknown", columnId);
  }

  private String formatToString(BigDecimal value) {
    return StateConstants.FLOAT_NUMBERFORMAT.format(value);
  }

  private String formatToString(int value) {
    return "" + value;
  }

  /**
   * Returns the result as formatted text through the getX methods; accumulateFloat and
   * accumulateInt return the raw number instead.
   */
  public String accumulate(String accumulatorType) {
    return accumulate(AccumulatorType.parse(accumulatorType));
  }

  private String accumulate(AccumulatorType accumulatorType) {
    if (accumulatorType == null) {
      logger.error("Unknown accumulator type: {}", accumulatorType);
      return null;
    }
    switch (accumulatorType) {
      case MAX:
        return getMax();
      case MIN:
        return getMin();
      case SUM:
        return getSum();
      case AVG:
        return getAvg();
      default:
        logger.error("Unknown accumulator type: {}", accumulatorType);
        return null;
    }
  }

  public BigDecimal accumulateFloat(String accumulatorType) {
    return accumulateFloat(AccumulatorType.parse(accumulatorType));
  }

  private BigDecimal accumulateFloat(AccumulatorType accumulatorType) {
    if (accumulatorType == null) {
      logger.error("Unknown accumulator type: {}", accumulatorType);
      return null;
    }
    switch (accumulatorType) {
      case MAX:
        return getFloatMax();
      case MIN:
        return getFloatMin();
      case SUM:
        return getFloatSum();
      case AVG:
        return getFloatAvg();
      default:
        logger.error("Unknown accumulator type: {}", accumulatorType);
        return null;
    }
  }

  /**
   * A column that is not INTEGER_UNUSED gives 0 here rather than null, because
   * accumulateInt(Accumulator) returns 0 on a type mismatch.
   */
  public Integer accumulateInt(String accumulatorType) {
    return accumulateInt(AccumulatorType.parse(accumulatorType));
  }

  private Integer accumulateInt(AccumulatorType accumulatorType) {
    if (accumulatorType == null) {
      logger.error("Unknown accumulator type: {}", accumulatorType);
      return null;
    }
    switch (accumulatorType) {
      case MAX:
        return getIntegerMax();
      case MIN:
        return getIntegerMin();
      case SUM:
        return getIntegerSum();
      case AVG:
        return getIntegerAvg();
      default:
        logger.error("Unknown accumulator type: {}", accumulatorType);
        return null;
    }
  }

  /**
   * Sums the column according to its value type; text values are
   * concatenated using the delimiter.
   *
   * @return the formatted sum, or null for unsupported value types
   */
  public String getSum() {
    // Example for TEXT: rows "a", "b", "c" give "a, b, c" with the default delimiter.
    switch (valueType) {
      case NUMBER:
        return formatToString(getFloatSum());
      case INTEGER_UNUSED:
        return formatToString(getIntegerSum());
      case TEXT:
        return getConcatenateSum();
      default:
        logger.error("Summation only implemented for numbers, this is {}", valueType);
        return null;
    }
  }

  /**
   * Only NUMBER and INTEGER_UNUSED columns have a minimum; TEXT and other types log and return
   * null, and getMax and getAvg follow the same rule.
   */
  public String getMin() {
    switch (valueType) {
      case NUMBER:
        return formatToString(getFloatMin());
      case INTEGER_UNUSED:
        return formatToString(getIntegerMin());
      default:
        logger.error("Minimum value only implemented for numbers");
        return null;
    }
  }

  public String getMax() {
    switch (valueType) {
      case NUMBER:
        return formatToString(getFloatMax());
      case INTEGER_UNUSED:
        return formatToString(getIntegerMax());
      default:
        logger.error("Maximum value only implemented for numbers");
        return null;
    }
  }

  public String getAvg() {
    switch (valueType) {
      case NUMBER:
        return formatToString(getFloatAvg());
      case INTEGER_UNUSED:
        return formatToString(getIntegerAvg());
      default:
        logger.error("Average value only implemented for numbers");
        return null;
    }
  }

  // Specific get methods

  private BigDecimal getFloatMin() {
    return accumulateFloat(new AccumulatorMin());
  }

  private int getIntegerMin() {
    return accumulateInt(new AccumulatorMin());
  }

  private BigDecimal getFloatMax() {
    return accumulateFloat(new AccumulatorMax());
  }

  private int getIntegerMax() {
    return accumulateInt(new AccumulatorMax());
  }

  private BigDecimal getFloatSum() {
    return accumulateFloat(new AccumulatorSum());
  }

  private int getIntegerSum() {
    return accumulateInt(new AccumulatorSum());
  }

  private BigDecimal getFloatAvg() {
    throw new UnsupportedOperationException("Not implemented, requires j5");
  }

  private int getIntegerAvg() {
    return accumulateInt(new AccumulatorAvg());
  }

  private String getConcatenateSum() {
    return accumulateText(new Concatenator());
  }


  // Higher order function to accumulate float value

  private BigDecimal accumulateFloat(Accumulator acc) {
    // A column of another type yields zero without running the accumulator, so numeric callers get
    // 0 rather than null.
    if (valueType != ItemTable.ColumnValueType.NUMBER) {
      logger.error("Incorrect value type: {}", valueType);
      return new BigDecimal(0);
    }

    for (ItemTableRow row : table.getRows()) {
      acc.addValue(row.getValue(columnId).getFloatValue());
    }

    return acc.getValueFloat();
  }

  private String accumulateText(Concatenator acc) {
    // A non-TEXT column gives the empty string, and so does a TEXT column with no rows.
    if (valueType != ItemTable.ColumnValueType.TEXT) {
      logger.error("Incorrect value type: {}", valueType);
      return "";
    }

    for (ItemTableRow row : table.getRows()) {
      acc.addValue(row.getValue(columnId).getStringValue());
    }

    return acc.getValueString();
  }

  // Higher order function to accumulate int value

  private int accumulateInt(Accumulator acc) {
    // The int path accepts only INTEGER_UNUSED columns; any other type is logged and gives 0.
    if (valueType != ItemTable.ColumnValueType.INTEGER_UNUSED) {
      logger.error("Incorrect value type: {}", valueType);
      return 0;
    }

    for (ItemTableRow row : table.getRows()) {
      acc.addValue(row.getValue(columnId).getIntegerValue());
    }

    return acc.getValueInt();
  }

  /**
   * Non-static inner class so it can read the owning accumulator's delimiter field.
   */
  class Concatenator {

    private StringBuilder builder = new StringBuilder();
    /**
     * Puts the delimiter only between values, never before the first.
     */
    private boolean first = true;

    public Concatenator() {
    }

    public void addValue(String value) {
      if (first) {
        first = false;
        builder.append(value);
      } else {
        builder.append(delimiter);
        builder.append(value);
      }
    }

    public String getValueString() {
      return builder.toString();
    }
  }

  // Local classes to handle the actual accumulation

  private interface Accumulator {
    /**
     * Implementations keep separate int and BigDecimal state, and each accumulate helper feeds
     * only one kind per run.
     */
    void addValue(int value);

    void addValue(BigDecimal value);

    int getValueInt();

    BigDecimal getValueFloat();
  }

  /**
   * The hasInt and hasFloat flags let the first value seed the result instead of being compared
   * with the initial 0; e.g. values 5, 3, 7 give 3, not 0. With no rows the result stays 0.
   */
  private static class AccumulatorMin implements Accumulator {

    private int valueInt = 0;
    private BigDecimal valueFloat = new BigDecimal(0);
    private boolean hasInt = false;
    private boolean hasFloat = false;

    public AccumulatorMin() {
    }

    @Override
    public int getValueInt() {
      return valueInt;
    }

    @Override
    public BigDecimal getValueFloat() {
      return valueFloat;
    }

    @Override
    public void addValue(BigDecimal value) {
      // compareTo ignores scale, so 2.0 and 2.00 count as equal and the earlier one is kept.
      if (!hasFloat || valueFloat.compareTo(value) > 0)
        valueFloat = value;
      hasFloat = true;
    }

    @Override
    public void addValue(int value) {
      if (!hasInt || valueInt > value)
        valueInt = value;
      hasInt = true;
    }
  }

  /**
   * Mirror of AccumulatorMin: values -4 and -9 give -4, not the initial 0.
   */
  private static class AccumulatorMax implements Accumulator {

    private int valueInt = 0;
    private BigDecimal valueFloat = new BigDecimal(0);
    private boolean hasInt = false;
    private boolean hasFloat = false;

    public AccumulatorMax() {
    }

    @Override
    public int getValueInt() {
      return valueInt;
    }

    @Override
    public BigDecimal getValueFloat() {
      return valueFloat;
    }

    @Override
    public void addValue(BigDecimal value) {
      if (!hasFloat || valueFloat.compareTo(value) < 0)
        valueFloat = value;
      hasFloat = true;
    }

    @Override
    public void addValue(int value) {
      if (!hasInt || valueInt < value)
        valueInt = value;
      hasInt = true;
    }
  }

  private static class AccumulatorAvg implements Accumulator {

    private int valueInt = 0;
    private BigDecimal valueFloat = new BigDecimal(0);
    private int count = 0;

    public AccumulatorAvg() {
    }

    @Override
    public int getValueInt() {
      // Integer division truncates: values 1, 2, 2 sum to 5 over 3 rows and give 1; no rows give 0
      // through the count check.
      return count == 0 ? 0 : valueInt / count;
    }

    @Override
    public BigDecimal getValueFloat() {
      throw new UnsupportedOperationException("Not implemented, requires j5");
    }

    @Override
    public void addValue(BigDecimal value) {
      count++;
      valueFloat = valueFloat.add(value);
    }

    @Override
    public void addValue(int value) {
      count++;
      valueInt += value;
    }
  }

  /**
   * int addition wraps past Integer.MAX_VALUE, while BigDecimal addition is exact.
   */
  private static class AccumulatorSum implements Accumulator {

    private int valueInt = 0;
    private BigDecimal valueFloat = new BigDecimal(0);

    public AccumulatorSum() {
    }

    @Override
    public int getValueInt() {
      return valueInt;
    }

    @Override
    public BigDecimal getValueFloat() {
      return valueFloat;
    }

    @Override
    public void addValue(BigDecimal value) {
      valueFloat = valueFloat.add(value);
    }

    @Override
    public void addValue(int value) {
      valueInt += value;
    }
  }
}
