/*
 * Turns a parsed state tag tree into StateSetData by reading attributes and walking subtags.
 * parseState creates the set and hands each child to parseAndAddStateElement, which dispatches by
 * tag name to builders for variables, controls, plugs, rule systems, frame controllers, touch
 * sensors and removals. Variables, controls, chains and constraints all pass through
 * parseStateData for their shared attributes, and constraints add rule, selection, priority and
 * restriction settings in parseConstraint. All methods are static and the only shared state is the
 * logger; most model problems are logged and parsing goes on.
 */
package com.milaren.core.proto.reader;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.milaren.core.api.Dataset;
import com.milaren.core.connection.chain.ChainData;
import com.milaren.core.connection.plug.PlugData;
import com.milaren.core.constants.ControlType;
import com.milaren.core.frame.FrameControllerData;
import com.milaren.core.frame.LineControllerData;
import com.milaren.core.frame.TubeControllerData;
import com.milaren.core.frame.TubeElementData;
import com.milaren.core.frame.rack.RackControllerData;
import com.milaren.core.frame.rack.RackControllerDataBuilder;
import com.milaren.core.frame.rack.RackExtraDataGetter;
import com.milaren.core.proto.ConstraintData;
import com.milaren.core.proto.ConstraintSetData;
import com.milaren.core.proto.DomainData;
import com.milaren.core.proto.GridTable;
import com.milaren.core.proto.LogicData;
import com.milaren.core.proto.ProtoId;
import com.milaren.core.proto.ResourcePoolData;
import com.milaren.core.proto.StateData;
import com.milaren.core.proto.StateSetData;
import com.milaren.core.proto.Table;
import com.milaren.core.proto.TouchSensorData;
import com.milaren.core.proto.VisualEffectData;
import com.milaren.core.state.Direction;
import com.milaren.core.state.StateConstants;
import com.milaren.core.subsystem.SubSystemControllerData;
import com.milaren.reader.ParserUtil;
import com.milaren.reader.Tag;
import com.milaren.util.debug.DebugController;
import com.milaren.util.geometry.Vector3f;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 *
 * <b>ProtoReaderState</b>
 * <p>
 * static helpers for reading state tags
 */
class ProtoReaderState extends ProtoReaderGeneral {
	/**
	 * Receives the reports for misplaced, deprecated or unrecognized tags, which are logged and
	 * skipped rather than thrown.
	 */
	private static final Logger logger = LoggerFactory.getLogger(ProtoReaderState.class.getName());

	/**
	 * Attribute (PARAM_) and tag (TAG_) names looked up on the model tags. Several share one
	 * string: PARAM_CUSTOM and VARTYPE_CUSTOM are both "custom", and RACK_ID equals PARAM_ID.
	 */
	private static final String PARAM_SCALEDEG = "scaledeg";
	private static final String PARAM_SCALE = "scale";
	private static final String PARAM_VECTOR = "vector";
	private static final String TAG_EXTRADATA = "extradata";
	private static final String TAG_SOFTCONSTRAINT = "softconstraint";
	private static final String TAG_CONSTANTSCONSTRAINT = "constantsconstraint";
	private static final String TAG_CONSTRAINT = "constraint";
	private static final String TAG_MIRROR = "mirror";
	private static final String TAG_CONTDOMAIN = "contdomain";
	private static final String TAG_DOMAIN = "domain";
	private static final String TAG_SHARE = "share";
	private static final String TAG_CHAIN = "chain";
	private static final String PARAM_INITSET = "initset";
	private static final String PARAM_CANBENONE = "canbenone";
	private static final String PARAM_CANUNASSIGN = "canunassign";
	private static final String VARTYPE_CUSTOM = "custom";
	private static final String PARAM_CUSTOMTYPE = "customtype";
	private static final String VARTYPE_SIMPLE = "simple";
	private static final String PARAM_VARTYPE = "vartype";
	private static final String PARAM_ELEMENTTYPE = "elementtype";
	private static final String PARAM_REFERENCE = "reference";
	private static final String PARAM_TEMPLATE = "template";
	private static final String PARAM_ID = "id";
	private static final String TAG_WPLUG = "wplug";
	private static final String TAG_FPLUG = "fplug";
	private static final String TAG_HPLUG = "hplug";
	private static final String TAG_MPLUG = "mplug";
	private static final String TAG_PLUG = "plug";
	private static final String TAG_CONTROL = "control";
	private static final String TAG_VAR = "var";
	private static final String TAG_REMOVE = "remove";
	private static final String TAG_TOUCHSENSOR = "touchsensor";
	private static final String TAG_SENSOR = "sensor"; // obsolete - replace by touchsensor
	private static final String TAG_FRAME = "frame";
	private static final String TAG_CALCULATION = "calculation";
	private static final String TAG_GEOSTATE = "geostate";
	private static final String TAG_LOGIC = "logic";
	private static final String TAG_RULESYSTEMS = "rulesystems";
	private static final String TAG_PLUGS = "plugs";
	private static final String TAG_CONTROLS = "controls";
	private static final String TAG_ROLES = "roles";
	private static final String TAG_VARIABLES = "variables";
	private static final String PARAM_AUTOINPUT = "autoinput";
	private static final String PARAM_CUSTOM = "custom";
	private static final String PARAM_OPERATION = "operation";
	private static final String PARAM_TOTALADD = "totaladd";
	private static final String PARAM_MULTIPLIER = "multiplier";
	private static final String PARAM_DELETEAFTERREAD = "deleteafterread";
	private static final String LIST_ROLES = "roles";
	private static final String RACK_ID = "id";


	/**
	 * Every method here is static, so no instance is needed to parse.
	 */
	protected ProtoReaderState() {
	}

	/**
	 * @param tag
	 * @return StateSetData
	 */
	public final static StateSetData parseState(Tag tag, String compId) {

		// The set id falls back to compId when the tag has no 'id', and the same id is handed to
		// parseProto as its default.
		String id = tag.getParameter(PARAM_ID, compId);
		StateSetData sd = new StateSetData(id);
		parseProto(sd, tag, id);


		// 'reference' wins over 'template': the template value only serves as the default for the
		// reference lookup, so a tag with both gets the reference, and a tag with neither gets
		// null.
		String template = tag.getParameter(PARAM_TEMPLATE, null);
		template = tag.getParameter(PARAM_REFERENCE, template);

		sd.setTemplateid(template);


		// Children are handled in document order, and the set accumulates everything they produce.
		for (Tag st : tag) {
			parseAndAddStateElement(sd, st);
		}// for


		return sd;
	}

