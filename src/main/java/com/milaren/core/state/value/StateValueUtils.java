/*
 * Classifies and converts state values by their selectable type code, and intersects, tests and
 * orders numbers and intervals. Most type checks and accessors go through getValueType, which
 * reads the code from Generic values and maps the boolean constants, Proto values and everything
 * else to fixed codes. On a wrong type the accessors log an error and return a fallback (-1, 0,
 * false or null) instead of throwing, so callers test with isNumber or isInterval first. Sorting
 * and integer extraction both order values with StateValueComparator.
 */
package com.milaren.core.state.value;

import com.milaren.core.api.StateValue;
import com.milaren.core.proto.Proto;
import com.milaren.core.state.StateCollator;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.StateValueSet;
import com.milaren.util.debug.DebugController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StateValueUtils {

  private static final Logger logger = LoggerFactory.getLogger(StateValueUtils.class);

  /**
   * Narrows the interval by a numeric reference under a selection behaviour code. A non-number
   * reference gives null, while an out-of-range reference or an unknown code only logs and returns
   * the interval unchanged. Example with [0,10] and reference 4: code 3 gives [0,4], code 2 gives
   * [4,10], and codes 1 and 5 give [4,4].
   */
  public static Interval intervalIntersection(Interval interval, StateValue other, int selectionBehaviour) {
    if(!isNumber(other)) {
      logger.error("selection value must be a number");
      return null;
    }
    double refValue = getDouble(other);
    Interval result = interval;
    switch(selectionBehaviour) {
      case 3:{
        if(refValue < interval.getMin()) {
          logger.error("no values are legal (value/domain) {} > {} with selection behavior {}", other, interval, StateConstants.selectBehaviour(selectionBehaviour));
          break;
        }
        // A reference at or above the max keeps the whole interval, so [0,10] with 12 stays
        // [0,10].
        if(refValue < interval.getMax()) {
         result = StateValueFactory.interval(interval.getMin(),refValue);
        }
        break;
      }
      case 2:{
        if(refValue > interval.getMax()) {
          logger.error("no values are legal (value/domain) {} > {} with selection behavior {}", other, interval, StateConstants.selectBehaviour(selectionBehaviour));
          break;
        }
        // Mirror of code 3: a reference at or below the min keeps the whole interval.
        if(refValue > interval.getMin()) {
          result = StateValueFactory.interval(refValue,interval.getMax());
        }
        break;
      }
      case 1:
      case 5:{
        if(refValue < interval.getMin() || refValue > interval.getMax()) {
          logger.error("no values are legal (value/domain) {} > {} with selection behavior {}", other, interval, StateConstants.selectBehaviour(selectionBehaviour));
          break;
        }
        result = StateValueFactory.interval(refValue,refValue);
        break;
      }
      default:{
        logger.error("unsupported select behaviour : {}",StateConstants.selectBehaviour(selectionBehaviour));
      }
    }
    return result;
  }

  /**
   * Accepts any mix of numbers and intervals. Two numbers give the first one if StateCollator sees
   * them as equal. A number and an interval give the number if it lies inside. Two intervals give
   * their overlap. Null means no overlap, or an operand that is neither kind.
   */
  public static StateValue intervalIntersection(StateValue intv1, StateValue intv2) {
    if(!isInterval(intv1)) {
      if(!isNumber(intv1)){
        logger.error("incorrect parameters: {} and {}", intv1, intv2);
        return null;
      }
      if (!isInterval(intv2)) {
        if(!isNumber(intv2)){
          logger.error("incorrect parameters: {} and {}", intv1, intv2);
          return null;
        }
        if(!StateCollator.equalValue(intv1, intv2)) {
          return null;
        }
        return intv1;
      }
      SvNumber number = (SvNumber)intv1;
      Interval intv = (Interval)intv2;
      return intervalIntersection(intv, number);
    }
    if (!isInterval(intv2)) {
      if(!isNumber(intv2)){
        logger.error("incorrect parameters: {} and {}", intv1, intv2);
        return null;
      }
      SvNumber number = (SvNumber)intv2;
      Interval intv = (Interval)intv1;
      return intervalIntersection(intv, number);
    }
    Interval first = (Interval)intv1;
    Interval second = (Interval)intv2;
    return intervalIntersection(first, second);
  }
  /**
   * Returns the number itself rather than a one-point interval, so the result type follows the
   * number operand.
   */
  private static StateValue intervalIntersection(Interval intv, SvNumber number) {
    if(!intv.isIn(getDouble(number))) {
      return null;
    }
    return number;
  }

  private static StateValue intervalIntersection(Interval intv1, Interval intv2) {
    // Disjointness uses strict comparisons, so intervals that only touch at an endpoint, like
    // [0,5] and [5,10], go on to the merge below whatever their inclusion flags are.
    if(intv1.getMin() > intv2.getMax() || intv2.getMin() > intv1.getMax()) {
      return null;
    }
    // The flags mean intv1 reaches as far or further on that side. When both hold, intv1 covers
    // intv2 by bounds and intv2 is returned. When neither holds, intv1 is returned with its own
    // inclusion flags.
    boolean smaller = intv1.getMin() <= intv2.getMin();
    boolean larger = intv1.getMax() >= intv2.getMax();
    if(smaller && larger) {
      return intv2;
    }
    if(!smaller && !larger) {
      return intv1;
    }
    // Partial overlap: each bound and its flag come from whichever interval is tighter on that
    // side. For [0,10] and [5,15], smaller is true and larger is false, so min 5 comes from intv2
    // and max 10 from intv1, giving [5,10]. On equal bounds the flag of intv2 is used.
    double newMin=0,newMax=0;
    boolean minIncl=true, maxIncl=true;
    if(smaller) {
      newMin = intv2.getMin();
      minIncl = intv2.isMinIncluded();
    } else {
      newMin = intv1.getMin();
      minIncl = intv1.isMinIncluded();
    }
    if(larger) {
      newMax = intv2.getMax();
      maxIncl = intv2.isMaxIncluded();
    } else {
      newMax = intv1.getMax();
      maxIncl = intv1.isMaxIncluded();
    }
    return StateValueFactory.interval(newMin, newMax, minIncl, maxIncl);
  }

  public static final boolean isNotAvailable(StateValue sel) {
    return sel instanceof NotAvailable;
  }

  public static int getValueType(StateValue sel){
    // The boolean constants are matched by identity before the Generic test; anything that is not
    // a Generic or a Proto falls through to SEL_CUSTOM.
    if(sel == StateValue.TRUE || sel == StateValue.FALSE) {
      return StateValueFactory.SEL_BOOLEAN;
    }
    if(sel instanceof Generic) {
      return ((Generic)sel).getSelectableType();
    }
    if(sel instanceof Proto) {
      return StateValueFactory.SEL_PROTO;
    }
    return StateValueFactory.SEL_CUSTOM;
  }

  public static int getInt(StateValue value) {
    long lval = getLong(value);
    if (lval > Integer.MAX_VALUE || lval < Integer.MIN_VALUE) {
      logger.error("Truncating an integer that is too big. The returned value will be meaningless.");
    }
    // The cast keeps the low 32 bits, so 2147483648 becomes -2147483648 after the logged error.
    return (int)lval;
  }

  /**
   * -1 is also a valid stored integer, so check the type first when the value may not be an
   * integer.
   */
  public static long getLong(StateValue value){
    if(getValueType(value)!=StateValueFactory.SEL_INTEGER){
      logger.error("not an integer : {}/{}",value,StateValueFactory.selType(getValueType(value)));
      return -1;
    }
    return ((SvInteger)value).getInt();
  }

  public static boolean getBoolean(StateValue value){
    if(getValueType(value)!=StateValueFactory.SEL_BOOLEAN){
      logger.error("not a boolean : {}/{}",value,StateValueFactory.selType(getValueType(value)));
      return false;
    }
    return value == StateValue.TRUE;
  }

  public static double getFloat(StateValue value){
    return getDouble(value);
  }

  public static double getDouble(StateValue value){
    if(getValueType(value)==StateValueFactory.SEL_FLOAT){
      return ((SvFloat)value).getDouble();
    }
    else if(getValueType(value)==StateValueFactory.SEL_INTEGER) {
      // The long is widened to double; magnitudes above 2^53 lose their lowest digits.
      return getLong(value);
    }
    else {
      logger.error("not a float : {}/{}", value, StateValueFactory.selType(getValueType(value)));
      return -1;
    }
  }

  /**
   * Gives 0 for non-intervals, so check isInterval first when 0 is a possible bound.
   */
  public static double getMin(StateValue value) {
    if(isInterval(value)) {
      return ((Interval)value).getMin();
    } else {
      logger.error("not an interval : {}/{}",value,StateValueFactory.selType(getValueType(value)));
      return 0;
    }
  }

  public static double getMax(StateValue value) {
    if(isInterval(value)) {
      return ((Interval)value).getMax();
    } else {
      logger.error("not an interval : {}/{}",value,StateValueFactory.selType(getValueType(value)));
      return 0;
    }
  }

  public static boolean isInInterval(StateValue interval, double value){
    if(isInterval(interval)) {
      return ((Interval)interval).isIn(value);
    } else {
      logger.error("not an interval : {}/{}",interval,StateValueFactory.selType(getValueType(interval)));
      return false;
    }
  }

  /**
   * A number is tested as a point. An interval must lie wholly inside the first argument, via
   * Interval.isIn(Interval). Any other value logs and gives false.
   */
  public static boolean isInInterval(StateValue interval, StateValue value){
    if(!isInterval(interval)) {
      logger.error(DebugController.DEV, "not an interval : {}/{}",interval,StateValueFactory.selType(getValueType(interval)));
      return false;
    }
    if(isNumber(value)){
      double real = getDouble(value);
      return isInInterval(interval, real);
    }
    else if(isInterval(value)){
      return isContained(interval, value);
    }
    else {
      logger.error("not a number : {}/{}. Not compatible",value,StateValueFactory.selType(getValueType(value)));
      return false;
    }
  }

  private static boolean isContained(StateValue interval1, StateValue interval2){
    if(isInterval(interval1) && isInterval(interval2)){
      Interval int1 =(Interval)interval1;
      Interval int2 =(Interval) interval2;
      return int1.isIn(int2);
    } else {
      logger.error(DebugController.DEV, "Invalid statevalues - must be intervals. ");
      return false;
    }
  }

  public static boolean isNumber(StateValue sel) {
    int type = getValueType(sel);
    return type == StateValueFactory.SEL_FLOAT || type == StateValueFactory.SEL_INTEGER;
  }

  /**
   * Only ALL_STRINGS and intervals count as multivalued, so one-point intervals like [0,0] count
   * here too; isSingleValue refines that.
   */
  public static boolean isMultivalue(StateValue val) {
    return val == StateValue.ALL_STRINGS || isInterval(val);
  }

  public static boolean isInterval(StateValue val) {
    return getValueType(val) == StateValueFactory.SEL_INTERVAL;
  }

  /**
   * VAL_INTERVAL maps to the float code rather than an interval code, so hasValueType(x,
   * VAL_INTERVAL) is true for float values. Proto value types map to SEL_PROTO, and all others log
   * and fall back to SEL_CUSTOM.
   */
  public static int valuetype2seltype(StateConstants.ValueType valuetype){
    switch (valuetype) {
      case VAL_BOOLEAN:
        return StateValueFactory.SEL_BOOLEAN;
      case VAL_INTEGER:
        return StateValueFactory.SEL_INTEGER;
      case VAL_FLOAT:
      case VAL_INTERVAL:
        return StateValueFactory.SEL_FLOAT;
      case VAL_STRING:
        return StateValueFactory.SEL_STRING;
      case VAL_VECTOR_FLOAT:
        return StateValueFactory.SEL_VECTORF;
      default:
        if (valuetype.isProto()) {
          return StateValueFactory.SEL_PROTO;
        } else {
          logger.error("Unable to translate valuetype '{}' into a selectabletype", valuetype);
          return StateValueFactory.SEL_CUSTOM;
        }
    }
  }

  /**
   * Compares codes only, so a value of type SEL_CUSTOM matches any value type that also falls back
   * to SEL_CUSTOM.
   */
  public static boolean hasValueType(StateValue sel, StateConstants.ValueType valuetype) {
    int seltype = getValueType(sel);
    int value2seltype = valuetype2seltype(valuetype);
    return seltype == value2seltype;
  }

  /** Check that value is single - i.e. not multivalued. For example logical state value '2.0' is single whereas
   * multivalue state value could take values from a minimum value to a maximum value.
   * @param value the value to be checked
   * @return true if the value is single value, false if multivalue
   */
  public static boolean isSingleValue(StateValue value) {
    // Non-multivalues are single at once. For intervals, a closed one whose ends match within
    // SvFloat's tolerance, such as [1.0,1.0], counts as single.
    if (!isMultivalue(value)) {
      return true;
    } else {
      if (!isInterval(value)) {
        // ALL_STRINGS is a multi value
        return value != StateValue.ALL_STRINGS;
      } else {
        // Behaviour for example: [-inf,0,<] is not a single value, but value [0,0] is
        Interval interval = (Interval)value;
        boolean closed = interval.isMinIncluded() && interval.isMaxIncluded();
        if (!closed) {
          return false;
        } else {
          return SvFloat.equals(interval.getMin(), interval.getMax());
        }
      }
    }
  }

  /**
   * Each element is followed by a comma, and the last comma is overwritten with the closing
   * parenthesis, so [a,b] prints as (a,b). The empty case is handled first because there would be
   * no comma to replace, and the opening '(' would be overwritten.
   */
  public static String format(List<StateValue> list) {
    if (list.isEmpty()) {
      return "()";
    }
    StringBuilder sb = new StringBuilder("(");
    for (StateValue value : list) {
      sb.append(value);
      sb.append(',');
    }
    sb.replace(sb.length() - 1, sb.length(), ")");
    return sb.toString();
  }

  /**
  * Checks if the value is contained in list(Vector, OrderedSet...) of StateValues.
  * If a contained StateValue is Interval, the result is decided by whether the value is
  * a number inside the first such interval.
  */
  public static final boolean isIn(Collection<StateValue> vec, StateValue value){
    // Entries before the first interval are matched with StateCollator.equalValue. Once an
    // interval is met, its answer is final, so entries after it are never looked at.
    for(StateValue logicvalue : vec) {
      if (isInterval(logicvalue)) {
        if(!isNumber(value)) {
          return false;
        }
        return isInInterval(logicvalue, getDouble(value));
      }
      else if(StateCollator.equalValue(value, logicvalue))
        return true;
    }
    return false;
  }

  /** Get the IDs of a list of state values */
  public static final List<String> valuesToStrings(List<StateValue> values){
    // A null list gives an empty list; otherwise the IDs keep the input order.
    if(values == null)
      return Collections.emptyList();
    List<String> ret = new ArrayList<>(values.size());
    for(StateValue s : values){
      ret.add(s.getID());
    }
    return ret;
  }

  /**
   * Results are ordered by StateValueComparator, not by input order. An ID that is not a decimal
   * int makes Integer.parseInt throw NumberFormatException.
   */
  public static final List<Integer> getIntegerValues(StateValueSet values) {
    return getValues(values, Integer::parseInt);
  }

  public static final List<Integer> getIntegerValues(List<StateValue> values) {
    return getValues(values, Integer::parseInt);
  }

  private static final<T> List<T> getValues(StateValueSet values, Function<String, T> f) {
    // A non-discrete set is only logged; its getList is still converted.
    if (!values.isDiscrete()) {
      logger.error("Non-discrete value set");
    }
    return getValues(values.getList(), f);
  }

  private static final<T> List<T> getValues(List<StateValue> values, Function<String, T> f) {
    return values
        .stream()
        .sorted(new StateValueComparator())
        .map(value -> f.apply(value.getID()))
        .collect(Collectors.toList());
  }

  /**
   * Copies the input first, so the caller's list is left untouched. Collections.sort is stable, so
   * values the comparator ranks equal keep their order.
   */
  public static final List<StateValue> sort(List<StateValue> values, boolean ascending) {
    ArrayList<StateValue> list = new ArrayList<>(values);
    Collections.sort(list, new StateValueComparator(ascending));
    return list;
  }

  public static final List<StateValue> sort(List<StateValue> values) {
    return sort(values, true);
  }
}
