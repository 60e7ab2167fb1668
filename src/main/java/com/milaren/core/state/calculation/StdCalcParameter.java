package com.milaren.core.state.calculation;

import com.milaren.core.TestConstants;
import com.milaren.core.api.StateValue;
import com.milaren.core.proto.ConstraintData;
import com.milaren.core.state.Direction;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.domain.StateDomain;
import com.milaren.core.state.value.StateValueUtils;
import com.milaren.reader.ParserUtil;
import com.milaren.reader.Tag;
import com.milaren.util.debug.DebugController;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * A general calculation parameter that takes a value of some kind. The value is
 * kept as a string together with its integer and float forms.
 */
public class StdCalcParameter extends BaseCalcParameter {

    private static final Logger logger = LoggerFactory.getLogger(StdCalcParameter.class);

    /**
     * The three value fields are kept in step by the setters; stringvalue is always the final one
     * written.
     */
    private ParameterTypes paramtype;
    private Direction flow;
    /** The value parameter can only be numeric. **/
    private int intvalue = DEFAULT_VALUE_INT;
    private double floatvalue = DEFAULT_VALUE_FLOAT;
    /** The string parameter holds all values. Input and output. */
    private String stringvalue = DEFAULT_VALUE_STRING;

    /** This is only relevant for output flow, an is used to determine what is
     * shown on the output screen.
     */
    private List<StateValue> outputLegalValues = null;
    /** This is only relevant for input value and is used to determine which
     * inputs are displayed in the checkboxes.
     */
    private List<StateValue> inputLegalValues = Collections.emptyList();

    /**
     * This text also marks "not calculated": hasNotBeenCalculated compares against it, and
     * initFromXMLTag skips parsing it.
     */
    public static final String DEFAULT_VALUE_STRING = "Not Yet Calculated";
    public static final int DEFAULT_VALUE_INT = -1;
    public static final double DEFAULT_VALUE_FLOAT = 0;
    /**
     * This constructor creates an identical copy of the calculation constraint.
     * The information is simply copied over.
     * @param con the constraint to copy from
     */
    public StdCalcParameter(CalculationConstraint con) {

        // On null, the id, type and flow stay unset.
        if (con == null) {
            logger.error("cant initialize with a null constraint");
            return;
        }

        String id = ((ConstraintData) con.getData()).ruleRef;
        this.setID(id);
        this.paramtype = ParameterTypes.create(con.getValueType());
        // TABLE and UNKNOWN are turned into STRING, so only the four supported types survive.
        if (this.paramtype != ParameterTypes.INTEGER
                && this.paramtype != ParameterTypes.FLOAT
                && this.paramtype != ParameterTypes.STRING
                && this.paramtype != ParameterTypes.BOOLEAN) {

            logger.error("Unsupported valuetype '" + con.getValueType() + "' - only 'integer', 'float' and 'string' supported. On " + this);
            this.paramtype = ParameterTypes.STRING;
        }
        this.flow = con.getDirection();

        // The value is applied before the domain. With a null value the defaults remain.
        if (con.getValue() != null) {
            // the  values should line up in terms of legal domain, so they
            // are first converted to the real value.
            this.setSelValue( con.getValue() );
        }
        this.setDomain(con.getInputDomain());
    }


    public StdCalcParameter(String id, ParameterTypes type, Direction flow) {
        this.setID(id);
        this.paramtype = type;
        this.flow = flow;
    }

    /**
     * Used only by createParamFromTag; initFromXMLTag fills the fields.
     */
    private StdCalcParameter() {

    }


    @Override
    public void update(CalculationConstraint constraint) {

        StateValue value = constraint.getValue();
        // With a null value, both the value and the domain stay unchanged.
        if (value == null) {
            if (TestConstants.TEST_ENABLE_CALCPARAMETERS_NULL_ERROR) {
                logger.error("Trying to assign a null-value to a calcparameter. Probably because the calcvar ('{}') has not been assigned to a variable on the component ('{}').", constraint.getID(), constraint.getHolder().getID());
            }
            // this is not a -total- error, since this could directly indicate that the parameter has not yet been calculated.
            return;
        }

        this.setSelValue( value );
        this.setDomain(constraint.getInputDomain());

    }