	/**
	 * @param stateset
	 * @param tag
	 */
	private final static void parseAndAddStateElement(StateSetData stateset, Tag tag) {

		// Grouping tags (variables, roles, controls, plugs) add each of their children.
		// 'rulesystems' recurses, so its children go through this same dispatch and may be any
		// element kind, not only rule systems.
		if (tag.nameIs(TAG_VARIABLES)) {

			for (Tag st : tag) {
				StateData se = parseVariable(st);
				stateset.addStateVar(se);
			}
		} else if (tag.nameIs(TAG_ROLES)) {

			// Roles are parsed exactly like variables and stored with them.
			for (Tag st : tag) {
				StateData se = parseVariable(st);
				stateset.addStateVar(se);
			}
		} else if (tag.nameIs(TAG_CONTROLS)) {

			for (Tag st : tag) {
				StateData se = parseControl(st);

				// A null control is skipped rather than added.
				if (se != null) {
					stateset.addControl(se);
				}
			}
		} else if (tag.nameIs(TAG_PLUGS)) {

			for (Tag st : tag) {
				PlugData pd = new PlugData.Builder(st).build();
				stateset.addPlug(pd);
			}
		} else if (tag.nameIs(TAG_RULESYSTEMS)) {

			for (Tag st : tag) {
				parseAndAddStateElement(stateset, st);
			}

		}

		/*
		 * single rulesystems
		 */
		else if (tag.nameIs(TAG_LOGIC)) {
			// parseLogic returns null when the tag has neither a file nor a reference, and that
			// logic system is then dropped.
			LogicData ld = parseLogic(tag);

			if (ld != null) {
				stateset.addRulesystem(ld);
			}
		} else if (tag.nameIs(TAG_GEOSTATE)) {
			// Each constraint-set kind is built with its own integer argument (2 here, 3 for
			// calculation, 5 for simplerules). Every child of a geostate is read as a geometric
			// constraint, whatever its name.
			ConstraintSetData geo = new ConstraintSetData(2);
			parseProto(geo, tag, TAG_GEOSTATE);

			for (Tag st : tag) {
				ConstraintData cd = parseGeoConstraint(st);
				geo.addConstraint(cd);
			}
			stateset.addRulesystem(geo);
		} else if (tag.nameIs(TAG_CALCULATION)) {
			ConstraintSetData calc = parseCalculation(tag);
			stateset.addRulesystem(calc);
		} else if (tag.nameIs("simplerules")) {
			ConstraintSetData srules = new ConstraintSetData(5);
			// As with geostate, the id default passed to parseProto is the tag name, and each
			// child becomes a simple constraint whose type defaults to its own tag name.
			parseProto(srules, tag, "simplerules");

			for (Tag st : tag) {
				ConstraintData cd = parseSimpleConstraint(st);
				srules.addConstraint(cd);
			}// for

			stateset.addRulesystem(srules);
		}

		/*
		 * frames
		 */
		else if (tag.nameIs(TAG_FRAME)) {
			parseFrame(tag, stateset);
		}

		/*
		 * sensor
		 *
		 */
		else if (tag.nameIs(TAG_SENSOR)||tag.nameIs(TAG_TOUCHSENSOR)) {
			// The old 'sensor' name is still parsed in full; it only adds an error log.
			if (tag.nameIs(TAG_SENSOR)) {
				logger.error("tag name 'sensor' is obsolete - use 'touchsensor' instead");
			}

			TouchSensorData sD = parseTouchSensor(tag);
			stateset.addSensor(sD);
		}

		/*
		 * remove
		 */
		else if (tag.nameIs(TAG_REMOVE)) {
			StateData se = parseStateRemove(tag);
			stateset.addRemove(se);
		}

		/*
		 * common mistakes
		 */
		else if (tag.nameIs(TAG_VAR)) {
			// Bare var, control and plug tags directly under a state are reported and ignored;
			// they are only read inside their grouping tags.
			logger.error("no longer allowed directly under state. Use 'variables' : {}", tag.tagInfo());

		} else if (tag.nameIs(TAG_CONTROL)) {
			logger.error("no longer allowed directly under state. Use 'controls' : {}", tag.tagInfo());

		} else if (tag.nameIs(TAG_PLUG) || tag.nameIs(TAG_MPLUG) || tag.nameIs(TAG_HPLUG) || tag.nameIs(TAG_FPLUG)
				|| tag.nameIs(TAG_WPLUG)) {
			logger.error("no longer allowed directly under state. Use 'plugs' : {}", tag.tagInfo());

		} else {
			// Other names are logged at trace level when is3PM() holds and as errors otherwise; in
			// both cases the tag is ignored.
			if (is3PM()) {
				logger.trace(DebugController.TEST, "unhandled tag, probably 'component-tag' : {}", tag.getName());
			} else {
				logger.error("unrecognized subtag : {}/{}", tag.getName(), tag.getParent());
			}
		}

	}

	private final static StateData parseStateRemove(Tag tag) {
		// A removal entry carries only the proto fields and an element type, which defaults to
		// 'var'.
		StateData se = new StateData();
		parseProto(se, tag);

		String elementtype = tag.getParameter(PARAM_ELEMENTTYPE, TAG_VAR);
		se.setElementType(elementtype);
		return se;
	}

	/**
	 * parse a variable
	 *
	 * @param tag
	 * @return StateElement
	 */
	private final static StateData parseVariable(Tag tag) {

		// createVarData runs first so the concrete class (plain or resource pool), the extra data
		// and the var type exist before parseStateData fills in the shared attributes.
		StateData se = createVarData(tag);
		parseStateData(se, tag);
		// Forced after parseStateData, so any 'elementtype' attribute on a variable is
		// overwritten.
		se.setElementType(StateConstants.ElementType.ET_VAR);

		// A variable whose id is 'subsystem' gets var type 'subsystem', whatever type was derived
		// from its tag.
		if (se.getID().equals("subsystem")) {
			se.setVarType("subsystem");
		}

		// These optional booleans keep the StateData defaults when the attribute is absent.
		String cannone = tag.getParameter(PARAM_CANBENONE);

		if (cannone != null) {
			boolean none = ParserUtil.parseBoolean(cannone);
			se.canBeNone = none;
		}

		String canunassign = tag.getParameter(PARAM_CANUNASSIGN);
		if (canunassign != null) {
			boolean none = ParserUtil.parseBoolean(canunassign);
			se.canUnassign = none;
		}

		String initsetstr = tag.getParameter(PARAM_INITSET);

		if (initsetstr != null) {
			boolean initset = ParserUtil.parseBoolean(initsetstr);
			se.setInitSet(initset);
		}

		// Subtags read elsewhere (domain, contdomain, extradata) are skipped here; any name not
		// listed is logged and ignored.
		for (Tag subtag : tag) {

			/*
			 * possible subtags
			 */

			if (subtag.nameIs(TAG_CHAIN) || subtag.nameIs(TAG_SHARE)) {
				// 'share' and 'chain' both become ChainData; parseChain fixes the chain type to
				// 'share' for the former.
				ChainData chain = parseChain(subtag);
				se.addChain(chain);
			} else if (subtag.nameIs(TAG_DOMAIN) || subtag.nameIs(TAG_CONTDOMAIN)) {
				// already handled in parseStateData
			} else if (subtag.nameIs(TAG_MIRROR) || subtag.nameIs(TAG_CONSTRAINT) ||
					subtag.nameIs(TAG_CONSTANTSCONSTRAINT) || subtag.nameIs(TAG_SOFTCONSTRAINT)) {
				// Mirror, constraint, constants and soft constraints are attached to the variable
				// with ET_CONSTRAINTPROXY as element type.
				ConstraintData constraint = parseVarConstraint(subtag);
				se.addConstraint(constraint);
			} else if (subtag.nameIs(TAG_EXTRADATA)) {
				// already handled in createVarData
			} else if (subtag.nameIs("visualeffect") || subtag.nameIs("visualconstraint")) {
				VisualEffectData effect = parseVisualEffect(subtag);
				se.addEffect(effect);
			} else {
				logger.error("unrecognized type : {}", subtag);
			}
		}

		/*
		 * vector information
		 */
		String vectorstr = tag.getParameter(PARAM_VECTOR);

		if (vectorstr != null) {
			float[] vec = ParserUtil.parseFloats(vectorstr);

			// A vector is only kept when exactly three floats parse; any other count is dropped
			// without a log.
			if (vec.length == 3) {
				se.setVector(new Vector3f(vec));
			}
		}

		String scale = tag.getParameter(PARAM_SCALE);

		// 'scale' has priority. 'scaledeg' is only read when 'scale' is absent and is converted
		// from degrees to radians, e.g. scaledeg=90 gives about 1.5708.
		if (scale != null) {
			se.scale = ParserUtil.parseFloat(scale);
		} else {
			scale = tag.getParameter(PARAM_SCALEDEG);

			if (scale != null) {
				se.scale = (float) (Math.PI / 180.0f) * ParserUtil.parseFloat(scale);
			}

		}

		return se;
	}// parseVariable

