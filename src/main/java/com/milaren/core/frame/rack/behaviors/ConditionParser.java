/*
 * Turns a parsed tag tree into condition objects: the tag name, compared in lower case, picks the
 * condition type, and attributes or child tags supply its arguments. Compound and neighbor tags
 * recurse through parseCondition for their children, so conditions can nest to any depth. Unknown
 * tag names, and enum-valued parameters that name no constant, yield an EmptyCondition instead of
 * failing, while non-numeric numbers still make Integer.parseInt throw.
 */
package com.milaren.core.frame.rack.behaviors;

import com.milaren.core.frame.rack.Position;
import com.milaren.core.frame.rack.behaviors.conditions.AbstractRangeCondition;
import com.milaren.core.frame.rack.behaviors.conditions.AlwaysTrueCondition;
import com.milaren.core.frame.rack.behaviors.conditions.CompoundCondition;
import com.milaren.core.frame.rack.behaviors.conditions.EmptyCondition;
import com.milaren.core.frame.rack.behaviors.conditions.EmptyNeighborRangeCondition;
import com.milaren.core.frame.rack.behaviors.conditions.ICondition;
import com.milaren.core.frame.rack.behaviors.conditions.NeighborCondition;
import com.milaren.core.frame.rack.behaviors.conditions.RackAnchorCondition;
import com.milaren.core.frame.rack.behaviors.conditions.RangeCondition;
import com.milaren.core.frame.rack.behaviors.conditions.ToaCondition;
import com.milaren.core.frame.rack.behaviors.conditions.VariableCondition;
import com.milaren.reader.Tag;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static-only helper; the private constructor prevents instances.
 */
class ConditionParser {

	private static final Logger logger = LoggerFactory.getLogger(ConditionParser.class);

	private static final String TOA_CONDITION = "toacondition";

	private static final String COMPOUND_CONDITION = "compoundcondition";
	private static final String NEIGHBOR_CONDITION = "neighborcondition";
	private static final String VARIABLE_CONDITION = "variablecondition";
	private static final String VARIABLE_CONDITION_VARID = "varid";
	private static final String VARIABLE_CONDITION_OPERATOR = "operator";
	private static final String VARIABLE_CONDITION_VALUE = "value";
	private static final String RANGE_CONDITION = "rangecondition";
	private static final String RANGE_CONDITION_CONTAINMENT = "containment";
	private static final String RANGE_CONDITION_X1 = "x1";
	private static final String RANGE_CONDITION_Y1 = "y1";
	private static final String RANGE_CONDITION_X2 = "x2";
	private static final String RANGE_CONDITION_Y2 = "y2";
	private static final String ANCHOR_CONDITION = "anchorcondition";
	private static final String ANCHOR_CONDITION_ANCHOR = "anchor";
	private static final String EMPTY_NEIGHBOR_RANGE_CONDITION = "emptyneighborrangecondition";
	private static final String EMPTY_NEIGHBOR_RANGE_CONDITION_BORDER = "border";
	private static final String ALWAYS_TRUE_CONDITION = "alwaystruecondition";

	private ConditionParser() {
	}

	/**
	 * Entry point, also called recursively for nested tags; fileName is used only in log messages.
	 * A tag named RangeCondition matches rangecondition because the name is lowercased first.
	 */
	static ICondition parseCondition(String fileName, Tag tag) {
		logger.info("File: {}. Parsing condition.", fileName);
		switch (tag.getName().toLowerCase()) {
		case TOA_CONDITION:
			return parseTOACondition(tag);

		case COMPOUND_CONDITION:
			return parseCompoundCondition(fileName, tag);

		case NEIGHBOR_CONDITION:
			return parseNeighborCondition(fileName, tag);

		case VARIABLE_CONDITION:
			return parseVariableCondition(tag);

		case RANGE_CONDITION:
			return parseRangeCondition(tag);

		case ANCHOR_CONDITION:
			return parseAnchorCondition(tag);

		case EMPTY_NEIGHBOR_RANGE_CONDITION:
			return parseEmptyNeighborRangeCondition(tag);

		case ALWAYS_TRUE_CONDITION:
			return new AlwaysTrueCondition();

		// The unknown tag is logged as XML and replaced by an EmptyCondition, so one bad tag
		// inside a compound does not drop its siblings.
		default:
			String tagXML = tag.toXML();
			logger.error("file name: {}. Unknow condition: {}", fileName, tagXML);
			return new EmptyCondition();
		}
	}

