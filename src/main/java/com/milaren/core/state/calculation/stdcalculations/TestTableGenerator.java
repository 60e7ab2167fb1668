/*
 * Fills a table parameter with one of two hardcoded two-row tables, picked by an integer "select"
 * parameter. execute checks that the "table" parameter is a TableCalcParameter of type TABLE,
 * empties it, then builds each row as a map from column id to a StdCalcParameter holding that
 * cell's string value. execute_old builds a fixed five-row numeric table instead and reads no
 * select value.
 */
package com.milaren.core.state.calculation.stdcalculations;

import com.milaren.core.state.Direction;
import com.milaren.core.state.calculation.CalcParameter;
import com.milaren.core.state.calculation.CalcParameterCollection;
import com.milaren.core.state.calculation.Calculation;
import com.milaren.core.state.calculation.ParameterTypes;
import com.milaren.core.state.calculation.StdCalcParameter;
import com.milaren.core.state.calculation.TableCalcParameter;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestTableGenerator implements Calculation{
	/**
	 * The logger is registered under the TableCalculation name, so this class's output lands in
	 * the same log category.
	 */
	private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.state.calculation.stdcalculations.TableCalculation");
	//hardcoded
	private static final String[] PARAM_IDS = new String[]{"param1","param2","param3"}; 
	/**
	 * PARAM_TYPES and PARAM_FLOWS run parallel to PARAM_IDS, so index j gives the type and flow of
	 * column j.
	 */
	private static final ParameterTypes[] PARAM_TYPES = new ParameterTypes[]{ParameterTypes.INTEGER,ParameterTypes.STRING,ParameterTypes.FLOAT}; 
	private static final Direction[] PARAM_FLOWS = new Direction[]{Direction.BOTH,Direction.BOTH,Direction.BOTH}; 
	/**
	 * Each inner array is one row, with cells in PARAM_IDS order.
	 */
	private static final String [][]TABLE1=new String[][]{
		new String []{"1","Table1","4.5"},
		new String []{"2","Table1","6.7"}};
	private static final String [][]TABLE2=new String[][]{
		new String []{"1","Table2","6.7"},
		new String []{"2","Table2","0.3"}};
	@Override
	public boolean isAsync() {
		return false;
	}

	@Override
	public boolean execute(CalcParameterCollection parameters) {
		CalcParameter obj = parameters.getParameter("table");
		if(obj.getValueType()!=ParameterTypes.TABLE) {
			logger.error("execute - table parameter has wrong valuetype : "+obj.getValueType()+"/"+obj.getValueType());
			return false;
		}
		if(!(obj instanceof TableCalcParameter)) {
			logger.error("execute - no valid table parameter : "+obj);
			return false;
		}
		TableCalcParameter table=(TableCalcParameter)obj;
		// The rows are cleared before select is checked, so a missing, non-integer or unrecognized
		// select returns false and leaves the table empty.
		table.clearRows();
		
		CalcParameter select = parameters.getParameter("select");
		if(select==null||!select.isInteger()) {
			logger.error("execute - no valid select parameter");
			return false;
		}
		int selvalue = select.getIntValue();
		String [][]tablevalues = null;
		// Only 1 and 2 are accepted: 1 picks TABLE1, 2 picks TABLE2.
		if(selvalue==1)
			tablevalues = TABLE1;
		else if(selvalue==2)
			tablevalues = TABLE2;
		else{
			logger.error("execute - unrecognized select value : "+select);
			return false;
		}
		
		logger.debug("execute - found table values #rows (should be 2!) : "+tablevalues.length);
		int nrOfRows = tablevalues.length;
		for (int i = 0; i < nrOfRows; i++) {
			HashMap row=new HashMap();
			table.addRow(row);
			for (int j = 0; j < PARAM_IDS.length; j++) {
				// For example, row 0 of TABLE1 yields param1="1", param2="Table1" and
				// param3="4.5", each typed from PARAM_TYPES.
				StdCalcParameter param=new StdCalcParameter(PARAM_IDS[j], PARAM_TYPES[j], PARAM_FLOWS[j]);
				param.setStringValue(tablevalues[i][j]);
				row.put(PARAM_IDS[j], param);
			}
		}
		
		//TESTING - print out the table
		logger.debug("execute.testing table - The table:");
		// Reads the rows back through the table's own accessors, so the log shows what the table
		// holds after the build.
		for (int i = 0; i < table.nrOfRows(); i++) {
			String rowString="Row "+i + ": ";
			for(String id : table.entriesAtRow(i)){
				String value = table.stringElementAt(i, id);
				rowString += id +"='"+value+"' - ";
			}
			logger.debug("execute.testing table - "+rowString);
		}
		//TESTING END
		
		return true;
	}
	
	public boolean execute_old(CalcParameterCollection parameters) {
		Object obj = parameters.getParameter("table");
		if(!(obj instanceof TableCalcParameter)) {
			logger.error("execute - no valid table parameter");
			return false;
		}
		TableCalcParameter table=(TableCalcParameter)obj;
		table.clearRows();
		
		// For i from 0 to 4, column 1 is i+1, column 2 is 5-i and column 3 is i&1; i=2 gives 3, 3
		// and 0.
		int nrOfRows=5;
		for (int i = 0; i < nrOfRows; i++) {
			HashMap row=new HashMap();
			table.addRow(row);
			StdCalcParameter param1=new StdCalcParameter("tableCollum1", ParameterTypes.FLOAT, Direction.BOTH);
			param1.setFloatValue(i+1);
			row.put("tableCollum1", param1);
			StdCalcParameter param2=new StdCalcParameter("tableCollum2", ParameterTypes.FLOAT, Direction.BOTH);
			param2.setFloatValue(5-i);
			row.put("tableCollum2", param2);
			StdCalcParameter param3=new StdCalcParameter("tableCollum3", ParameterTypes.FLOAT, Direction.BOTH);
			param3.setFloatValue((i&1));
			row.put("tableCollum3", param3);
		}
		return true;
	}
}
