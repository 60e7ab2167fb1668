/*
 * Shared base for statements that read named parameters from a target object during a script. The
 * target is described by type, id, holder, holder type and slave, taken either from a tag through
 * parse or from a SelectionObject through checkSelection. At execution getValueMap(scriptPlayer,
 * type) finds the target through HolderWrapper, picks an OutputAttribute that fits what was found,
 * and collects into a ValueMap the values of the listed params and of the [$name] tokens in the
 * pattern. print then either writes out each entry or resolves the pattern by filling in [$name]
 * and [#scriptvar] tokens, and sends the text, prefixed with the current testcase name, as a print
 * event.
 */
package com.milaren.script.statement;

import com.milaren.core.api.Role;
import com.milaren.core.api.StateControl;
import com.milaren.core.api.StateHolder;
import com.milaren.core.connection.Connection;
import com.milaren.core.state.Constraint;
import com.milaren.core.state.StateVar;
import com.milaren.motion.MotionManager;
import com.milaren.motion.datatypes.GeoUnit;
import com.milaren.reader.Tag;
import com.milaren.script.ScriptPlayer;
import com.milaren.script.SelectionObject;
import com.milaren.util.StringUtils;
import com.milaren.util.debug.DebugController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Code common for statements that output parameter values of a target object.
 * 
 * A target object is specified by type and holder, defaulting to the current selection if not set.
 * The parameters to print are specified as a comma separated list in the "param" attribute.
 * If the pattern is set then it is used for printing as a template instead of printing the specified params values
 * directly.
 */
public abstract class CommonOutputStatement implements ScriptStatement {

	private static final Logger	logger	= LoggerFactory.getLogger("com.milaren.script.statement.CommonOutputStatement");

	private static final String	PARAM_ID= "id";
	private static final String	PARAM_TYPE= "type";
	private static final String	PARAM_SLAVE= "slave";
	private static final String	PARAM_HOLDER= "holder";
	private static final String	PARAM_HOLDERTYPE= "holdertype";
	private static final String	PARAM_PARAM= "param";
	private static final String	PARAM_PATTERN	= "pattern";
	
	private String type;
	private String id;
	private String holderid = null;
	/**
	 * For connection targets this holds the name of the role looked up on the component, standing
	 * where holderid stands for other types.
	 */
	private String slave = null; //abuse of holderid
	private String holderType;
	private List<String> param;
	private String pattern;

	
	public static final String PRINTTYPE_CONTROL = SelectionObject.SelectionType.SELECTIONTYPE_CONTROL.getID();
	public static final String PRINTTYPE_CONNECTION = SelectionObject.SelectionType.SELECTIONTYPE_CONNECTION.getID();
	public static final String PRINTTYPE_CONSTRAINT = SelectionObject.SelectionType.SELECTIONTYPE_CONSTRAINT.getID();
	
	/**
	 * Builds the statement from a recorded selection; when checkSelection rejects the selection,
	 * param stays null and no values are gathered.
	 */
	public CommonOutputStatement(SelectionObject selection, List<String> printParams) {
		boolean ok = checkSelection(selection);
		if(!ok)
			return;
		param = printParams;
		if(param==null) {
			logger.error("No parameters specified");
			return;
		}
		logger.debug(DebugController.TEST,"<init>.record - recording parameters : "+param.toString());
	}
	
	public CommonOutputStatement(Tag tag) {
		// Calls the overridable parse, so a subclass override runs before that subclass's own
		// field initializers.
		parse(tag);
	}

	protected void parse(Tag tag) {
		type = tag.getParameter(PARAM_TYPE);
		id = tag.getParameter(PARAM_ID);
		slave = tag.getParameter(PARAM_SLAVE);
		holderid = tag.getParameter(PARAM_HOLDER);
		holderType = tag.getParameter(PARAM_HOLDERTYPE);
		pattern = tag.getParameter(PARAM_PATTERN);
		String paramstr = tag.getParameter(PARAM_PARAM);
		param = new ArrayList<String>();
		if (paramstr != null) {
			// StringTokenizer skips empty items, so "value,,min" gives [value, min]; whitespace
			// around names is kept.
			StringTokenizer paramlist = new StringTokenizer(paramstr, ",");
			while(paramlist.hasMoreTokens()) {
				param.add(paramlist.nextToken());
			}
		}
	}


