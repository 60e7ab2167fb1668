/*
 * A calculation parameter whose value is a table: an ordered list of rows, each mapping a column
 * id to a CalcParameter cell. Tables are built from a tag, a GridTable or a constraint.
 * setSelValue and setMultiTable replace every row with cells built from a grid's column types and
 * looked-up strings. The scalar accessors, domain accessors and update do not apply to a table and
 * only log an error, returning a placeholder where one is needed. Value matching works per row
 * through rowsMatchingValue, which tests each cell's string against a parameter's match().
 */
package com.milaren.core.state.calculation;

import com.milaren.core.api.StateValue;
import com.milaren.core.proto.ConstraintData;
import com.milaren.core.proto.GridTable;
import com.milaren.core.proto.reader.ProtoReaderGeneral;
import com.milaren.core.state.Direction;
import com.milaren.core.state.StateConstants;
import com.milaren.reader.Tag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableCalcParameter extends BaseCalcParameter {

    private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.state.calculation.TableCalcParameter");

    /**
     * Row numbers used by get, stringElementAt and rowsMatchingValue are indexes into this list.
     * Rows built by setMultiTable are keyed by the cell's parameter ID. Rows passed to addRow may
     * hold different key sets.
     */
    protected List<Map<String,CalcParameter>> rows = new ArrayList<Map<String,CalcParameter>>();

    @Override
    public ParameterTypes getValueType() {
        return ParameterTypes.TABLE;
    }

    @Override
    public boolean isFloat() {
        return false;
    }

    @Override
    public boolean isString() {
        return false;
    }

    @Override
    public boolean isInteger() {
        return false;
    }

    @Override
    public boolean isTable() {
        return true;
    }

    @Override
    public String getStringValue() {
        // The string form is the whole table serialized as XML, the same text print() returns.
        return toXMLTag().toXML();
    }

    @Override
    public boolean hasNotBeenCalculated() {
        // A table is always treated as already calculated.
        return false;
    }

    @Override
    public double getFloatValue() {
        logger.error("variable is not float");
        return -1.0;
    }

    @Override
    public void setFloatValue(double f) {
        logger.error("variable is not float");
    }

    @Override
    public int getIntValue() {
        logger.error("variable is not int");
        return -1;
    }

    @Override
    public void setIntValue(int f) {
        logger.error("variable is not int");
    }

    @Override
    public void setStringValue(String string) {
        logger.error("not yet implemented!");
    }

    @Override
    public void setLegalStringValues(List legalValues) {
        logger.error("not meaningful for table");
    }

    @Override
    public List<StateValue> getDomain() {
        logger.error("not meaningful for table");
        return Collections.emptyList();
    }

    @Override
    public void setDomain(List<StateValue> ssvalues) {
        logger.error("not meaningful for table");
    }

    @Override
    public List<StateValue> ctrlGetLegalValues() {
        logger.error("not meaningful for tableParameters");
        return null;
    }

    @Override
    public void update(CalculationConstraint con) {
        logger.error("not meaningful for tableParameters");
    }

    @Override
    public boolean match(String strvalue) {
        // not meaningful for table-parameters.
        // Use rowsMatchingValue instead
        return false;
    }

    @Override
    public void setSelValue(StateValue val) {
        // Only a GridTable is accepted; any other value leaves the current rows untouched.
        if (val instanceof GridTable) {
            setMultiTable(((GridTable) val));
        } else {
            logger.error("The 'selectable' must be a 'multitable' to be compatible with a TableParameter.");
        }
    }

    /**
     * Defaults to OUT; create(CalculationConstraint) replaces it with the constraint's direction.
     */
    private Direction flow = Direction.OUT;

    @Override
    public Direction getFlow() {
        return this.flow;
    }

    public void setFlow(Direction flow) {
        this.flow = flow;
    }

    public TableCalcParameter(String id) {
        setID(id);
    }

    /**
     * Used by the factory methods, which set the id afterwards from the tag or the grid.
     */
    private TableCalcParameter() {
    }

    /** returns a clone of this object */
    @Override
    public Object clone() {
        // A deep copy: each cell is cloned into a new HashMap, so changing a cell in the clone
        // leaves this table's cells alone.
        TableCalcParameter res = (TableCalcParameter) super.clone();
        // Rows added below go into a list owned by the clone. Each row map is registered before it
        // is filled, which works because the same map reference is then populated.
        res.rows = new ArrayList<Map<String,CalcParameter>>();
        for (Map<String,CalcParameter> row : rows) {
            Map<String,CalcParameter> rowCopy = new HashMap<String,CalcParameter>();
            res.addRow(rowCopy);
            for (Map.Entry<String,CalcParameter> entry : row.entrySet()) {
                String key = entry.getKey();
                CalcParameter value = entry.getValue();
                rowCopy.put(key,(CalcParameter) value.clone());
            }
        }
        return res;
    }

    @Override
    public void assign(CalcParameter c) {
        if (!(c instanceof TableCalcParameter)) {
            logger.error("cannot assign different types of parameters");
            return;
        }
        TableCalcParameter param = (TableCalcParameter) c;
        // Unlike clone(), the row maps are new but the cell objects are shared with param, so
        // changing a cell's value through either table shows in both. Only the rows and the
        // invalid flag are taken; id and flow stay as they were.
        rows = new ArrayList<Map<String,CalcParameter>>();
        for (int i=0; i< param.nrOfRows(); i++) {
            Map<String,CalcParameter> rowCopy = new HashMap<String,CalcParameter>();
            addRow(rowCopy);
            for (String key : param.entriesAtRow(i)) {
                CalcParameter value = param.get(i,key);
                rowCopy.put(key,value);
            }
        }
        setInvalid(param.isInvalid());
    }

    public void clearRows() {
        rows.clear();
    }

    /** Returns true if the parameters are equal : value types equal and rows equal */
    @Override
    public boolean equals(Object obj) {
        // Equality looks only at the rows, in order, with each row compared as a map. Id and flow
        // are not compared.
        if (!(obj instanceof TableCalcParameter))
            return false;
        TableCalcParameter other = (TableCalcParameter) obj;
        if (getValueType() != other.getValueType())
            return false;
        return rows.equals(other.rows);
    }

    /**
     * An out-of-range rowNr throws IndexOutOfBoundsException from List.get; a column missing from
     * the row gives null.
     */
    private CalcParameter get(int rowNr, String variableID) {
        Map<String,CalcParameter> row = rows.get(rowNr);
        return row.get(variableID);
    }

    /**
     * rowNr must be within 0..nrOfRows()-1. Returns null when that row has no cell for variableID.
     */
    public String stringElementAt(int rowNr, String variableID) {
        Map<String,CalcParameter> row = rows.get(rowNr);
        CalcParameter param = row.get(variableID);
        if (param != null) {
            return param.getStringValue();
        }
        return null;
    }

    /**
     * Distinct cell strings in first-seen row order. For example, rows holding A, B, A give [A,
     * B]. If some row lacks the column, null appears once in the list.
     */
    public List<String> stringValuesFor(String variableID) {
        List<String> res = new ArrayList<String>();
        for (int i=0; i< rows.size(); i++) {
            String value = stringElementAt(i,variableID);
            if (!res.contains(value)) {
                res.add(value);
            }
        }
        return res;
    }

    /**
     * Indexes 0..n-1; for example, 3 rows give [0, 1, 2]. Serves as the default candidate set for
     * rowsMatchingValue.
     */
    public List<Integer> allRows() {
        List<Integer> res = new ArrayList<Integer>();
        for (int i=0; i< rows.size(); i++) {
            res.add(i);
        }
        return res;
    }



    /**
     * The map itself is stored, not a copy, so later changes to the caller's map show up in the
     * table.
     */
    public void addRow(Map<String,CalcParameter> row) {
        rows.add(row);
    }

    public int nrOfRows() {
        return rows.size();
    }

    /**
     * Returns the row map's live key set for row i.
     */
    public Set<String> entriesAtRow(int i) {
        return rows.get(i).keySet();
    }

    /**
     * Returns null when the tag fails the checks in initFromXMLTag.
     */
    public static TableCalcParameter createTableFromTag(Tag tag) {
        TableCalcParameter res = new TableCalcParameter();
        if (!res.initFromXMLTag(tag)) {
            return null;
        } else {
            return res;
        }
    }


    public static TableCalcParameter create(GridTable table) {
        TableCalcParameter res = new TableCalcParameter();
        if (!res.initFromMultitable(table)) {
            return null;
        } else {
            return res;
        }
    }

    /**
     * A wrong value type is only logged; an empty table is still created. Its id is the ruleRef of
     * the constraint data.
     */
    public static TableCalcParameter create(CalculationConstraint constraint) {
        if (constraint == null) {
            logger.error("cant initialize with a null constraint");
            return null;
        }
        if (constraint.getValueType() != StateConstants.ValueType.VAL_TABLE) {
            logger.error("TEST DEV ERROR - table-calcvar was wrong valuetype : " + constraint);
        }
        String id = ((ConstraintData) constraint.getData()).ruleRef;
        TableCalcParameter param = new TableCalcParameter(id);
        param.flow = constraint.getDirection();
        return param;
    }

    /**
     * Writes the id and valuetype="table" attributes that initFromXMLTag requires. Cells inside a
     * row come out in HashMap iteration order, not column order.
     */
    @Override
    public Tag toXMLTag(String tagName) {
        Tag result = Tag.createTag(tagName);
        result.setParameter("id",getID());
        result.setParameter("valuetype","table");
        for (int i=0; i< rows.size(); i++) {
            Tag rowTag = Tag.createTag("row");
            // 1-based row order
            rowTag.setParameter("order",""+(i+1));
            Map<String,CalcParameter> row = rows.get(i);
            for (CalcParameter entry : row.values()) {
                rowTag.addSubTag(entry.toXMLTag("param"));
            }
            result.addSubTag(rowTag);
        }
        return result;
    }

    /**
     * For each grid row, every column gets a StdCalcParameter with the column's type, direction
     * BOTH and the looked-up string. Existing rows are discarded, and the id becomes the grid's
     * id. Always returns true.
     */
    private boolean setMultiTable(GridTable table) {
        this.clearRows();
        this.setID(table.getID());
        for (int rownr = 0; rownr < table.getRowCount(); rownr++) {
            Map<String,CalcParameter> row = new HashMap<String,CalcParameter>();
            // A new iterator is fetched for every row because an Iterator cannot be restarted.
            Iterator cols = table.getColumnNames();
            while (cols.hasNext()) {
                String colid = (String) cols.next();
                ParameterTypes coltype = ParameterTypes.create(table.getColumnType(colid).getValueType());
                String value = table.lookup(colid,rownr);
                BaseCalcParameter param = StdCalcParameter.create(colid,coltype,Direction.BOTH,value);
                row.put(param.getID(),param);
            }
            this.addRow(row);
        }
        logger.debug("TESTING ORDER - NEW TABLE \n{}",print());
        return true;
    }

    private boolean initFromMultitable(GridTable table) {
        return setMultiTable(table);
    }

    /**
     * Requires valuetype "table" and an id. A tag with no subtags yields an empty table and counts
     * as success. Data is searched for in this order: a "multitable" subtag, a "griddata" subtag,
     * then "row" subtags directly under this tag.
     */
    private boolean initFromXMLTag(Tag tag) {
        String valuetype = tag.getParameter("valuetype");
        if (valuetype == null || !valuetype.equals("table")) {
            logger.error("valuetype!=table. Tag is not a tablecalcparameter. Tag: " + tag);
            return false;
        }
        String id = tag.getParameter("id");
        if (id == null) {
            logger.error("table has no id. Tag : " + tag.toXML());
            return false;
        }
        setID(id);
        if (tag.getNumberTags() == 0) {
            //the table has no table-data. not meaningful, but can happen.
            logger.warn("No rows attached to this table {}",id);
            return true;
        }
        Tag tabletag = tag.getSubtag("multitable");
        if (tabletag == null) {
            //fall back to "griddata" instead of "multitable"
            tabletag = tag.getSubtag("griddata");
        }
        if (tabletag == null && tag.getSubtag("row") != null) {
            //the data is given in form of rows directly in this tag.
            tabletag = tag;
        }
        if (tabletag == null) {
            logger.error("Unsupported definition of data included for parameter {}",id);
            return false;
        }

        GridTable table = ProtoReaderGeneral.parseMultiTable(tabletag);
        boolean ok = initFromMultitable(table);
        // setMultiTable replaced the id with the grid's id, so it is reset here and the tag's id
        // wins.
        this.setID(id);
        return ok;
    }

    public String print() {
        return toXMLTag().toXML();
    }

    /** Returns the rows whose cell in column 'variableID' matches the given 'value' */
    public List<Integer> rowsMatchingValue(String variableID, CalcParameter value) {
        if (value == null) {
            return Collections.emptyList();
        }
        return rowsMatchingValue(variableID, value, allRows());
    }

    /**
     * possibleRows lets a caller narrow candidates step by step; the result keeps their order. A
     * row without the column passes a null string to match(). For example, candidates [0, 2] with
     * cells "x", "y", "x", matched against "x", give [0, 2].
     */
    public List<Integer> rowsMatchingValue(String paramID, CalcParameter changedParameter, List<Integer> possibleRows) {
        if (changedParameter == null) {
            return Collections.emptyList();
        }
        List<Integer> res = new ArrayList<Integer>();
        for (Integer rowNr : possibleRows) {
            String tablestrvalue = stringElementAt(rowNr,paramID);
            if (changedParameter.match(tablestrvalue)) {
                res.add(rowNr);
            }
        }

        return res;
    }

}