	/**
	 * @param tag
	 * @return VisualEffectData
	 */
	/* package */final static VisualEffectData parseVisualEffect(Tag tag) {

		// Builds a visual effect, or for a 'visualconstraint' tag the same data flagged as a
		// constraint. Handle list, handle, reference variable, vector and scale are read the same
		// way parseStateData and parseVariable read them.
		VisualEffectData data = new VisualEffectData();

		parseProto(data, tag);

		/*
		 * constraint or not
		 */
		boolean constraint = tag.nameIs("visualconstraint");
		data.setConstraint(constraint);

		/*
		 * effect type
		 */
		String type = tag.getParameter("effecttype");

		if (type != null) {
			data.setEffectType(type);
		}

		/*
		 * handle list
		 */
		String hl = tag.getParameter("handlelist");

		if (hl != null) {
			Iterable<String> handleList = ParserUtil.parseStrings(hl);
			data.setHandleList(handleList);
		}

		/*
		 * handle
		 */
		String hid = tag.getParameter("hid", data.getID());

		// The handle defaults to the effect's own id.
		if (hid != null) {
			data.setHandle(hid);
		}

		/*
		 * reference variable
		 */
		String varid = tag.getParameter("varid");

		if (varid != null) {
			data.setReferenceVariable(varid);
		}

		/*
		 * vector
		 */
		String vectorstr = tag.getParameter(PARAM_VECTOR);

		if (vectorstr != null) {
			float[] vec = ParserUtil.parseFloats(vectorstr);

			if (vec.length == 3) {
				data.setVector(new Vector3f(vec));
			}
		}

		String scale = tag.getParameter(PARAM_SCALE, null);

		if (scale != null) {
			data.scale = ParserUtil.parseFloat(scale);
		} else {
			scale = tag.getParameter(PARAM_SCALEDEG);

			if (scale != null) {
				data.scale = (float) (Math.PI / 180.0f) * ParserUtil.parseFloat(scale);
			}
		}

		// The dictionary is read last, from a 'dictionary' attribute or a local table subtag.
		parseDictionary(data, tag);

		return data;
	}

	/**
	 * create the var data
	 *
	 * @param tag
	 * @return StateData
	 */
	private static StateData createVarData(Tag tag) {

		// Only the var type 'resourcepool' gets a ResourcePoolData; every other type gets a plain
		// StateData. Extra data is null when there is no extradata subtag.
		StateData se = null;
		String varType = getVarType(tag);
		Dataset extraData = getExtraData(tag);
		if ("resourcepool".equals(varType)) {
			se = createResourcePoolData(tag, extraData);
		} else {
			se = new StateData();
		}

		se.setSupData(extraData);
		se.setVarType(varType);

		return se;
	}

	private static ResourcePoolData createResourcePoolData(Tag tag, Dataset ed) {
		ResourcePoolData result = null;

		// Legacy resource pools keep their settings as constants in extradata. Finding any of the
		// four keys switches to that format and logs a deprecation warning. Missing values default
		// to operation 'sum', multiplier 1 and total add 0, the same defaults as the attribute
		// form below.
		if (ed != null && (ed.existConstant("DefaultVar")
				|| ed.existConstant(PARAM_OPERATION)
				|| ed.existConstant(PARAM_MULTIPLIER) || ed.existConstant(PARAM_TOTALADD))) {
			logger.warn("DEPRECATED: A resourcepool var is now a proper variable type and not a custom variable."
					+ " Please change your model");
			String defaultVar = ed.existConstant("DefaultVar") ? ed.getConstantValue("DefaultVar") : null;
			String operation = ed.existConstant(PARAM_OPERATION) ? ed.getConstantValue(PARAM_OPERATION) : "sum";
			float multiplier = ed.existConstant(PARAM_MULTIPLIER) ? ParserUtil.parseFloat(ed.getConstantValue(PARAM_MULTIPLIER)) : 1;
			float totalAdd = ed.existConstant(PARAM_TOTALADD) ? ParserUtil.parseFloat(ed.getConstantValue(PARAM_TOTALADD)) : 0;
			result = new ResourcePoolData(defaultVar, operation, multiplier, totalAdd);
		} else {
			// Current format: the same four settings come from tag attributes, and no 'defaultvar'
			// leaves the default variable null.
			String defaultVar = tag.getParameter("defaultvar", null);
			String operation = tag.getParameter(PARAM_OPERATION, "sum");
			float multiplier = ParserUtil.parseFloat(tag.getParameter(PARAM_MULTIPLIER, "1"));
			float totalAdd = ParserUtil.parseFloat(tag.getParameter(PARAM_TOTALADD, "0"));
			result = new ResourcePoolData(defaultVar, operation, multiplier, totalAdd);
		}

		return result;
	}

	private static String getVarType(Tag tag) {

		// A tag with any name other than 'var' uses that name as its var type, e.g. <continuous>
		// yields 'continuous'.
		String name = tag.getName();

		if (!TAG_VAR.equals(name)) {
			return name;
		}
		// For <var>, 'vartype' defaults to 'custom', and a custom type is then refined by
		// 'customtype' (default 'simple') and finally by 'custom', which wins. Example: <var
		// customtype="a" custom="b"> gives "b", while a bare <var> gives "simple".
		String varType = tag.getParameter(PARAM_VARTYPE, VARTYPE_CUSTOM);

		if (varType.equals(VARTYPE_CUSTOM)) {
			varType = tag.getParameter(PARAM_CUSTOMTYPE, VARTYPE_SIMPLE);
			varType = tag.getParameter(PARAM_CUSTOM, varType);
		}

		return varType;
	}

	/**
	 * parse Control
	 *
	 * @param tag
	 * @return StateData
	 */
	private final static StateData parseControl(Tag tag) {

		/*
		 * elements
		 */
		StateData se = new StateData();
		// Common attributes are read first, and the element type is fixed to ET_CONTROL after
		// them.
		parseCommonControl(tag, se);

		/*
		 * control type
		 */
		if (tag.nameIs(TAG_CONTROL)) {
			// Same scheme as var types: ctrtype defaults to custom, which is resolved through
			// customtype with 'simple' as default. Any other tag name becomes the control type
			// directly.
			String ctrtypestr = tag.getParameter("ctrtype", PARAM_CUSTOM);

			if (ctrtypestr.equals(PARAM_CUSTOM)) {
				ctrtypestr = tag.getParameter(PARAM_CUSTOMTYPE, VARTYPE_SIMPLE);
			}
			se.setControlType(ctrtypestr);
		} else {
			String ctrtypestr = tag.getName();
			se.setControlType(ctrtypestr);
		}

		/*
		 *  control type specific data
		 */
		if (se.controlType == ControlType.LEGALFILTER) {

			// Legal filters read a mode (default 'DOMAIN') and an optional controlling variable
			// id.
			String mode = tag.getParameter("mode", "DOMAIN");
			String cv = tag.getParameter("controllingvar");

			se.setLegalFilterData(mode, cv);
		}

		if (se.controlType == ControlType.SHIFTER) {
			// Boolean.parseBoolean gives true only for 'true' in any letter case; an absent
			// attribute or any other text gives false.
			boolean cyclic = Boolean.parseBoolean(tag.getParameter("cyclic", "false"));
			boolean skip = Boolean.parseBoolean(tag.getParameter("skip", "false"));

			se.setShifterData(cyclic, skip);
		}

		return se;
	}

