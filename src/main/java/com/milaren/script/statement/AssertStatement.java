/*
 * Compares parameter values of a target object with expected strings and prints SUCCES or FAILED
 * lines through the inherited print methods. Outcomes are counted in two counters kept on each
 * instance. Expected values come either from recorded value lists or from the comma-separated
 * expected attribute. Each is brought into the same string form that checkOneValue builds from the
 * actual values, so every comparison is plain string equality. Without a pattern each parameter
 * gives its own line and count; with a pattern the whole statement gives one.
 */
package com.milaren.script.statement;

import com.milaren.reader.Tag;
import com.milaren.script.ScriptPlayer;
import com.milaren.script.SelectionObject;
import com.milaren.util.debug.DebugController;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Script statement for checking parameter values of a target object against
 * expected values and outputting the result.
 * 
 * The following example checks that the parameter "value" of a control called
 * "surge" has the value "bar" and prints the result:
 * 
 * <!-- id is the control id. -->
 * <assert id="surge" type="control" param="value" expected="bar"/>
 * 
 * It is also possible to use a pattern. The pattern is resolved and printed,
 * prefixed with SUCCES or FAILED.
 * 
 * <assert id="surge" type="control" param="value" expected="bar" pattern="The surge is [$value]"/>
 * 
 */
public class AssertStatement extends CommonOutputStatement {

	private static final Logger	logger	= LoggerFactory.getLogger("com.milaren.script.statement.AddFileListenerStatement");

	public static final String	TAGNAME		= "assert";
	private static final String	PARAM_EXPECTED	= "expected";
	private int	assertSucceededCount = 0;
	private int	assertFailedCount = 0;
	/**
	 * Left without an initializer: the Tag constructor fills this from parse while the super
	 * constructor is still running, and an initializer here would run afterwards and discard the
	 * parsed list.
	 */
	protected List<String> expected;

	public int getAssertFailedCount() {
		return assertFailedCount;
	}

	public int getAssertSucceededCount() {
		return assertSucceededCount;
	}
	
	public AssertStatement(SelectionObject selection, List<String> printParams, List<List> assertValues) {
		super(selection,printParams);
		expected = new ArrayList<String>();
		for(List values : assertValues) {
			// A single recorded value is stored bare and several are stored as List.toString, e.g.
			// [5] gives "5" and [1, 2] gives "[1, 2]".
			String value = values.size()==1?values.get(0).toString():values.toString();
			expected.add(value);
		}
	}

	public AssertStatement(Tag tag) {
		super(tag);
	}

	@Override
	protected void parse(Tag tag) {
		super.parse(tag);
		String str = tag.getParameter(PARAM_EXPECTED);
		if(str != null) {
			// split on commas that are not inside [...] lists
			String[] lists = str.split("(,(?![^\\[]*]))");
			expected = new ArrayList<String>();
			for(String list : lists) {
				String [] elements = list.replace("[", "").replace("]", "").split(",");
				List<String> temp = new ArrayList<String>();
				for(String element : elements) {
					temp.add(element.trim());
				}
				expected.add(temp.size()==1?temp.get(0):temp.toString());
			}
		}
	}

	@Override
	public void execute(ScriptPlayer scriptPlayer) {
		String type = getTargetType();
		// find what to print automatically
		// if nothing selected then do nothing
		if (type == null) {
			type = findSelectedType(scriptPlayer);
			if (type == null) {
				logger.error("execute - Nothing selected for printing and type=null");
				return;
			}
		}
		
		ValueMap valuemap = getValueMap(scriptPlayer, type);
		if (valuemap == null) {
			logger.error("execute - No target object found for type=" + type);
			return;
		}
		List<String> params = getParams();
		String pattern = getPattern();
		if(params.size()>expected.size()) {
			logger.error("execute - SCRIPT ERROR - More parameters than expected-values : "+params);
			if(expected.size()==0)
				return;
			// Extra parameters are dropped, e.g. with params a,b,c and two expected values only a
			// and b are checked.
			params = params.subList(0, expected.size());
		}
		if(pattern!=null) {
			boolean ok = checkCollectiveValues(params,valuemap,expected);
			String prefix = (ok?"SUCCES":"FAILED")+" - ";
			// In pattern mode the statement counts as one assertion, however many parameters it
			// checks.
			if(ok)
				assertSucceededCount++;
			else
				assertFailedCount++;
			pattern = prefix + pattern;
			print(scriptPlayer, valuemap,pattern);
		} else {
			logger.debug(DebugController.TEST,"execute - checking params '"+params+"' against : "+valuemap);
			for (int i=0; i<params.size(); i++) {
				String param = params.get(i);
				String evalue = expected.get(i);
				boolean ok = checkOneValue(param,evalue,valuemap); 
				String output;
				if(ok) {
					output = "SUCCES - Parameter '"+param+"' had value '"+evalue+"' as expected";
					assertSucceededCount++;
				} else {
					List avalue = valuemap.get(param);
					output = "FAILED - Parameter '"+param+"' had value '"+avalue+"'. Expected value was '"+evalue+"'";
					assertFailedCount++;
				}
				print(scriptPlayer, output);
			}
		}		
	}

	private boolean checkCollectiveValues(Iterable<String> params,
			ValueMap valuemap, List<String> expected) {
		boolean ok = true;
		int i=0;
		for(String param : params) {
			String evalue = expected.get(i);
			// There is no early exit, so every mismatching parameter gets its own error log.
			if(!checkOneValue(param,evalue,valuemap))
				ok = false;
			i++;
		}
		return ok;
	}

	private boolean checkOneValue(String param, String evalue, ValueMap valuemap) {
		List<String> avalues = valuemap.get(param);
		if(avalues==null) {
			logger.error("checkValues - value '"+param+"' not found. Inconsistency between expected ("+expected.toString()+") and valuemap : "+valuemap.toString());
			return false;
		}
		// Accepts either the list form, e.g. "[1, 2]", or, for a one-element list, the bare
		// element, e.g. "bar" against [bar].
		String avalue = avalues.toString();            					
		boolean ok = avalue.equals(evalue);
		if(!ok && avalues.size()==1) {
			ok = avalues.get(0).equals(evalue);
		}
		if(!ok) {
			logger.error("checkOneValue - found a missed check (param/actual/expected) : "+param+"/"+avalue+"/"+evalue);
			return false;
		}
		return ok;
	}

	@Override
	public Tag toXML() {
		Tag tag = Tag.createTag(TAGNAME);
		addCommonAttributes(tag);
		if(expected!=null) {
			StringBuffer buf = new StringBuffer();
			for(String evalue : expected) {
				buf.append(evalue+",");
			}
			// Joins the expected values with commas. List values keep their brackets, so the
			// bracket-aware split in parse reads them back as the same entries.
			String valuelist = buf.substring(0,buf.length() - 1);
			tag.setParameter(PARAM_EXPECTED, valuelist);
		}
		return tag;
	}


}