    @Override
    public boolean equals(Object obj) {
        // Only the type and the value are compared; id and flow are ignored. Any BaseCalcParameter
        // can match through its getters.
        if (!(obj instanceof BaseCalcParameter)) {
            return false;
        }
        BaseCalcParameter param = (BaseCalcParameter) obj;

        if (getValueType() != param.getValueType()) {
            return false;
        }

        switch (getValueType()) {
            case FLOAT:
                // Doubles are compared exactly, so 0.1+0.2 and 0.3 count as different.
                if (getFloatValue() != param.getFloatValue()) {
                    return false;
                }
                break;
            case INTEGER:
                if (getIntValue() != param.getIntValue()) {
                    return false;
                }
                break;
            case STRING:
                if (!getStringValue().equals(param.getStringValue())) {
                    return false;
                }
                break;
            case BOOLEAN:
                // Booleans are compared through their 0/1 int form.
                if (getIntValue() != param.getIntValue()) {
                    return false;
                }
                break;
            default:
                logger.warn("unknown type({}). Comparing string representation.", getStringValue());
                if (!getStringValue().equals(param.getStringValue())) {
                    return false;
                }
                break;

        }

        return true;

    }

    @Override
    public boolean match(String strvalue) {

        // Should the StateValues only be matched against the ID?
        StateValue sel = StateDomain.createValuePrimitive(strvalue, this.paramtype.getValueType() );
        // Both sides go through the same type conversion, so the comparison is between canonical
        // IDs, not raw text.
        return this.getStringValue().equals(sel.getID());

    }


    @Override public int hashCode() {

        assert false : "hashCode not designed";
        return 42;
    }

    public static BaseCalcParameter createParamFromTag(Tag t) {
        StdCalcParameter c = new StdCalcParameter();
        // Returns null when any required attribute is missing.
        if (c.initFromXMLTag(t) == false) {
            return null;
        }
        return c;
    }

    public static BaseCalcParameter create(String id, ParameterTypes valuetype,
            Direction flow, String value) {

        StdCalcParameter c = new StdCalcParameter(id, valuetype, flow);
        c.setStringValue(value);

        return c;
    }

    private boolean initFromXMLTag(Tag t) {

        String _id = t.getParameter("id");
        String _valuetype = t.getParameter("valuetype");
        String _flow = t.getParameter("flow");
        String _value = t.getParameter("value");

        // id, valuetype, flow and value are required; list is optional.
        if (_id == null || _valuetype == null || _flow == null || _value == null) {
            logger.error("invalid tag. parameter is missing.");
            logger.trace(DebugController.MARK, "tag {}", t.toXML());
            return false;
        }

        this.setID(_id);
        this.paramtype = ParameterTypes.create(_valuetype);
        // Flow text is upper-cased for Direction.valueOf, and an unknown name throws
        // IllegalArgumentException.
        this.flow = Direction.valueOf(_flow.toUpperCase());

        // The marker is not parsed, so the defaults stay and hasNotBeenCalculated remains true.
        if (DEFAULT_VALUE_STRING.equals(_value)) {
            logger.warn(DebugController.MODEL, "Received an uncalculated value for {}", _id);
        } else {
            this.setStringValue(_value);
        }



        // This must follow the paramtype assignment, because strings2Statevalues converts by
        // paramtype.
        String _list = t.getParameter("list");
        if (_list != null) {

            List<String> strings = ParserUtil.parseStrings(_list);
            this.setLegalStringValues(strings);
        }

        return true;

    }




    @Override
    public void setSelValue(StateValue sel) {

        if (sel == null) {
            logger.error("null value : {}", this);
            // "null" differs from the marker, so hasNotBeenCalculated reports false afterwards.
            this.stringvalue = "null"; // for debugging purposes...
            return;
        }

        // A type mismatch only warns, and the conversion below still runs.
        if (this.paramtype != ParameterTypes.STRING
                && !StateValueUtils.hasValueType(sel, this.paramtype.getValueType())) {
            logger.warn(DebugController.MODEL, "The valuetype for the calcvar='" + getID() + "' is incompatible with the value='" + sel + "'. It is '{}', it should be '{}'",
                    StateValueUtils.getValueType(sel), this.paramtype.getValueType());
        }



        switch (this.paramtype) {
            case FLOAT:
                this.setFloatValue( StateValueUtils.getDouble(sel) );
                break;
            case INTEGER:
                this.setIntValue( StateValueUtils.getInt(sel) );
                break;
            case BOOLEAN:
                // Only the StateValue.TRUE instance gives 1; every other value gives 0.
                boolean flag = (sel == StateValue.TRUE);
                if (flag) {
                    this.setIntValue(1);
                } else {
                    this.setIntValue(0);
                }
                break;
            // STRING has no numeric form, so both numbers are zeroed.
            default:

                // IMPROVEMENT: this should be done on the compiler level
                this.intvalue = 0;
                this.floatvalue = 0;

        }

        // Written last, so the ID overrides the text the numeric setters produced. For example, a
        // FLOAT keeps sel's ID, not the nf-formatted number.
        this.stringvalue = sel.getID();
    }


