/*
 * Turns one constraint tag into an IConstraint, choosing the kind by the tag's lower-cased name
 * and handing off to a small builder for each kind. The four mirror kinds look up a variable by id
 * in the rack component's state vector. The anchor and drag mode kinds upper-case a parameter and
 * check it against the matching enum through EnumUtility before converting it. An unknown tag
 * name, a missing mirrored variable or an invalid enum value is logged and yields an
 * EmptyConstraint, so the entry point never returns null. RackBehaviorsParser calls it on the
 * second child of each constraint behavior.
 */
package com.milaren.core.frame.rack.behaviors;

import com.milaren.core.ComponentBase;
import com.milaren.core.ComponentState;
import com.milaren.core.frame.rack.behaviors.constraints.ConstantConstraint;
import com.milaren.core.frame.rack.behaviors.constraints.DragModeConstraint;
import com.milaren.core.frame.rack.behaviors.constraints.EmptyConstraint;
import com.milaren.core.frame.rack.behaviors.constraints.HeightMirrorConstraint;
import com.milaren.core.frame.rack.behaviors.constraints.IConstraint;
import com.milaren.core.frame.rack.behaviors.constraints.PositionXMirrorConstraint;
import com.milaren.core.frame.rack.behaviors.constraints.PositionYMirrorConstraint;
import com.milaren.core.frame.rack.behaviors.constraints.PreventDeletionConstraint;
import com.milaren.core.frame.rack.behaviors.constraints.RackAnchorConstraint;
import com.milaren.core.frame.rack.behaviors.constraints.WidthMirrorConstraint;
import com.milaren.core.state.StateVar;
import com.milaren.reader.Tag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parser for constraints
 * 
 * @see RackBehaviorsParser
 *
 */
class ConstraintParser {

	private static final Logger logger = LoggerFactory.getLogger(ConstraintParser.class);

	private ConstraintParser() {

	}

	/**
	 * Tag names are compared after lower-casing, so each of these constants must be all lower case
	 * or its case can never match.
	 */
	private static final String CONSTANT_CONSTRAINT = "constantconstraint";
	private static final String CONSTANT_CONSTRAINT_VARID = "varid";
	private static final String CONSTANT_CONSTRAINT_VALUE = "value";

	private static final String POSITION_X_MIRROR_CONSTRAINT = "positionxmirrorconstraint";
	private static final String POSITION_Y_MIRROR_CONSTRAINT = "positionymirrorconstraint";
	private static final String WIDTH_MIRROR_CONSTRAINT = "widthmirrorconstraint";
	private static final String HEIGHT_MIRROR_CONSTRAINT = "heightmirrorconstraint";
	/**
	 * One attribute shared by all four mirror constraints; it names a variable that must exist on
	 * the rack component.
	 */
	private static final String MIRROR_CONSTRAINT_VARID = "mirroredvarid";
	private static final String PREVENT_DELETION_CONSTRAINT = "preventdeletionconstraint";
	private static final String DRAG_MODE_CONSTRAINT = "dragmodeconstraint";
	private static final String DRAG_MODE_CONSTRAINT_MODE = "mode";

	private static final String RACK_ANCHOR_CONSTRAINT = "rackanchorconstraint";
	private static final String RACK_ANCHOR_CONSTRAINT_ANCHOR = "anchor";

	/**
	 * Parse a constraint.
	 * 
	 * @param tag
	 * @param rack
	 * @return don't return null
	 */
	static IConstraint parseConstraint(String fileName, Tag tag, ComponentState rack) {
		logger.info("File: {}. Parsing constraint.", fileName);

		// Lower-casing makes tag names case-insensitive, e.g. "WidthMirrorConstraint" reaches the
		// width mirror case.
		switch (tag.getName().toLowerCase()) {
		case CONSTANT_CONSTRAINT: {
			return parseConstantConstraint(tag);
		}
		case POSITION_X_MIRROR_CONSTRAINT: {
			return parsePositionXmirrorConstraint(tag, rack);
		}
		case POSITION_Y_MIRROR_CONSTRAINT: {
			return parsePositionYmirrorConstraint(tag, rack);
		}
		case WIDTH_MIRROR_CONSTRAINT: {
			return parseWidthMirrorConstraint(tag, rack);
		}
		case HEIGHT_MIRROR_CONSTRAINT: {
			return parseHeightMirrorConstraint(tag, rack);
		}
		case RACK_ANCHOR_CONSTRAINT: {
			return parseRackAnchorConstraint(tag);
		}
		case PREVENT_DELETION_CONSTRAINT: {
			// Takes no parameters, so any attributes on this tag are ignored.
			return new PreventDeletionConstraint();
		}
		case DRAG_MODE_CONSTRAINT: {
			return parseDragModeConstraint(tag);
		}
		default:
			// The fallback is an EmptyConstraint rather than null, so the caller can wrap the
			// result in a ConstraintRackBehavior without a check.
			String tagXML = tag.toXML();
			logger.error("file name: {}. Unknow constraint: {}", fileName, tagXML);
			return new EmptyConstraint();
		}
	}