	private static void parseCommonControl(Tag tag, StateData se) {
		// Extra data is attached before parseStateData, and the forced ET_CONTROL below overrides
		// any 'elementtype' attribute.
		se.setSupData(getExtraData(tag));

		parseStateData(se, tag);

		se.setElementType(StateConstants.ElementType.ET_CONTROL);
	}

	private final static ChainData parseChain(Tag tag) {

		// Chains read the shared attributes first, then their own chain type, direction default
		// and legal intersection.
		ChainData result = new ChainData();
		result.setSupData(getExtraData(tag));

		parseStateData(result, tag);

		if (tag.nameIs(TAG_SHARE)) {
			result.setChainType("share");
		} else {
			// Without 'chaintype', a non-share chain gets no chain type and only an error is
			// logged.
			String temp = tag.getParameter("chaintype", null);

			if (temp != null) {
				result.setChainType(temp);
			} else {
				logger.error("no chaintype specified : {}", result);
			}
		}

		String dir = tag.getParameter("direction");

		// Only the 'direction' attribute is checked here. When it is missing, the direction is set
		// to 'out', which replaces whatever parseStateData took from 'dir' or 'flow'.
		if (dir == null) {
			result.setDirection("out");
		}

		String intersect = tag.getParameter("intersectlegals");

		if (intersect != null) {
			// The comparison ignores case: 'TRUE' enables intersection, and any other text
			// disables it.
			boolean tmp = "true".equalsIgnoreCase(intersect);
			result.setIntersectLegals(tmp);
		}

		return result;
	}

	/**
	 * @param tag
	 * @return Dataset
	 */
	private static Dataset getExtraData(Tag tag) {
		// Returns null when there is no extradata subtag, and callers pass that null on to
		// setSupData.
		Tag st = tag.getSubtag(TAG_EXTRADATA);

		if (st == null) {
			return null;
		}

		return parseExtraData(st);
	}

	/**
	 * parse variable constraint tag
	 *
	 * @param tag
	 * @return ConstraintData
	 */
	private final static ConstraintData parseVarConstraint(Tag tag) {

		// The three special tag names fix the constraint type; a plain 'constraint' tag reads
		// 'contype', which defaults to 'logic'.
		ConstraintData se = parseConstraint(tag, StateConstants.ElementType.ET_CONSTRAINTPROXY);

		if (tag.nameIs(TAG_MIRROR)) {
			se.setConstraintType("mirror");
		} else if (tag.nameIs(TAG_SOFTCONSTRAINT)) {
			se.setConstraintType("soft");
		} else if (tag.nameIs(TAG_CONSTANTSCONSTRAINT)) {
			se.setConstraintType("constant");
		} else {
			String temp = tag.getParameter("contype", "logic");
			se.setConstraintType(temp);
		}

		return se;
	}

	/**
	 * parse simple constraint
	 *
	 * @param tag
	 * @return ConstraintData
	 */
	private final static ConstraintData parseSimpleConstraint(Tag tag) {
		ConstraintData se = parseConstraint(tag, StateConstants.ElementType.ET_CONSTRAINT);
		// The type defaults to the tag name, so a child named after a simple rule type needs no
		// 'contype'. An unknown type is logged, but the constraint is still returned and added.
		se.setConstraintType(StateConstants.ConstraintType.SIMPLE);

		String strType = tag.getParameter("contype", tag.getName());
		StateConstants.SimpleConstraintType ptype = StateConstants.SimpleConstraintType.parse(strType);
		se.setSimpleConstraintType(ptype);

		if (ptype == StateConstants.SimpleConstraintType.UNKNOWN) {
			logger.error("parseConstraint: Unrecognized simplerule type ="+strType);
		}

		return se;
	}

	/***
	 * parse the state data stuff
	 *
	 * @param se
	 * @param tag
	 */
	private final static void parseStateData(StateData se, Tag tag) {
		// Shared by variables, controls, chains and constraints. 'DummyStateDataId' is the id
		// default handed to parseProto, which runs first because later steps read getID().
		parseProto(se, tag, "DummyStateDataId");

		String valuetype = tag.getParameter("valuetype");

		/*
		 * valuetype
		 */
		if (valuetype != null) {
			se.setValueType(valuetype);
		} else if (tag.nameIs("continuous") || (tag.nameIs("calcvar") || (tag.nameIs("scale")))) {
			se.setValueType("float");
		} else if (tag.nameIs("customdata")) {
			se.setValueType("string");
		}

		/*
		 * elementtype
		 */
		String etype = tag.getParameter(PARAM_ELEMENTTYPE);

		if (etype != null) {
			se.setElementType(etype);
		}

		/*
		 * domain
		 */
		String domainref = tag.getParameter(TAG_DOMAIN);
		// The domain attribute is stored even when null. A domain subtag, or failing that a
		// contdomain subtag, is parsed only when there is no attribute; with both, an error is
		// logged and the attribute reference is kept.
		se.setDomain(domainref);

		Tag dtag = tag.getSubtag(TAG_DOMAIN);

		if (dtag == null) {
			dtag = tag.getSubtag(TAG_CONTDOMAIN);
		}

		if ((dtag != null) && (domainref != null)) {
			logger.error("both a domain-attribute and -tag : {}", se);
		} else if (dtag != null) {
			DomainData domain = parseDomain(dtag);
			se.setDomain(domain);
		}

		/*
		 * init value
		 */
		String initvalue = tag.getParameter("init");
		// Later names win: value over defaultvalue over initvalue over init. Example: init="1"
		// value="2" gives "2".
		initvalue = tag.getParameter("initvalue", initvalue);
		initvalue = tag.getParameter("defaultvalue", initvalue);
		initvalue = tag.getParameter("value", initvalue);
		se.setInitValue(initvalue);

		/*
		 * dictionary
		 */
		parseDictionary(se, tag);

		/*
		 * handle
		 */
		String hid = tag.getParameter("hid", se.getID());

		// Because hid defaults to the id, the handle follows the element id unless it is
		// overridden.
		if (hid != null) {
			se.setHandle(hid);
		}

		/*
		 * plug list
		 */
		String plugId = tag.getParameter("plugid");
		// 'plugid' sets a one-element list. A 'pluglist' attribute replaces it and logs an error
		// when both are present.
		if (null != plugId){
			se.setPluglist(ImmutableList.of(plugId));
		}

		String plugliststr = tag.getParameter("pluglist", null);

		if (plugliststr != null) {
			if (plugId != null) {
				logger.error("Both single plugid and pluglist defined. Using pluglist.", "parseStateData." + se.getID());
			}

			Iterable<String> pluglist = ParserUtil.parseStrings(plugliststr);
			se.setPluglist(pluglist);
		}

		/*
		 * mobility
		 */
		String geotype = tag.getParameter("mobility", null);

		if (geotype != null) {
			se.setGeometricMobility(geotype);
		}

		String pickonset = tag.getParameter("pickonset", null);
		if (pickonset != null) {
			se.setPickOnSetBehavior(pickonset);
		}

		String purpose = tag.getParameter("function", null);
		// 'purpose' wins over its other name 'function'.
		purpose = tag.getParameter("purpose", purpose);
		if (purpose != null) {
			se.setPurpose(purpose);
		}

		String lid = tag.getParameter("lid");

		if (lid != null) {
			se.setLogicConstraint(lid);
		}

		String gid = tag.getParameter("gid");

		if (gid != null) {
			se.setGeometricConstraint(gid);
		}

		String cid = tag.getParameter("cid");

		if (cid != null) {
			se.setCalcConstraint(cid);
		}

		String hl = tag.getParameter("handlelist");

		if (hl != null) {
			Iterable<String> handleList = ParserUtil.parseStrings(hl);
			se.setHandleList(handleList);
		}

		/*
		 * public or not
		 */
		String isPublicStr = tag.getParameter("public");
		if (isPublicStr != null) {
			boolean ispublic = ParserUtil.parseBoolean(isPublicStr);
			se.setPublic(ispublic);
		}

		/*
		 * reflist
		 */
		String refliststr = tag.getParameter("reflist");

		if (refliststr != null) {
			Iterable<String> reflist = ParserUtil.parseStrings(refliststr);
			se.setReflist(reflist);
		}

		/*
		 * refid
		 */
		String varname = tag.getParameter("refvar");
		varname = tag.getParameter("refid", varname); //refid preferred to refvar
		se.setReferenceVariable(varname);

		/*
		 * constraint
		 */
		String conid = tag.getParameter("conid");

		if (conid != null) {
			se.setReferenceConstraint(conid);
		}


		String chained = tag.getParameter("chained");
		se.setChained(chained);


		/*
		 * direction
		 */
		String dir = tag.getParameter("dir");

		// Direction precedence is flow, then direction, then dir; with none of them the direction
		// is left unchanged.
		dir = tag.getParameter("direction", dir);
		dir = tag.getParameter("flow", dir);

		if (dir != null) {
			se.setDirection(dir);
		}
	}

