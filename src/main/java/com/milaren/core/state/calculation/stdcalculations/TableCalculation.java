package com.milaren.core.state.calculation.stdcalculations;

import com.milaren.core.state.Direction;
import com.milaren.core.state.calculation.AsyncCalcListener;
import com.milaren.core.state.calculation.AsyncResultReceiver;
import com.milaren.core.state.calculation.BaseCalcParameter;
import com.milaren.core.state.calculation.CalcController;
import com.milaren.core.state.calculation.CalcInitDatablock;
import com.milaren.core.state.calculation.CalcParameter;
import com.milaren.core.state.calculation.CalcParameterCollection;
import com.milaren.core.state.calculation.CalcParameterCollectionImpl;
import com.milaren.core.state.calculation.Calculation;
import com.milaren.core.state.calculation.CalculationConstraint;
import com.milaren.core.state.calculation.TableCalcParameter;
import com.milaren.reader.Tag;
import com.milaren.util.debug.DebugController;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * A Calculation that given an input table, can calculate all parameters from one parameter
 * 
 * Handed the paramters from the processes in which the calculation is contained, the calculation must calculate
 * the value of the parameters so that all values fulfill at least one row in the table. The main complexity
 * of making such a calculation lies in deciding which row to fulfill, in case more than one rows match the values
 * already set in the parameters.
 * To solve this, the changed parameter is fixed first, and the remaining parameters keep their current values
 * as long as some row still matches them.
 * 
 * The table can also be provided later by a generating calculation, after this calculation is executed.
 *
 */
