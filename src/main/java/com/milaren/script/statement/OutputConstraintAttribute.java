/*
 * Renders one named attribute of a Constraint as a list of strings for script output. getAttribute
 * maps the requested key to a code through the inherited findCommandType and ALL_ATTRIBUTES. It
 * then either reads a property common to all constraints or, for the value, legal-value and mirror
 * keys, branches on the constraint type and casts to the matching subclass. Most keys produce one
 * string; the dictionary and mirror-controllee keys produce one per entry, and an unknown key is
 * logged and yields an empty list.
 */
package com.milaren.script.statement;

import com.milaren.core.proto.Table;
import com.milaren.core.state.Constraint;
import com.milaren.core.state.ConstraintProxy;
import com.milaren.core.state.MirrorConstraint;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.calculation.CalculationConstraint;
import com.milaren.core.state.geometry.GeometricConstraint;
import com.milaren.core.state.logic.LogicConstraint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputConstraintAttribute extends OutputAttribute {

	private static final Logger logger = LoggerFactory.getLogger(OutputConstraintAttribute.class.getName());

	
	// command types ---------------------
	private static final int TYPE= 0;
	/**
	 * Like TYPE at 0, each constant is the row index of its key in ALL_ATTRIBUTES, so the two
	 * lists must stay aligned.
	 */
	private static final int ID= 1;
	private static final int DIRECTION= 2;
	private static final int INPUT= 3;
	private static final int OUTPUT= 4;
	private static final int ROLLBACKBEHAVIOR= 5;
	private static final int RULEREF= 6;
	private static final int VALUETYPE= 7;
	private static final int PRIORITY= 8;
	private static final int INVALID= 9;
	private static final int DICTIONARY= 10;
	private static final int VALUE= 11;
	private static final int LEGALVALUES= 12;
	private static final int SOURCE_MIRROR= 13;
	private static final int CONTROLS_MIRROR= 14;
	// --- end command types ---------------


	private static final String[][] ALL_ATTRIBUTES= {
		{"type","Type"},
		{"id","ID"},
		{"direction","Direction"},
		{"input","Input"},
		{"output","Output"},
		{"rollbackbehavior","Rollback behavior"},
		{"ruleref","RuleRef (lid)"},
		{"valuetype","Value type"},
		{"priority","Priority"},
		{"invalid","Invalid"},
		{"dictionary", "Dictionary"},
		{"Value", "Value"},
		{"LegalValues", "LegalValues"},
		{"mirrorsource","Source (mirror)"},
		{"mirrorcontrol","Controllees (mirror)"},
		};

	public String[][] getAllAttributes(){ return ALL_ATTRIBUTES; }

	
	public List<String> getAttribute(String attribute, Object obj){

		List<String> result= new ArrayList<String>();
		// obj must be a non-null Constraint: the cast accepts null, but every branch calls a
		// method on it.
		Constraint constraint= (Constraint)obj;

		// now deduce which attribute is requested
		switch(findCommandType(attribute,ALL_ATTRIBUTES)){
		case TYPE:
			result.add(constraint.getConstraintType().toString());
			break;
		case ID:
			// Concatenating with "" turns the value into text whatever its type, and this idiom
			// below renders a null reference as the text null instead of throwing.
			result.add("" + constraint.getID());
			break;
		case DIRECTION:
			// Mirror constraints report an empty string, so getDirection is not called on them.
			if (constraint.getConstraintType() == StateConstants.ConstraintType.MIRROR)
				result.add("");
			else
				result.add(constraint.getDirection().toString());
			break;
		case INPUT:
			result.add("" + constraint.isInput());
			break;
		case OUTPUT:
			result.add("" + constraint.isOutput());
			break;
		case ROLLBACKBEHAVIOR:
			// The stored rollback behaviour is converted by the static Constraint.rollbackBehavior
			// before printing.
			result.add("" + Constraint.rollbackBehavior(constraint.getRollbackBehavior()));
			break;
		case RULEREF:
			result.add("" + constraint.getRuleRef());
			break;
		case VALUETYPE:
			result.add(constraint.getValueType().getID());
			break;
		case PRIORITY:
			result.add("" + constraint.getData().getPriority());
			break;
		case INVALID:
			result.add("" + constraint.isInvalid());
			break;
		case DICTIONARY: {
			String emptyDictionary= "";
			// The table is looked up by the constraint's table name in the data manager of the
			// holder's world. A missing table gives one empty string; otherwise each entry becomes
			// "key - value" in the map's iteration order, and an empty table gives an empty list.
			String tableID= constraint.getTableName();
			Table table= constraint.getHolder().getWorld().getDatamgr().getTable(tableID);
			if (table == null){
				result.add(emptyDictionary);
				// This break leaves the outer switch and skips the entry loop.
				break;
			}
			Map<String,String> map= table.getTable();
			for (Map.Entry<String,String> entry: map.entrySet()){
				 result.add(entry.getKey() + " - " + entry.getValue());
			}
			} break;
		case VALUE:
			// Each cast matches the type just tested. LOGIC constraints report the printed form of
			// getValues, the other handled types report getValue, and any type without a case
			// gives "Not Applicable".
			switch (constraint.getConstraintType()){
			case CALC: {
					CalculationConstraint cc = (CalculationConstraint) constraint;
					result.add("" + cc.getValue());
				} break;
			case GEOMETRY: {
					GeometricConstraint gc = (GeometricConstraint) constraint;
					result.add("" + gc.getValue());
				} break;
			case MIRROR: {
					MirrorConstraint mc = (MirrorConstraint) constraint;
					result.add("" + mc.getValue());
				} break;
			case LOGIC: {
					LogicConstraint lc = (LogicConstraint) constraint;
					result.add("" + lc.getValues());
				} break;
			default:
				result.add("Not Applicable");
			}
			break;
		case LEGALVALUES:
			switch (constraint.getConstraintType()){
			case CALC: {
					CalculationConstraint cc = (CalculationConstraint) constraint;
					// Calculation constraints list their legal values only when selectBehavior
					// returns 4. Any other behaviour, and every type other than CALC and LOGIC,
					// gives "N/A".
					if (cc.selectBehavior() == 4)
						result.add("" + cc.getLegalValues());
					else
						result.add("N/A");
				}
				break;
			case LOGIC: {
					LogicConstraint lc = (LogicConstraint) constraint;
					result.add("" + lc.getLegalValues());
				}
				break;
			default:
				result.add("N/A");
			}
			break;
		case SOURCE_MIRROR:
			switch (constraint.getConstraintType()){
			case MIRROR:
				MirrorConstraint mc = (MirrorConstraint) constraint;
				result.add("" + mc.getSource().getFullID());
				break;
			default:
				result.add("N/A");
			}
			break;
		case CONTROLS_MIRROR:
			switch (constraint.getConstraintType()){
			case MIRROR:
				MirrorConstraint mc = (MirrorConstraint) constraint;
				// One full ID is added per proxy's variable, so a mirror with no proxies yields an
				// empty list rather than "N/A".
				for (ConstraintProxy<?> proxy: mc.getProxies())
					result.add(proxy.getMyVar().getFullID());
				break;
			default:
				result.add("N/A");
			}
			break;
		default:
			logger.error("Command not implemented: {}",attribute);
		}
		return result;
	}
}