	public static void parseDictionary(StateData se, Tag tag) {
		// The attribute is set first, possibly null. A local 'table' subtag, or failing that a
		// 'dictionary' subtag, then replaces it; with both an attribute and a tag, an error is
		// logged and the local table wins.
		String dictref = tag.getParameter("dictionary");
		se.setDictionary(dictref);

		Tag ttag = tag.getSubtag("table");
		if (null == ttag){
			ttag = tag.getSubtag("dictionary");
		}

		if ((ttag != null) && (dictref != null)) {
			logger.error("both a dictionary-attribute and -tag : {}", se);
		}

		if (ttag != null) {
			Table table = parseTable(ttag);
			se.setDictionary(table);
		}
	}

	/**
	 * parse logic rulesystem
	 * <p>
	 *
	 * @param tag
	 * @return LogicData the logic rule system
	 */
	static public final LogicData parseLogic(Tag tag) {
		LogicData ld = new LogicData();
		// The id default handed to parseProto is 'logic'.
		parseProto(ld, tag, TAG_LOGIC);

		/*
		 * logic type
		 */
		String type = tag.getParameter("logictype");

		if (type != null) {
			ld.setLogicType(type);
		}

		String enabled = tag.getParameter("enabled");

		if (enabled != null) {
			boolean b = ParserUtil.parseBoolean(enabled);
			ld.setEnabled(b);
		}

		String deprecated = tag.getParameter("adb");
		if (deprecated != null) {
			logger.warn(DebugController.MODEL, "Use of attribute 'adb' is deprecated. Please change to 'file', on {}", ld.getID());
		}
		// 'file' wins, and the deprecated 'adb' is only its fallback. The warning for 'adb' is
		// logged whenever 'adb' is present, even if 'file' is also given.
		String dbfile = tag.getParameter("file", deprecated);

		if (dbfile != null) {
			ld.setFileName(dbfile);
		}

		String reference = tag.getParameter(PARAM_REFERENCE);

		if (reference != null) {
			ld.setReference(reference);
		}

		// A logic system needs a file or a reference; otherwise null is returned and the caller
		// adds nothing.
		if (dbfile == null && reference == null) {
			logger.error("neither Database file nor reference specified while parsing {}", ld.getID());
			return null;
		}

		String resolution = tag.getParameter("resolution", "AUTO");
		ld.setResolution(resolution);

		for (Tag st : tag) {
			// logicvar and constraint children both become constraints with ET_CONSTRAINT;
			// chainvar is accepted but ignored.
			if (st.nameIs("logicvar") || st.nameIs(TAG_CONSTRAINT)) {
				ConstraintData se = parseLogicVar(st);
				ld.addConstraint(se);
			} else if (st.nameIs("chainvar")) {
				logger.debug(DebugController.NOTE, "not implemented");
			} else {
				logger.error("unrecognized subtag : {}", st.getName());
			}
		}

		return ld;
	}

	/**
	 * parse logic rule variable
	 *
	 * @param tag the tag to parse
	 * @return ConstraintData the associated data
	 */
	final static private ConstraintData parseLogicVar(Tag tag) {
		ConstraintData se = parseConstraint(tag, StateConstants.ElementType.ET_CONSTRAINT);

		// Only 'referencedomain' is added on top of the generic constraint.
		String refdomstr = tag.getParameter("referencedomain");

		if (refdomstr != null) {
			boolean refdom = ParserUtil.parseBoolean(refdomstr);
			se.setReferenceDomain(refdom);
		}

		return se;
	}