public class
TableCalculation implements Calculation,AsyncResultReceiver {

	/**
	 * Also names the logger that TestTableGenerator writes to, so output from both classes shares
	 * one logger.
	 */
	private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.state.calculation.stdcalculations.TableCalculation");
	private static final String DATA_GENERATOR="generator"; //the extradata entry containing the id of another internal calculation, that can generate this tablecalculations table
	private static final String DATA_GENCALCVAR="generator_calcvar"; //the extradata entry containing the id of the 
																	//calcvar under the tablegenerating calculation that contains
																	//the table we want
	private static final boolean RESET_ON_RECEIVE_NEW=false;
	/**
	 * Null only until the constructor ends; a missing initial table is replaced by an invalid
	 * placeholder, so later code can call table methods without a null check.
	 */
	private TableCalcParameter table=null; 
	private AsyncCalcListener listener=null;
	private CalcParameterCollection lastResult=null;
	private final CalcInitDatablock initdata;

	/**
	 * Stays false while a generator is configured, until updateTable receives a table that differs
	 * from the current one.
	 */
	private boolean ready=false;

	@Override
	public boolean isReady(){return ready;}
	
	/**
	 * Only the presence of a generator is recorded here; the link to it is made in init().
	 */
	public TableCalculation(CalcInitDatablock initdata) {
		this.initdata=initdata;
		initData(initdata);
		if(table==null){
			table=new TableCalcParameter("table");
			table.setInvalid(true);
			
		}
		// Only logged: with no initial table and no generator, the table stays invalid and every
		// execute invalidates all parameters.
		if(table.isInvalid()&&(!hasTableGenerator)){
			//the table is invalid, and we have no way to get a new one!
			logger.error("you must provide either an initial table or a calculation that generates a table!");
		}
		ready=true; //TODO - consider setting ready=false if table is invalid!
		// Overrides the line above, so a generator always means starting as not ready, even when
		// an initial table was also given.
		if(hasTableGenerator)
			ready=false;
	}

	/**
	 * Registers this calculation as the table listener of the generator's constraint; a failure is
	 * only logged and ready stays false.
	 */
	public void init() {
		logger.trace(DebugController.TEST, "INITIALIZING RULESYSTEM : {}",this);
		if(hasTableGenerator){
			boolean ok = initTableGeneration(initdata);
			if(!ok)
				logger.error("not able to initialize tableGenerator for this calculation : {}",this);
		}
		else if(!ready){
			logger.error("not able to initialize this calculation : {}",this);
		}
		

	}
	
	private boolean hasTableGenerator=false;
	public boolean hasTableGenerator(){return hasTableGenerator;}

	private void initData(CalcInitDatablock initdata) {
		// The key's presence alone sets hasTableGenerator; its value is read later in
		// initTableGeneration.
		if(initdata.getExtraData()!=null&&initdata.getExtraData().existProto(DATA_GENERATOR)){
			//this rule has a calculation that generates it's rules
			logger.trace(DebugController.TEST, "detected a 'new style' table generator : {} on {}",initdata.getExtraData().getConstantValue(DATA_GENERATOR),this);
			hasTableGenerator=true;
		}
		//take the table given in the calculation data (may be null)
		table=initdata.getCalculationData().getTableCalcParameter();
		
	}
	
	/**
	 * This method creates a table
	 */
	
	public static TableCalcParameter parseStartTable(Tag tag) {
		TableCalcParameter tmpTable = TableCalcParameter.createTableFromTag(tag);
		if(tmpTable==null) {
			logger.error("error in tabletag");
			return null;
		}
		tmpTable.setID("table");
		tmpTable.setInvalid(false);
		return tmpTable;
	}
	/**
	 * This method creates a table
	 */
	public static TableCalcParameter parseMultiTable(Tag tag) {
		TableCalcParameter tmpTable = TableCalcParameter.createTableFromTag(tag);
		if(tmpTable==null) {
			logger.error("error in tabletag");
			return null;
		}
		tmpTable.setID("table");
		tmpTable.setInvalid(false);
		return tmpTable;
	}
	
	/**
	 * Returns false if the generator id, the generator or its constraint cannot be found. A
	 * missing calcvar id falls back to "table".
	 */
	private boolean initTableGeneration(CalcInitDatablock datablock) {
		//find the dependent calculation
		String genid = datablock.getExtraData().getConstantValue(DATA_GENERATOR);
		if(genid==null){
			logger.error("no generator found");
			return false;
		}
		CalcController tableGeneratingCalculation = datablock.getCalculationController(genid);
		if(tableGeneratingCalculation==null){
			logger.error("No generator found under name : {}",genid);
			return false;
		}
		//we found the generator! now get the calculationvariable it has to keep the generated table
		String constraintid = datablock.getExtraData().getConstantValue(DATA_GENCALCVAR);
		if(constraintid==null) {
			//for now we set the default to be "table"
			logger.warn("no calcvar found. Defaulting to 'table'");
			constraintid="table";
		}
		//add myself as a listener to the tablegeneration
		CalculationConstraint tableGeneratingCalcvar = (CalculationConstraint)tableGeneratingCalculation.getConstraint(constraintid);
		if(tableGeneratingCalcvar==null) {
			logger.error("the calculationvar was not found : {}", constraintid);
			return false;
		}
		// From here the generator's constraint holds a reference to this object as its table
		// listener.
		tableGeneratingCalcvar.tablelistener=this;
		
		return true;
	}

	@Override
	public boolean isAsync() {
		return false;
	}
	
	@Override
	public synchronized boolean execute(CalcParameterCollection parameters) {
		if(!ready)
			logger.trace(DebugController.TEST, "postponing executing, since the rules has not been initialized : "+this);
		// With an invalid table every parameter is marked invalid, and a snapshot is still kept so
		// a later receiveTable can re-run with the same inputs.
		if(table.isInvalid()) {
			for (CalcParameter param : parameters) {
				((BaseCalcParameter)param).setInvalid(true);
			}
			logger.debug("execute - the table is invalid so just invalidate params, and return");
			// Once lastResult is set, receiveTable and generatedResultHasBecomeInvalid re-execute
			// instead of returning early.
			lastResult=((CalcParameterCollectionImpl)parameters).deepClone();
			return false;
		}	

		//make sure all parameters know which values they can possibly adopt
		Iterator<CalcParameter> e = parameters.iterator();
		while(e.hasNext()) {
			BaseCalcParameter param=(BaseCalcParameter)e.next();
			
			// The table is valid at this point, so this clears any earlier invalid flag.
			param.setInvalid(table.isInvalid());
			// Each parameter's legal values are narrowed to the values in its table column before
			// solving.
			List<String> legalValues = table.stringValuesFor(param.getID());
			param.setLegalStringValues(legalValues);
		}
		boolean flag=solveTableValues(parameters);
		// The clone is taken after solving, so it holds the solved values, not the inputs.
		lastResult=((CalcParameterCollectionImpl)parameters).deepClone();
		return flag;
	} 
	
	private final List<CalcParameter> fixedParameters=new ArrayList<CalcParameter>();
	private final List<CalcParameter> nonFixedParameters=new ArrayList<CalcParameter>();
	private boolean receivingNewTable=false;
	
	/**
	 * Main function of this order - from the table-state (or the new table) and the current parameter values
	 * calculate which row we want to get ourselves in.
	 * @param parameters
	 */
	private boolean solveTableValues(CalcParameterCollection parameters) {
		logger.trace(DebugController.MARK, "Called on {}",this);
		// These lists are reused fields emptied on each call; execute is synchronized, so two
		// solves never share them at once.
		fixedParameters.clear();
		nonFixedParameters.clear();
		//find relevant data about changed parameters
		CalcParameter changedParameter = ((CalcParameterCollectionImpl)parameters).getChangedParameter();
		
		if(changedParameter==null)
			//this may be OK, but two cases to think about.
			logger.trace(DebugController.TEST, "no parameters changed. Resolving anyway, expecting this to be after receiving an updated table or during finish");

		//create a list of fixed and non-fixed parameters
		fixedParameters.add(changedParameter);
		Iterator<CalcParameter> e = parameters.iterator();
		while(e.hasNext()){
			CalcParameter param=e.next();
			if(param!=changedParameter)
				nonFixedParameters.add(param);
		}
		
		List<Integer> possibleRows;
		// With TABLE1 from TestTableGenerator and param1 changed to 2, only row 1 remains.
		if(changedParameter!=null){
			// we start only with the rows that fulfills the selected value for every parameter
			possibleRows = table.rowsMatchingValue(changedParameter.getID(), changedParameter,table.allRows());
			// Fails without touching the other parameters when the changed value is in no row.
			if(possibleRows.isEmpty()){
				logger.warn("No rows match the selected value '{}'. Could not solve parameters succesfully",changedParameter);
				return false;
			}
		}
		else{
			// we start with all the rows -> we have to select values for all parameters
			possibleRows=table.allRows();
			if(possibleRows.isEmpty()){
				//sure!, but shouldn't we also check in the rules what happens now? Shouldn't they be better?
				logger.warn("The table has no rows. Could not solve parameters succesfully");
				return false;
			}
		}
		// possibleRows is non-empty here; resolve depends on that.
		return resolve(fixedParameters,nonFixedParameters,possibleRows);	
	}

	/**
	 * Method that recursevly solves for all parameters
	 * @param fixedParameters
	 * @param nonFixedParameters
	 * @param possibleRows
	 * @return
	 */
	private boolean resolve(List<CalcParameter> fixedParameters,
			List<CalcParameter> nonFixedParameters, List<Integer> possibleRows) {
		//are we done?
		if(nonFixedParameters.isEmpty()){
			logger.trace(DebugController.MARK, "finished solving succesfully");
			return true;
		}
		//there are unfixed parameters, so chose a pivot from the nonfixedlist
		//the order of the list is from the tableparser defined - so it is good to lock the last parameters first
		CalcParameter parameter=getPivotParameter(nonFixedParameters);
		nonFixedParameters.remove(parameter);
		fixedParameters.add(parameter);
		//choose all the rows remaining that fulfill this parameter
		List<Integer> newPossibleRows = rowsMatchingValue(parameter,possibleRows);
		// The current value fits none of the remaining rows, so the parameter takes its value from
		// the first remaining row, overwriting the current value.
		if(newPossibleRows.isEmpty()){
			//no rows match the selection
			//we are probably out of sync with the table - so take the first row in the remaining list and set the value of this parameter
			//to be that of the row
			int rowNr=possibleRows.get(0).intValue();
			String paramValue = table.stringElementAt(rowNr, parameter.getID());
			if(paramValue==null){
				logger.error("TABLE ERROR - no parametervalue for {} in row {}",parameter.getID(),rowNr);//rarely there is an error in the rule.xml so this might be why you are here
				return false;
			}
			parameter.setStringValue(paramValue); //adopt the value of that row
			logger.trace(DebugController.MARK, "found a non-matching parameter '{}'. Stepping back to row '{}' giving it the new value : {}",parameter.getID(),rowNr,paramValue);
			//and now find all the rows that match this new selection
			newPossibleRows=rowsMatchingValue(parameter,possibleRows);
			if(newPossibleRows.isEmpty()){
				logger.warn("Unexptected error - No rows match the value '"+paramValue+"' we have just selected for parameter '{}' with org value '{}' . Could not solve parameters succesfully",parameter,parameter.getStringValue());
				//sure!, but shouldn't we also check in the rules what happens now? Shouldn't they be better?
				return false;
			}
		}	

		logger.trace(DebugController.MARK, "fixing parameter '{}' to value : {}",parameter.getID(),parameter.getStringValue());
		//we have found at least one row for the fixed parameters!
		return resolve(fixedParameters,nonFixedParameters,newPossibleRows);
	}

	/**
	 * from an allowed list of parameters to resolve from, we always step backwards through the parameter list
	 * we also make sure to move the out-parameter state last
	 * @param nonFixedParameters
	 * @return
	 */
	private CalcParameter getPivotParameter(List<CalcParameter> nonFixedParameters) {
		//first find all non-out parameters
		for(int lastElem=nonFixedParameters.size()-1; lastElem>=0;lastElem--){
			CalcParameter parameter = nonFixedParameters.get(lastElem);
			//we support never choosing an out-parameter, when an in- or both-parameter exist
			if(parameter.getFlow()!=Direction.OUT){
				logger.debug("getPivotParameter - Found pivot '{}'.", parameter);
				return parameter;
			}
		}
		//only out-parameters exist? just get the last
		if(!nonFixedParameters.isEmpty())
			return nonFixedParameters.get(0); //last in list = first parameter!
		else
			return null;
	}

	/**
	 * find all rows in a table that fulfill the selected value for a given paramter
	 * @param parameter
	 * @param possibleRows (limits to including only rows in this list)
	 * @return a list of possibleRows
	 */
	private List<Integer> rowsMatchingValue(CalcParameter parameter,	List<Integer> possibleRows) {
		return table.rowsMatchingValue(parameter.getID(),parameter,possibleRows);
	}

	
	private void updateTable(TableCalcParameter tableparam) {
		// For an equal table only the invalid flag is copied; ready is not changed on this path.
		if(table.equals(tableparam)){
			logger.trace(DebugController.TEST, "found the same table again. Not doing anything");
			table.setInvalid(tableparam.isInvalid());
			return;
		}
		table=tableparam;
		if(!ready){
			// The first differing table marks the calculation ready, even if that table is
			// invalid.
			ready=true;
		}
		if(table.isInvalid()){
			logger.warn("updateTable - received a table with status 'invalid'");
		}
		logger.debug("updateTable - TESTING ORDER - NEW TABLE \n{}", table.print());
	}

	@Override
	public synchronized void setListener(AsyncCalcListener listener) {
		this.listener=listener;
	}

	/**
	 * With no listener set, the result is dropped.
	 */
	private synchronized void notifyListener(boolean flag, CalcParameterCollection result) {
		if(listener==null)
			return;
		listener.receiveResult(flag, result);
	}

	public synchronized void generatedResultHasBecomeInvalid() {
		// Does nothing before the first new table arrives.
		if(!ready)
			return;
		logger.debug("generatedResultHasBecomeInvalid - called on {}",this);
		// With the table invalid, the execute below marks every parameter invalid and returns
		// false, which the listener then receives.
		table.setInvalid(true);//the table result has been invalidated, so set the table to be invalid also.
		if(lastResult==null){
			logger.warn("The tablecalculation has become invalid before it has been executed, probably during load.");
			return;
		}
		boolean flag=execute(lastResult); //just pass on the last input parameters - otherwise it will recalculate for ever!
		notifyListener(flag, lastResult);
	}

	public synchronized boolean receiveTable(CalculationConstraint con,TableCalcParameter tableparam) {
		logger.debug(DebugController.SUBIN, "receiveTable : {}",this);
		logger.trace(DebugController.TEST, "called with : {}",con);
		updateTable(tableparam);
		//if we have already been executed, then lastResult is set, and we recalculate our state now.
		if(lastResult==null){
			logger.info("The tablecalculation has received a new table, but has it has not been executed yet, so we do not take any consequences.");
			return true;
		}
		((CalcParameterCollectionImpl)lastResult).clearChangedFlags(); //delete any knowledge of previous changes to the resultset
		boolean flag=execute(lastResult);
		// Same monitor as this method, so the listener is called while the lock is still held.
		notifyListener(flag, lastResult);
		receivingNewTable=false;
		logger.debug(DebugController.SUBOUT, "receiveTable");
		return flag;
	}

	@Override
	public String toString() {
		return "TableCalculation."+initdata.getCalculationID();
	}
}