	private static IConstraint parseConstantConstraint(Tag tag) {

		// TODO: Check if the variable exists ?
		String varId = tag.getParameter(CONSTANT_CONSTRAINT_VARID, true);
		String value = tag.getParameter(CONSTANT_CONSTRAINT_VALUE, true);

		// Both values go in as raw strings; unlike the mirror kinds, this builder never consults
		// the rack's state vector.
		return new ConstantConstraint(varId, value);
	}

	private static IConstraint parsePositionXmirrorConstraint(Tag tag, ComponentState rack) {
		StateVar source = getSourceVar(tag, rack);
		// A null source means the variable is missing and getSourceVar has already logged it; the
		// four mirror builders share this pattern.
		if (source == null)
			return new EmptyConstraint();

		return new PositionXMirrorConstraint(source);
	}

	private static IConstraint parsePositionYmirrorConstraint(Tag tag, ComponentState rack) {
		StateVar source = getSourceVar(tag, rack);
		if (source == null)
			return new EmptyConstraint();

		return new PositionYMirrorConstraint(source);
	}

	private static IConstraint parseWidthMirrorConstraint(Tag tag, ComponentState rack) {
		StateVar source = getSourceVar(tag, rack);
		if (source == null)
			return new EmptyConstraint();

		return new WidthMirrorConstraint(source);
	}

	private static IConstraint parseHeightMirrorConstraint(Tag tag, ComponentState rack) {
		StateVar source = getSourceVar(tag, rack);
		if (source == null)
			return new EmptyConstraint();

		return new HeightMirrorConstraint(source);
	}

	private static IConstraint parseRackAnchorConstraint(Tag tag) {
		String anchor = tag.getParameter(RACK_ANCHOR_CONSTRAINT_ANCHOR, true);

		// Upper-casing lets a lower-case attribute match the enum constants, which checkEnumValue
		// and valueOf compare exactly.
		anchor = anchor.toUpperCase();
		if (!EnumUtility.checkEnumValue(Anchor.class, anchor))
			return new EmptyConstraint();

		// valueOf cannot throw here because checkEnumValue has just accepted the same string.
		return new RackAnchorConstraint(Anchor.valueOf(anchor));
	}

	private static IConstraint parseDragModeConstraint(Tag tag) {
		String mode = tag.getParameter(DRAG_MODE_CONSTRAINT_MODE, true);

		mode = mode.toUpperCase();
		// Same check-then-convert order as the anchor builder; an invalid mode gives an
		// EmptyConstraint instead of an exception.
		if (!EnumUtility.checkEnumValue(ComponentBase.DragMode.class, mode))
			return new EmptyConstraint();

		return new DragModeConstraint(ComponentBase.DragMode.valueOf(mode));
	}

	private static boolean isVariablePresentInRack(Tag tag, ComponentState rack, String varId) {
		if (rack.getStateVector().existVar(varId))
			return true;

		// The error log names the missing id and then prints the whole tag's XML, so the entry can
		// be found in the definition file.
		logger.error("{} doesn't exist on rack component", varId);
		String tagXML = tag.toXML();
		logger.error("Tag: {}", tagXML);

		return false;
	}

	/**
	 * Returns the rack variable named by the mirroredvarid attribute, or null when the existence
	 * check fails.
	 */
	private static StateVar getSourceVar(Tag tag, ComponentState rack) {
		String varId = tag.getParameter(MIRROR_CONSTRAINT_VARID, true);

		if (!isVariablePresentInRack(tag, rack, varId))
			return null;

		return rack.getStateVector().getVar(varId);
	}

}