	/**
	 * Finds the object a statement reads from. It keeps the holder, control, connection, geounit
	 * or constraint found along the way so getOutputAttribute can tell which kind it is. subject
	 * is the object finally handed to the attribute reader.
	 */
	protected static class HolderWrapper {
		private String subjecttype;
		private ScriptPlayer scriptPlayer;
		StateHolder holder = null;
		StateControl control = null;
		Connection connection = null;
		GeoUnit geounit = null;
		MotionManager motion = null;
		Constraint constraint = null;
		Object subject;
		
		HolderWrapper(String subjecttype, ScriptPlayer scriptPlayer) {
			this.scriptPlayer = scriptPlayer;
			this.subjecttype = subjecttype;
		}
		
		/**
		 * Chooses by subject type. Holder types are looked up directly by subjectid. Controls,
		 * domains and variables are looked up in the named holder's state vector, and constraints
		 * in a variable of that holder. Connections are reached through a role of a component, and
		 * geounits through the motion manager. Returns false for an unknown type or for a missing
		 * holder or holderid.
		 */
		private boolean init(String subjectid, String holderType, String holderid, String slave) {
			if(subjecttype.equals("component") || subjecttype.equals("group") || subjecttype.equals("world")) {
				holder = scriptPlayer.findHolder(subjecttype, subjectid);
				subject = holder;
			}
			else if(subjecttype.equals("control") || subjecttype.equals("domain") || subjecttype.equals("variable")) {
				holder = scriptPlayer.findHolder(holderType, holderid);
				if(holder==null) {
					logger.error("findTarget - Unable to find "+holderType+" "+holderid);
					return false;
				}
				if(subjecttype.equals("variable")) {
					control = holder.getStateVector().getVar(subjectid);
				} else {
					control = holder.getStateVector().getControlNonPublic(subjectid);
				}
				subject = control;
			} else if(subjecttype.equals("constraint")) {
				if(holderid==null) {
					logger.error("findTarget - type=constraint and holderid=null");
					return false;
				}
				// holderid has the form "<holder>.<control>"
				String holderID = holderid.substring(0, holderid.indexOf("."));
				// Takes the text after the first dot, e.g. "pump.speed" yields holder id "pump"
				// and variable "speed".
				String ctrl = holderid.substring(holderid.indexOf(".") + 1);
				holder = scriptPlayer.findHolder(holderType,holderID);
				if(holder==null) {
					logger.error("findTarget - Unknown type of stateholder: "+holderType);
					return false;
				}
				control = holder.getStateVector().getVar(ctrl);
				// The cast requires the control found to be a StateVar; the constraint is then
				// looked up by the statement's own id.
				constraint = ((StateVar)control).getConstraint(subjectid);
				subject = constraint;
			} else if(subjecttype.equals("connection")) {
				holder = scriptPlayer.findHolder("component",subjectid);
				// The slave field names the role, and the connection read is the one attached to
				// that role.
				Role role = holder.getStateVector().getRole(slave);
				connection = role.getConnection();
				subject = connection;
			} else if(subjecttype.equals("geounit")) {
				MotionManager motion = scriptPlayer.getManager().getConfiguration().getMotionManager();
				geounit = motion.getComponent(subjectid);
				subject = geounit;
			} else {
				logger.error("findTarget - unrecognized 'type'="+subjecttype);
				return false;
			}
			return true;
		}
	}
	
	/**
	 * Copies type and id from the selection. Control, connection and constraint selections must
	 * name a holder component or they are rejected. The holder component goes into slave for
	 * connections and into holderid for everything else.
	 */
	protected boolean checkSelection(SelectionObject selection) {
		type = selection.objectType.getID();
		id = selection.objectId;
		if (type != null) {
			if (
					(type.equals(PRINTTYPE_CONTROL) ||
							type.equals(PRINTTYPE_CONNECTION) ||
							type.equals(PRINTTYPE_CONSTRAINT))) 
			{
				if(selection.holderComponent==null) {
					logger.error("Holder not specified");
					return false;
				}
			} 
		}
		if (type != null) {
			if(type.equalsIgnoreCase(PRINTTYPE_CONNECTION)) {
				slave = selection.holderComponent;
			} else {
				holderid = selection.holderComponent;
			}
		}
		holderType = selection.holderComponentType;
		return true;
	}
		