	/**
	 * parse calc rulesystem
	 *
	 * @param tag
	 * @return the calculationsystem
	 */
	private final static ConstraintSetData parseCalculation(Tag tag) {
		ConstraintSetData calc = new ConstraintSetData(3);

		// The id default is 'calc', and calctype defaults to 'script'.
		parseProto(calc, tag, "calc");

		/*
		 * type
		 */
		String type = tag.getParameter("calctype", "script");
		calc.setCalcType(type);

		String file = tag.getParameter("file", null);

		if (file != null) {
			calc.setFileName(file);
		}

		String enabled = tag.getParameter("enabled");

		if (enabled != null) {
			boolean b = ParserUtil.parseBoolean(enabled);
			calc.setEnabled(b);
		}

		String etype = tag.getParameter("exportertype");
		if (etype != null) {
			calc.setExporterType(etype);
		}

		/*
		 * input file
		 */
		file = tag.getParameter("filein", null);
		if (file != null) {
			calc.setFilein(file);
		}

		/*
		 * output file
		 */
		file = tag.getParameter("fileout", null);
		if (file != null) {
			calc.setFileout(file);
		}

		/*
		 * file extension
		 */
		String ext = tag.getParameter("ext");
		if (ext != null) {
			calc.setExtension(ext);
		}

		/*
		 * path
		 */
		String path = tag.getParameter("path");
		if (path != null) {
			calc.setPath(path);
		}

		/*
		 * vbis action
		 */
		String vbisAction = tag.getParameter("vbisaction", null);
		if (vbisAction != null) {
			calc.setVbisAction(vbisAction);
		}

		String autoInputStr = tag.getParameter(PARAM_AUTOINPUT);

		if (autoInputStr != null) {
			boolean autoInput = ParserUtil.parseBoolean(autoInputStr);
			calc.setAutoInput(autoInput);
		}

		String delstr = tag.getParameter(PARAM_DELETEAFTERREAD);

		if (delstr != null) {
			boolean delete = ParserUtil.parseBoolean(delstr);
			calc.setDeleteAfterRead(delete);
		}

		/*
		 * possible subtags
		 */
		for (Tag subtag : tag) {


			// calcvar children become ET_CONSTRAINT constraints, and because of their tag name
			// parseConstraint also reads 'domainmode' for them.
			if (subtag.nameIs("calcvar")) {
				ConstraintData cd = parseConstraint(subtag, StateConstants.ElementType.ET_CONSTRAINT);
				calc.addConstraint(cd);
			}
			else if (subtag.nameIs(TAG_EXTRADATA)) {
				// An extradata subtag here becomes the calculation's extra data, separate from the
				// sup data other elements get.
				Dataset dataset = parseExtraData(subtag);
				calc.setExtraData(dataset);
			}
			else if (subtag.nameIs("script")) {
				// An embedded script uses the tag content (source type 1). An external one (type
				// 2) stores its path as both script and file name, replacing any 'file' attribute
				// value read above, because subtags are read after the attributes.
				String scriptfile = subtag.getParameter("file");

				if (scriptfile == null) {
					// embedded script
					calc.setScriptSourceType(1);
					calc.setScript(subtag.getContent());
				}else {
					// external script file
					calc.setScriptSourceType(2);
					calc.setFileName(scriptfile);
					calc.setScript(scriptfile);
				}
			}
			else if (subtag.nameIs("tabledata")) {
				for (Tag subsubtag : subtag){
				// Grid and multitable children set the table data; 'starttable' is only reported
				// as obsolete and other names are warned about.
				if (subsubtag.nameIs("multitable")||subsubtag.nameIs("grid")) {
					GridTable grid = parseMultiTable(subsubtag);
					calc.setTableData(grid);
				} else if (subsubtag.nameIs("starttable")){
					logger.error("parseCalculation - Obsolete tag 'starttable'. Replace with 'grid'");
				} else {
					logger.warn("setTableDataTag - Unknown tag: " + subsubtag.getName());
				}}
			}
		}

		return calc;
	}

	/**
	 * parse geo constraint
	 */
	private final static ConstraintData parseGeoConstraint(Tag tag) {
		// Vector, type, geometric unit, joint id and scale are added on top of the generic
		// constraint.
		ConstraintData se = parseConstraint(tag, StateConstants.ElementType.ET_CONSTRAINT);

		/*
		 * vector
		 */
		String vectorstr = tag.getParameter(PARAM_VECTOR);
		if (vectorstr != null) {
			float[] vec = ParserUtil.parseFloats(vectorstr);

			if (vec.length == 3) {
				se.setVector(new Vector3f(vec));
			}
		}

		/*
		 * type and type specific params
		 */
		se.setConstraintType(StateConstants.ConstraintType.GEOMETRY);

		// The type defaults to the tag name. 'geochange' maps to GEOMETRYCHANGE; 'joint', 'line'
		// and 'rotation' map to JOINT; any other name goes to the string setter.
		String strType = tag.getParameter("contype", tag.getName());
		if (strType.equals("geochange")) {
			se.setGeoConstraintType(StateConstants.GeoConstraintType.GEOMETRYCHANGE);
		}else if (strType.equals("joint") || strType.equals("line") || strType.equals("rotation")){
			se.setGeoConstraintType(StateConstants.GeoConstraintType.JOINT);
		}else {
			se.setGeoConstraintType(strType);
		}

		// Unit precedence is 'mid', then 'tid', then 'geounitid'; the deprecated names override
		// the new one and log a warning. Example: geounitid="a" mid="b" yields "b".
		se.geoUnitId = tag.getParameter("geounitid");
		/* deprecated attribute names */
		if (null != tag.getParameter("mid")){
			logger.warn("attr. 'mid' is deprecated. Use 'geounitid' instead");
			se.geoUnitId = tag.getParameter("mid");
		} else if (null != tag.getParameter("tid")){
			logger.warn("attr. 'tid' is deprecated. Use 'geounitid' instead");
			se.geoUnitId = tag.getParameter("tid");
		}
		// 'jid' is preferred, and 'zid' only applies when jid is absent.
		se.jid = tag.getParameter("jid", null);
		if (null == se.jid){
			se.jid = tag.getParameter("zid", null);
		}

		String scale = tag.getParameter(PARAM_SCALE);
        if (scale != null) {
            // Same rule as for variables: 'scale' first, else 'scaledeg' in radians, e.g.
            // scaledeg=180 gives about 3.1416.
            se.cdScale = ParserUtil.parseFloat(scale);
        }else {
            scale = tag.getParameter(PARAM_SCALEDEG);
            if (scale != null) {
                se.cdScale = (float) (Math.PI / 180.0f) * ParserUtil.parseFloat(scale);
            }
        }

        // scale constraints may carry bvh and zone indices
		if ((se.getGeoConstraintType() == StateConstants.GeoConstraintType.SCALE)) {
			// BVH and zone indices are only read when the resolved geo type is SCALE.
			String index = tag.getParameter("bvhindex");
			if (index != null) {
				se.setBVHIndex(index);
			}

			index = tag.getParameter("zoneindex");
			if (index != null) {
				se.setZoneIndex(index);
			}
		}

		return se;
	}

	/**
	 * parse any constraint from the rule system
	 *
	 * @param tag
	 * @return An Constraint
	 */
	private final static ConstraintData parseConstraint(Tag tag, StateConstants.ElementType elementType) {
		// Builds the part shared by every constraint: sup data, shared state attributes, rule
		// reference, selection, rollback, domain mode, priorities and restrictions. Callers set
		// the specific constraint type afterwards.
		ConstraintData se = new ConstraintData(elementType);

		se.setSupData(getExtraData(tag));

		parseStateData(se, tag);

		/*--------------------------------------------------
		 * the paramid/lid
		 */
		String refid = tag.getParameter("lid", se.getID()); // getID as default
		// Rule reference precedence is paramid, then lid, then the constraint's own id.
		refid = tag.getParameter("paramid", refid);
		se.setRuleRef(refid);

		/*--------------------------------------------------
		 * select/discretize behavior
		 */
		String temp = tag.getParameter("discretize");
		// 'select' wins over 'discretize'. For a CALC constraint with neither attribute, 'equal'
		// is used.
		temp = tag.getParameter("select", temp);

		// For calculations default is equal
		if (temp == null && se.getConstraintType() == StateConstants.ConstraintType.CALC) {
			temp = "equal";
		}

		if (temp != null) {
			se.setSelectBehaviour(temp);

			// 'list' only sets the selection behaviour; every other value also becomes the
			// discretizer behaviour.
			if (!temp.equals("list")) {
				se.setDiscretizerBehaviour(temp);
			}
		}

		String intersect = tag.getParameter("intersectlegals");
		if (intersect != null) {
			// The comparison is case-sensitive: only exactly 'true' enables intersection.
			boolean tmp = "true".equals(intersect);
			se.setIntersectLegals(tmp);
		}

		/*---------------------------------------------------
		 * rollback behavior
		 */
		String rollback = tag.getParameter("rollback", "auto");
		// Rollback defaults to 'auto'.
		se.setRollbackBehaviour(rollback);


		/*---------------------------------------------------
		 * domain mode behavior
		 */
		if (tag.nameIs("calcvar")) {
			// Domain mode is only read for calcvar tags.
			String domainMode = tag.getParameter("domainmode");
			if (null != domainMode) {
				se.setDomainMode(domainMode);
			}
		}

		/*----------------------------------------------------
		 * priorities
		 */
		parseConstraintPriorities(tag, se);

		/*---------------------------------------------------------
		 * restrictions
		 */
		parseConstraintRestrictions(tag, se);


		return se;
	}// parseConstraint