    @Override
    public List<StateValue> ctrlGetLegalValues() {
        // May be null when no list was ever set; getDomain defaults to an empty list instead.
        return this.outputLegalValues;
    }


    @Override
    public List<StateValue> getDomain() {
        return this.inputLegalValues;
    }

    @Override
    public void setDomain(List<StateValue> newdomain) {
        this.inputLegalValues= newdomain;
    }





    @Override
    public Tag toXMLTag(String tagname) {

        Tag t = Tag.createTag(tagname);

        t.setParameter("id", this.getID());
        t.setParameter("valuetype", this.paramtype.name());
        t.setParameter("flow", this.getFlow().toString());
        t.setParameter("value", this.getStringValue());

        // Only outputLegalValues is written; the input domain is not serialized.
        if (outputLegalValues != null) {
            t.setParameter("list", StateValueUtils.format(outputLegalValues));
        }

        return t;

    }

    @Override
    public void assign(CalcParameter c) {

        // On any mismatch the target stays completely unchanged, including its invalid flag and
        // list.
        if (!(c instanceof StdCalcParameter)) {
            logger.error("non compatible parameteres while assigning to '{}'. A special type calcparameter cannot be assigned to a standard calcparameter", this.getID()); 
            return;
        }
        StdCalcParameter param = (StdCalcParameter)c;

        if (this.getValueType() != param.getValueType()) {
            String type1 = this.getValueType().name();
            String type2 = param.getValueType().name();

            logger.error("non compatible parameteres while assigning to '{}'. Types does not match ({})", this.getID(), type1 + "!=" + type2);
            return;
        }
        switch (this.getValueType()) {
            case FLOAT:
                this.setFloatValue( param.getFloatValue() );
                break;
            case INTEGER:
                this.setIntValue( param.getIntValue() );
                break;
            case STRING:
                this.setStringValue( param.getStringValue() );
                break;
            case BOOLEAN:
                this.setIntValue( param.getIntValue() );
                break;
            default:
                logger.error("unknown type :{}", this.getStringValue());
        }
        // The invalid flag and output list are copied only after a successful value copy.
        this.setInvalid(param.isInvalid());
        this.outputLegalValues = param.ctrlGetLegalValues();
    }



    /**
     * The value of the result as a integer. If the value-type is a float, the
     * stored truncated value is returned; an error is logged if the float is
     * larger than the largest int. For other non-integer types an error is logged.
     *
     * @return the integer value of this parameter
     */
    @Override public int getIntValue() {

        // Non-number types still return the stored int: -1 if never set, 0 after a STRING
        // setSelValue.
        if (this.paramtype != ParameterTypes.INTEGER && this.paramtype != ParameterTypes.BOOLEAN) {

            if (this.paramtype == ParameterTypes.FLOAT) {
                // setFloatValue truncated toward zero, so 3.9 gives 3 and -3.9 gives -3. Past the
                // int range the cast saturates at Integer.MAX_VALUE or MIN_VALUE.
                if (Math.abs(this.floatvalue) > Integer.MAX_VALUE) {
                    logger.error("getting an intvalue from a float. Meaningless since the Float value is larger than largest int : {}", this.getID());
                } else {
                    logger.trace(DebugController.MARK, "getting an intvalue from a float. Some rounding may occur : {}", this.getID());
                }
            } else {
                logger.error("trying to get a intvalue from a non-number parameter : {}. Is {}", this.getID(), this.stringvalue);
            }
        }

        return this.intvalue;
    }