	/**
	 * The checks run in sequence and a later match replaces an earlier one. So a constraint wins
	 * over a geounit, a geounit over a connection, and a connection over control types and plain
	 * holders. For a geounit the subject becomes a two-element array of the unit and the player's
	 * locked geounit. Returns null when nothing matched.
	 */
	protected static OutputAttribute getOutputAttribute(ScriptPlayer scriptPlayer, HolderWrapper target) {
		OutputAttribute outputAttribute = null;
		// determine outputAttributeType
		if(target.holder!=null && target.control==null && target.connection==null) {
			outputAttribute = new OutputComponentAttribute();
		}
		if(target.constraint==null && target.control!=null) {
			if(target.subjecttype.equals("domain"))
				outputAttribute = new OutputDomainAttribute();
			if(target.subjecttype.equals("control"))
				outputAttribute = new OutputControlAttribute();
			if(target.subjecttype.equals("variable"))
				outputAttribute = new OutputVarAttribute();
		}
		if(target.connection!=null) {
			outputAttribute = new OutputConnectionAttribute();
		}
		if(target.geounit!=null) {
			outputAttribute = new OutputGeoUnitAttribute(scriptPlayer.getManager().getConfiguration().getMotionManager());
			target.subject = new Object[]{target.geounit,scriptPlayer.getLockedGeoUnit()};
		}
		if(target.constraint!=null) {
			outputAttribute = new OutputConstraintAttribute();
			target.subject = target.constraint;
		}
		return outputAttribute;
	}
	
	protected HolderWrapper findTarget(String type, ScriptPlayer scriptPlayer) {
		HolderWrapper target = new HolderWrapper(type, scriptPlayer);
		boolean ok = target.init(id, holderType, holderid, slave);
		if(!ok)
			return null;
		return target;
	}
	
	/**
	 * Keys are parameter names and pattern token names; a name that appears in both is read twice
	 * and the second result is stored.
	 */
	protected ValueMap getValueMap(HolderWrapper target, OutputAttribute outputAttribute) {
		List<String> outputStrings = null;
		ValueMap valuemap = new ValueMap();
		if(param!=null) {
			Iterator<String> iter = param.iterator();
			int i = 0;
			while(iter.hasNext()) {
				String token =  iter.next();
				outputStrings = outputAttribute.getAttribute(token,target.subject); 
				valuemap.put(token, outputStrings);
				i++;
			}
		}
		if(pattern!=null) {
			// Only [$name] tokens are read from the target; [#name] tokens are left for
			// resolvePattern to fill from script variables.
			for(String token : StringUtils.findTokens(pattern,"[$","]")) {
				outputStrings = outputAttribute.getAttribute(token,target.subject);
				valuemap.put(token, outputStrings);
			}
		}
		return valuemap;
	}
	
	@SuppressWarnings("serial")
	protected class ValueMap extends HashMap<String,List<String>> {};

	/**
	 * Target values are inserted as List.toString, so value [bar] turns "The surge is [$value]"
	 * into "The surge is [bar]". Script variables with one value are inserted bare. Unknown script
	 * variables are logged and left in the text.
	 */
	protected static String resolvePattern(String pattern, ValueMap tokens, ScriptPlayer scriptPlayer) {
		String tmpValue = pattern;
		Iterator<String> iter = tokens.keySet().iterator();
		while(iter.hasNext()) {
			String token = iter.next();
			List values = tokens.get(token);
			tmpValue = StringUtils.replaceInString(tmpValue, "[$"+token+"]",values.toString());
		}
		// replace script variables. ex: [#ctrlvalue]
		iter = StringUtils.findTokens(tmpValue,"[#","]").iterator(); 
		while(iter.hasNext()) {
			String varid = iter.next();
			List<String> values = scriptPlayer.getScriptVariable(varid);
			if(values==null) {
				logger.error("resolvePattern - Unknown scriptvariable : "+varid+" in pattern : "+pattern);
				continue;
			}
			String value = values.size()==1?values.get(0):values.toString();
			tmpValue = StringUtils.replaceInString(tmpValue, "[#"+varid+"]", value);
		}
		return tmpValue;
	}