	private static void parseConstraintPriorities(Tag tag, ConstraintData cd) {
		// The direction comes from parseStateData, which has already run. A constraint whose
		// direction is IN defaults to priority 100, and any other to 0.
		boolean inputOnly = cd.getDirection() == Direction.IN;
		String pristr = tag.getParameter("priority", inputOnly ? "100" : "0");
		int pri = ParserUtil.parseInt(pristr);
		cd.setPriority(pri);

		// A reference to a priorities table is set first, possibly null. A local 'priorities'
		// subtag then replaces it, with a warning when both exist.
		String ref = tag.getParameter("priorities");
		cd.setPriorities(ref);

		// a local <table> is the dictionary (parseDictionary); a local priorities table has its own tag
		Tag st = tag.getSubtag("priorities");

		if (st != null) {
			if (ref != null) {
				logger.warn(DebugController.MODEL, "Both a reference and a local priorities table are defined on {}. Using the local.", cd.getID());
			}
			cd.setPriorities(parseTable(st));
		}
	}

	private final static void parseConstraintRestrictions(Tag tag, ConstraintData se) {

		// Each 'restriction' child is parsed and handed to setRestriction in document order; other
		// children are ignored here.
		for (Tag subTag : tag) {
			if (subTag.nameIs("restriction")) {
				ConstraintData.RestrictionData resdata = parseConstraintRestriction(subTag);
				se.setRestriction(resdata);
			}
		}

	}

	private final static ConstraintData.RestrictionData parseConstraintRestriction(Tag tag) {
		tag.getParameter("type");
		String liststr = tag.getParameter("list");
		String chainin = tag.getParameter("chainin");
		ConstraintData.RestrictionData data;
		// 'list' takes precedence over 'chainin'; with neither, the restriction is built with no
		// argument.
		if (liststr != null) {
			List<String> list = ParserUtil.parseStrings(liststr);
			data = new ConstraintData.RestrictionData(list);
		} else if (chainin != null) {
			data = new ConstraintData.RestrictionData(chainin);
		} else {
			data = new ConstraintData.RestrictionData();
		}
		String pristr = tag.getParameter("priority");
		int pri = ParserUtil.parseInt(pristr);
		data.setPriority(pri);
		return data;
	}


	private final static TouchSensorData parseTouchSensor(Tag tag) {
		String id = tag.getParameter(PARAM_ID);
		// Handle and visual id default to the sensor id.
		String handle = tag.getParameter("hid", id);
		String visualid = tag.getParameter("visualid", id);
		String errorColor = tag.getParameter("errorcolor");
		String selectedColor = tag.getParameter("selectedcolor");
		String standardColor = tag.getParameter("standardcolor");

		String message = tag.getParameter("message");
		if (null != message){
			logger.warn(DebugController.DEPRECATED, "Parameter 'message' has been renamed to 'roleid'");
		}

		// 'roleid' wins. The renamed 'message' only serves as a fallback and logs a deprecation
		// warning when present.
		String roleId = tag.getParameter("roleid", message);

		String dropLegalColor = tag.getParameter("droplegalcolor");
		String dropIllegalColor = tag.getParameter("dropillegalcolor");

		TouchSensorData data = new TouchSensorData(id, handle, visualid, errorColor, selectedColor, standardColor, roleId);
		data.setDropColors(dropLegalColor, dropIllegalColor);

		return data;
	}

	private final static void parseFrame(Tag tag, StateSetData stateset) {
		// Four controller tags are recognized; any other child of a frame is skipped without a
		// log.
		for (Tag subTag : tag) {

			/*
			 * SubsystemController
			 */
			if (subTag.nameIs("subsystemcontroller")) {

				FrameControllerData ssdata = parseSubsystemController(subTag);
				stateset.addFrameController(ssdata);
			}
			/*
			 * tube controller
			 */
			else if (subTag.nameIs("tubecontroller")) {
				TubeControllerData sCD = parseTubeController(subTag);
				stateset.addFrameController(sCD);
			}
			/*
			 * line controller
			 */
			else if (subTag.nameIs("linecontroller")) {
				stateset.addFrameController(new LineControllerData.Builder(subTag).build());
			}

			/*
			 * rack controller
			 */
			else if (subTag.nameIs("rackcontroller")) {
				FrameControllerData fcd = parseRackController(subTag);
				stateset.addFrameController(fcd);
			}
		}
	}

	/**
	 * @param tag
	 * @return FrameControllerData
	 */
	private final static FrameControllerData parseSubsystemController(Tag tag) {
		return SubSystemControllerData.SubSystemControllerDataBuilder.build(tag);
	}

	/**
	 * @param tag
	 * @return FrameControllerData
	 */
	private final static FrameControllerData parseRackController(Tag tag) {
		// Old-format racks keep their settings in extradata with a 'roles' list; every other rack
		// tag goes through RackControllerDataBuilder.
		if (!isOldRackFormatModel(tag)) {
			return RackControllerDataBuilder.build(tag);
		}
		// In the old format the id defaults to 'rack', and a RackExtraDataGetter over the same
		// data object is installed as its data getter.
		ProtoId id = new ProtoId(tag.getParameter(RACK_ID, "rack"));
		RackControllerData data = new RackControllerData(FrameControllerData.FrameControllerType.RACK, id);
		data.setElementType(StateConstants.ElementType.ET_FRAME);
		data.setSupData(getExtraData(tag));
		data.setDataGetters(new RackExtraDataGetter(data));
		return data;

	}

	private static boolean isOldRackFormatModel(Tag tag) {
		// This parses the extradata subtag once more, only to test for the 'roles' list.
		Dataset extraData = getExtraData(tag);
		return extraData != null && extraData.existList(LIST_ROLES);
	}