    /**
     * The value of the result as a string. This means that this is simple accessor
     * function.
     *
     * @return the value as a string.
     */
    @Override public String getStringValue() {

        return this.stringvalue;
    }

    @Override public boolean hasNotBeenCalculated() {
        return this.stringvalue.equals(StdCalcParameter.DEFAULT_VALUE_STRING);
    }

    /**
     * The value of the result as a float. If the value-type is a integer then
     * the calculation will perform a cast.
     * @return the value as a float.
     */
    @Override public double getFloatValue() {

        if (this.paramtype != ParameterTypes.FLOAT) {

            if (this.paramtype == ParameterTypes.INTEGER) {
                // this has no overflows
                logger.debug(DebugController.NOTE, "getting a floatvalue from an int. Value may get truncated :  {}", this.getID());
            } else {
                logger.error("trying to get a float from a non-number parameter : {}. Is {}", this.getID(), this.stringvalue);
            }
        }

        return this.floatvalue;
    }

    @Override public void setIntValue(int value) {
        if (this.paramtype != ParameterTypes.INTEGER
                && this.paramtype != ParameterTypes.FLOAT
                && this.paramtype != ParameterTypes.BOOLEAN) {
            logger.error("not a number : {} - {}", this.paramtype, this.getID());
        }

        // Only 1 gives "true". A 2 is stored as intvalue 2 but shows "false".
        if (this.paramtype == ParameterTypes.BOOLEAN) {
            this.intvalue = value;
            this.floatvalue = value;
            this.stringvalue = (value == 1) ? "true" : "false";
            return;
        }

        this.intvalue = value;
        this.floatvalue = value;
        this.stringvalue = Integer.toString(value);

    }

    @Override public void setFloatValue(double value) {

        if (this.paramtype != ParameterTypes.FLOAT
                && this.paramtype != ParameterTypes.INTEGER) {
            logger.error("not a number : {} - {}", this.paramtype, this.getID());
        }

        // The cast truncates toward zero: 2.7 gives 2, -2.7 gives -2, and NaN gives 0.
        this.intvalue = (int)value;
        this.floatvalue = value;
        this.stringvalue = nf.format(value);
        // if the calculated value is below this, then it may be considered
        // equal to zero.
        if ((value > 0 && value < StateConstants.FLOAT_EPS)
                || (value < 0 && value > -StateConstants.FLOAT_EPS)) {
            logger.warn("MODELWARNING - A calculated number is smaller than the smallest significant value in MilaRen, and will be interpreted as 0. Was " + value);
        }
    }
    private static final NumberFormat nf = StateConstants.FLOAT_NUMBERFORMAT;


    @Override public void setStringValue(String value) {

        // Should the StateValues only be matched against the ID?
        StateValue sel = StateDomain.createValuePrimitive(value, this.paramtype.getValueType());
        this.setSelValue(sel);

    }

    @Override
    public void setLegalStringValues(List<String> legalStringValues) {

        // Uses the current paramtype. Strings that do not convert are dropped, not kept as raw
        // text.
        this.outputLegalValues = this.strings2Statevalues(legalStringValues, this.getID());

    }



    @Override public Direction getFlow() {
        return flow;
    }

    @Override
    public ParameterTypes getValueType() {
        return this.paramtype;
    }


    @Override
    public boolean isFloat() {
        return this.paramtype == ParameterTypes.FLOAT;
    }

    @Override
    public boolean isInteger() {
        return this.paramtype == ParameterTypes.INTEGER;
    }

    @Override
    public boolean isString() {
        return this.paramtype == ParameterTypes.STRING;
    }

    @Override
    public boolean isTable() {
        // A standard parameter is never a table.
        return false;
    }



    /**
     * Converts the strings to state values. Strings that cannot be converted
     * are logged and skipped.
     * @param id
     * @param strings valid strings
     */
    private List<StateValue> strings2Statevalues(final Iterable<String> strings, String id) {

        List<StateValue> selectables = new ArrayList<>();
        for (String stringValue : strings) {

            StateValue value = StateDomain.createValuePrimitive(stringValue, this.paramtype.getValueType() );

            if (value == null) {
                logger.error("the value '{}' was not found in the domain for the calcparameter {}", stringValue, id);
                continue;
            }
            selectables.add(value);

        }

        return selectables;
    }

}