	@Override
	abstract public Tag toXML();
	
	protected void addCommonAttributes(Tag tag) {
		if (id != null)
			tag.setParameter(PARAM_ID, id);
		if (type != null)
			tag.setParameter(PARAM_TYPE, type);
		if (slave != null)
			tag.setParameter(PARAM_SLAVE, slave);
		if (holderid != null)
			tag.setParameter(PARAM_HOLDER, holderid);
		if (holderType != null)
			tag.setParameter(PARAM_HOLDERTYPE, holderType);
		// Writes the params comma-joined, the form parse splits again, e.g. [value, min] becomes
		// "value,min".
		if (param!=null && param.size()>0) {
			StringBuffer value = new StringBuffer(param.get(0));
			for (int i=1; i < param.size();i++) {
				value.append(",").append(param.get(i));
			}
			tag.setParameter(PARAM_PARAM, value.toString());
		}
	}

	/**
	 * Entry point for subclasses. It needs an id, a target that can be found and a matching
	 * attribute reader, and returns null after logging when any of these is missing.
	 */
	protected ValueMap getValueMap(ScriptPlayer scriptPlayer, String type) {
		if(id==null) {
			logger.error("id=null");
			return null;
		}
		HolderWrapper target = findTarget(type,scriptPlayer);
		if(target==null) {
			logger.error("execute - unable to find a target object");
			return null;
		}
		OutputAttribute outputAttribute = getOutputAttribute(scriptPlayer, target);
		if(outputAttribute==null) {
			logger.error("parse - DEVERROR. Unexpected outputAttributeType: "+type);
			return null;
		}
		ValueMap valuemap = getValueMap(target,outputAttribute);
		return valuemap;
	}

	
	protected void print(ScriptPlayer scriptPlayer, ValueMap valuemap, String pattern) {
		// Without a pattern each entry is printed as "name: [values]" in the map's iteration
		// order, which HashMap does not define.
		if(pattern==null) {
			Iterator<String> iter = valuemap.keySet().iterator();
			while(iter.hasNext()) {
				String token = iter.next();
				List<String> outputStrings = valuemap.get(token);
				print(scriptPlayer,token +": "+outputStrings.toString());
			}
		} else {
			String str = resolvePattern(pattern, valuemap,scriptPlayer);
			print(scriptPlayer,str);
		}		
	}
	
	protected static String findSelectedType(ScriptPlayer scriptPlayer) {
		// A selected control takes precedence over a selected component.
		if(scriptPlayer.getSelectedControl()!=null)
			return SelectionObject.SelectionType.SELECTIONTYPE_CONTROL.getID();
		if(scriptPlayer.getSelectedComponent()!=null)
			return SelectionObject.SelectionType.SELECTIONTYPE_COMPONENT.getID();
		return null;
	}

	protected void print(ScriptPlayer scriptPlayer, String str) {
		String testcaseName = getTestcaseName(scriptPlayer);
		scriptPlayer.firePrintEvent(testcaseName+str);
		// also log it
		logger.debug("print {}",str);
	}


	protected String getTestcaseName(ScriptPlayer scriptPlayer) {
		Tag testcaseTag = scriptPlayer.getScope();
		String testcaseName = "";
		// A scope tag prefixes the output with its name attribute followed by ": "; with no scope
		// the prefix is empty.
		if(testcaseTag!=null)
			testcaseName = testcaseTag.getParameter("name")+": ";
		return testcaseName;
	}

	protected String getTargetType() {
		return type;
	}

	protected String getPattern() {
		return pattern;
	}

	protected List<String> getParams() {
		return param;
	}

}