	/**
	 * Each child tag contributes its text content in document order; a tag with no children gives
	 * an empty array.
	 */
	private static ICondition parseTOACondition(Tag tag) {
		ArrayList<String> toas = new ArrayList<>();

		for (Tag subTag : tag) {
			toas.add(subTag.getContent());
		}

		String[] toaArray = new String[toas.size()];

		return new ToaCondition(toas.toArray(toaArray));
	}

	/**
	 * Each child is parsed as a full condition, so a compound may contain further compounds or
	 * neighbor conditions.
	 */
	private static ICondition parseCompoundCondition(String fileName, Tag tag) {
		ArrayList<ICondition> conditions = new ArrayList<>();

		for (Tag subConditionTag : tag) {
			ICondition subCondition = parseCondition(fileName, subConditionTag);
			conditions.add(subCondition);
		}

		ICondition[] conditionsArray = new ICondition[conditions.size()];

		return new CompoundCondition(conditions.toArray(conditionsArray));
	}

	/**
	 * Only the first child is read; any further children are ignored.
	 */
	private static ICondition parseNeighborCondition(String fileName, Tag tag) {
		Tag subTag = tag.getFirstChild();
		ICondition neighborCondition = parseCondition(fileName, subTag);

		return new NeighborCondition(neighborCondition);
	}

	private static ICondition parseVariableCondition(Tag tag) {
		String varId = tag.getParameter(VARIABLE_CONDITION_VARID, true);
		String value = tag.getParameter(VARIABLE_CONDITION_VALUE, true);
		// The operator is uppercased before the enum check, so lower-case operator names in the
		// file match the constants; the value must parse as an int.
		String operator = tag.getParameter(VARIABLE_CONDITION_OPERATOR, true).toUpperCase();

		if (!EnumUtility.checkEnumValue(VariableCondition.Operator.class, operator)) {
			return new EmptyCondition();
		}

		VariableCondition.Operator op = VariableCondition.Operator.valueOf(operator);
		return new VariableCondition(varId, op, Integer.parseInt(value));
	}

	private static ICondition parseRangeCondition(Tag tag) {
		String containment = tag.getParameter(RANGE_CONDITION_CONTAINMENT, true).toUpperCase();
		String x1 = tag.getParameter(RANGE_CONDITION_X1, true);
		String y1 = tag.getParameter(RANGE_CONDITION_Y1, true);
		// Unlike the first corner, x2 and y2 are optional; their absence or emptiness means a
		// one-cell range below.
		String x2 = tag.getParameter(RANGE_CONDITION_X2, false);
		String y2 = tag.getParameter(RANGE_CONDITION_Y2, false);

		if (!EnumUtility.checkEnumValue(AbstractRangeCondition.RangeContainment.class, containment)) {
			return new EmptyCondition();
		}

		AbstractRangeCondition.RangeContainment cont = AbstractRangeCondition.RangeContainment.valueOf(containment);
		Position pos1 = Position.of(Integer.parseInt(x1), Integer.parseInt(y1));

		// If either second coordinate is missing or empty, both are ignored; for example x1=2,
		// y1=3, x2=5 with no y2 gives a one-cell range at (2, 3).
		if ((x2 == null || y2 == null) || (x2.isEmpty() || y2.isEmpty())) {
			// range is 1 cell
			return new RangeCondition(cont, pos1);
		}

		Position pos2 = Position.of(Integer.parseInt(x2), Integer.parseInt(y2));

		return new RangeCondition(cont, pos1, pos2);
	}

	private static ICondition parseAnchorCondition(Tag tag) {
		// The name is uppercased and checked first, so a name that is not an Anchor constant
		// yields an EmptyCondition rather than an IllegalArgumentException from valueOf.
		String anchor = tag.getParameter(ANCHOR_CONDITION_ANCHOR, true).toUpperCase();

		if (!EnumUtility.checkEnumValue(Anchor.class, anchor)) {
			return new EmptyCondition();
		}

		return new RackAnchorCondition(Anchor.valueOf(anchor));
	}

	private static ICondition parseEmptyNeighborRangeCondition(Tag tag) {
		// The border name must match a Border constant after uppercasing; for example left becomes
		// LEFT.
		String border = tag.getParameter(EMPTY_NEIGHBOR_RANGE_CONDITION_BORDER, true).toUpperCase();

		if (!EnumUtility.checkEnumValue(Border.class, border)) {
			return new EmptyCondition();
		}

		return new EmptyNeighborRangeCondition(Border.valueOf(border));
	}
}