	/**
	 * parse tube controller,
	 *
	 * @param tag
	 * @return TubeControllerData
	 */
	private final static TubeControllerData parseTubeController(Tag tag) {

		/*
		 * get the handles
		 */
		String id = tag.getParameter(PARAM_ID);
		String refList = tag.getParameter("reflist");

		// The reflist attribute supplies the controller's items.
		Iterable<String> items = ParserUtil.parseStrings(refList);

		TubeControllerData sD = new TubeControllerData(id, items);
		sD.setElementType(StateConstants.ElementType.ET_FRAME);

		/*
		 * get the handle path
		 */
		String refvar = tag.getParameter("refvar");
		sD.refvar = refvar;

        /*
         * get the dof types
         */
        String doftypesstr = tag.getParameter("doftypes"); //  "dof1, dof2" etc
        if (doftypesstr != null) {
            items = ParserUtil.parseStrings(doftypesstr);
            // The parsed types are stored as a String array in the order they appear.
            sD.setDofTypes(Iterables.toArray(items, String.class));
        }

        /*
         * get the update on move
         */
        String update = tag.getParameter("updateonmove");
        if (update != null) {
            sD.updateonmove = ParserUtil.parseBoolean(update);
        }

        /*
         * data
         */
        sD.setSupData(getExtraData(tag));

        /*
         * get the dof
         */
        Tag stag = tag.getSubtag("dof");
        if (stag != null) {
            // Finding any dof subtag calls parseTubeElement on the controller tag itself, so the
            // element reuses the controller's id and reads the controller's dof children.
            TubeElementData element = parseTubeElement(tag);
            sD.setOwnElement(element);
        }
        return sD;
    }

	/**
	 * parse tube element
	 *
	 * @param tag
	 * @return TubeElementData
	 */
	private final static TubeElementData parseTubeElement(Tag tag) {
		String id = tag.getParameter(PARAM_ID);
		// The referenced variable defaults to the element id.
		String varid = tag.getParameter("refvar", id);

		TubeElementData sCD = new TubeElementData(id, varid);
		sCD.setElementType(StateConstants.ElementType.ET_FRAMECONSTRAINT);

		for (Tag subTag : tag) {
			if (subTag.nameIs("dof")) {
				sCD.addDof(parseDOF(subTag));
			}
		}

		// Dofs are sorted once all have been added; parseDOF gives each an order, default 1.
		sCD.sortDofs();

		return sCD;
	}

	/**
	 * parse dof tag
	 *
	 * @param tag
	 * @return DOFData
	 */
	private final static TubeElementData.DOFData parseDOF(Tag tag) {

		String doftype = tag.getParameter("doftype", null);
		String refvar = tag.getParameter("refvar", null);

		// Scale defaults to 1 and order to 1; offset is only set when the attribute is present.
		String scalestr = tag.getParameter(PARAM_SCALE, "1");
		float scale = ParserUtil.parseFloat(scalestr);

		TubeElementData.DOFData data = new TubeElementData.DOFData(refvar, doftype, scale);

		String offstr = tag.getParameter("offset");

		if (offstr != null) {
			float offset = ParserUtil.parseFloat(offstr);
			data.setOffset(offset);
		}

		int order = ParserUtil.parseInt(tag.getParameter("order", "1"));
		data.setOrder(order);

		return data;
	}

	final static DomainData parseDomain(Tag tag) {

		// Pairs a discrete element's value, optional display name and priority so the elements can
		// be sorted before being added to the domain.
		class ListElement {
			int priority = 0;
			String value;
			String name;

			public ListElement(String _value, String _name, int _priority) {
				value = _value;
				name = _name;
				priority = _priority;
			}
		}

		DomainData dom = new DomainData();
		parseProto(dom, tag, TAG_DOMAIN);

		/*
		 * content type
		 */
		String defvaluetype = null;

		if (tag.nameIs(TAG_CONTDOMAIN)) {
			defvaluetype = "float";
		}

		// The content type defaults to float only for contdomain; a plain domain without 'content'
		// passes null.
		String content = tag.getParameter("content", defvaluetype);
		dom.setContentType(content);

		/*
		 * continuous domain
		 */
		if (tag.nameIs(TAG_CONTDOMAIN)) {
			// Continuous domains read min and max and return early, so canbenone, dynamic and
			// compliant are never read for them. A content type that is neither numeric nor string
			// only causes a warning.
			dom.setDomainType(2);

			/*
			 * content type specific stuff
			 */
			if (!dom.getContentType().isNumber() && dom.getContentType() != Table.ContentType.CT_STRING) {
				logger.warn("continuous domain with content type = {}", dom.getContentType());
			}
			String min = tag.getParameter("min");
			String max = tag.getParameter("max");

			if (min != null) {
				dom.setMin(ParserUtil.parseDouble(min));
			}

			if (max != null) {
				dom.setMax(ParserUtil.parseDouble(max));
			}
			return dom;
		}

		String cannone = tag.getParameter(PARAM_CANBENONE);

		if (cannone != null) {
			boolean none = ParserUtil.parseBoolean(cannone);
			dom.setCanBeNone(none);
		}

		// With any subtags, elements come from 'de' and 'le' children and the 'list' attribute is
		// ignored. A domain whose only subtags are metadata therefore ends up with no elements.
		int nTags = tag.getNumberTags();
		if (nTags > 0) {
			List<ListElement> elements = new ArrayList<>();

			for (Tag subTag : tag) {
				if (subTag.nameIs("de") || subTag.nameIs("le")) {
					// domain element, handled below
				} else if (subTag.nameIs("metadata")) // parse metadata
				{
					logger.trace(DebugController.TEST, "found metadata subtag : {}", subTag);
					continue;
				} else {
					logger.error("unknown subtag : {}", subTag);
					continue;
				}

				String value;
				String name = null;
				int priority = 0;

				// Content wins. Otherwise the value is taken from 'value', then 'id', then
				// 'not_set', and only this attribute form can carry a name and a priority.
				if (subTag.hasContent()) {

					value = subTag.getContent();
				} else {
					value = subTag.getParameter(PARAM_ID, "not_set");
					value = subTag.getParameter("value", value);

					name = subTag.getParameter("name");

					String priorityStr = subTag.getParameter("priority", "0");

					try {
						priority = Integer.parseInt(priorityStr);

					} catch (Exception e) {
						// A non-integer priority is logged, and the element keeps priority 0.
						logger.error("malformed priority: '" + priorityStr + "'. Priority must be an integer.", e);
					}
				}

				elements.add(new ListElement(value, name, priority));

			}// for

			Comparator<ListElement> cmp = new Comparator<ListElement>() {

				@Override
				public int compare(ListElement e1, ListElement e2) {
					// The arguments are swapped so the sort is by descending priority.
					// Collections.sort is stable, so equal priorities keep document order:
					// priorities 0, 5, 5 give the two 5s first in their order, then the 0.
					int n1 = e2.priority;
					int n2 = e1.priority;
					return n1 < n2 ? -1 : (n1 == n2 ? 0 : 1);
				}
			};

			Collections.sort(elements, cmp);
			Iterator<ListElement> e = elements.iterator();

			while (e.hasNext()) {
				ListElement element = e.next();
				dom.addToList(element.value, element.name);
			}
		} else {
			// Used only when the tag has no subtags at all; the list defaults to '()'.
			String liststr = tag.getParameter("list", "()");

			Iterable<String> items = ParserUtil.parseStrings(liststr);

			for (String item : items) {
				dom.addToList(item);
			}
		}

		String dyndomstr = tag.getParameter("dynamic");
		if (dyndomstr!=null){
			boolean dynamic = ParserUtil.parseBoolean(dyndomstr);
			dom.setDynamic(dynamic);
		}


		String compliantstr = tag.getParameter("compliant");

		// Compliance is read after 'dynamic', so compliant="true" makes the domain dynamic even
		// when dynamic="false" is given.
		if (compliantstr != null) {
			boolean compliant = ParserUtil.parseBoolean(compliantstr);
			dom.setCompliant(compliant);

			/*
			 * a compliant domain is also dynamic
			 */
			if (compliant) {
				dom.setDynamic(true);
			}
		}
		return dom;
	}

}
