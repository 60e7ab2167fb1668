/*
 * Builds an IRestrictionCondition from one tag, choosing the kind by the tag's lower-cased name. A
 * range condition takes two corner positions, an unoccupied condition takes no parameters, and an
 * insertion pattern takes a start, a jump and an axis. An unknown name is logged and yields an
 * EmptyRestrictionCondition, so the result is never null. Every result, including that fallback,
 * then receives the optional negate attribute. Numbers and the axis are converted directly, so
 * malformed values throw instead of falling back.
 */
package com.milaren.core.frame.rack.behaviors;

import com.milaren.core.frame.rack.Axis;
import com.milaren.core.frame.rack.Position;
import com.milaren.core.frame.rack.behaviors.conditions.EmptyRestrictionCondition;
import com.milaren.core.frame.rack.behaviors.conditions.IRestrictionCondition;
import com.milaren.core.frame.rack.behaviors.conditions.InsertionPatternRestrictionCondition;
import com.milaren.core.frame.rack.behaviors.conditions.RangeRestrictionCondition;
import com.milaren.core.frame.rack.behaviors.conditions.UnoccupiedRestrictionCondition;
import com.milaren.reader.Tag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parser for restriction condition.
 * 
 * @see RackBehaviorsParser
 *
 */
public class RestrictionConditionParser {

    private static final Logger logger = LoggerFactory.getLogger(RestrictionConditionParser.class);

    private RestrictionConditionParser() {

    }

    /**
     * Lower-case, because tag names are lower-cased before they are matched.
     */
    private static final String RANGE_RESTRICTION_CONDITION = "rangerestrictioncondition";
    private static final String RANGE_RESTRICTION_CONDITION_X1 = "x1";
    private static final String RANGE_RESTRICTION_CONDITION_Y1 = "y1";
    private static final String RANGE_RESTRICTION_CONDITION_X2 = "x2";
    private static final String RANGE_RESTRICTION_CONDITION_Y2 = "y2";

    private static final String UNOCCUPIED_RESTRICTION_CONDITION = "unoccupiedrestrictioncondition";

    private static final String INSERTION_PATTERN_RESTRICTION_CONDITION = "insertionpatternrestrictioncondition";
    private static final String INSERTION_PATTERN_RESTRICTION_CONDITION_START = "start";
    private static final String INSERTION_PATTERN_RESTRICTION_CONDITION_JUMP = "jump";
    private static final String INSERTION_PATTERN_RESTRICTION_CONDITION_AXIS = "axis";

    /**
     * Optional attribute that is checked on every condition kind.
     */
    private final static String NEGATE_CONDITION = "negate";

    /**
     * Parse <b>restriction conditions</b>.
     *
     * @param tag
     * @return don't return null
     */
    public static IRestrictionCondition parseRestrictionCondition(String fileName, Tag tag) {
        logger.info("File: {}. Parsing restriction condition.", fileName);

        IRestrictionCondition condition;

        // Matching is case-insensitive, e.g. "RangeRestrictionCondition" selects the range case.
        switch (tag.getName().toLowerCase()) {
        case RANGE_RESTRICTION_CONDITION: {
            condition = parseRangeRestrictionCondition(tag);
            break;
        }
        case UNOCCUPIED_RESTRICTION_CONDITION: {
            condition = new UnoccupiedRestrictionCondition();
            break;
        }
        case INSERTION_PATTERN_RESTRICTION_CONDITION: {
            condition = parseInsertionPatternRestrictionCondition(tag);
            break;
        }
        default:
            String tagXML = tag.toXML();
            logger.error("file name: {}. Unknow restriction condition: {}", fileName, tagXML);
            condition = new EmptyRestrictionCondition();
        }

        // Applied after the switch so that negate also works on the EmptyRestrictionCondition
        // fallback.
        setNegateParameter(condition, tag);

        return condition;
    }

    private static void setNegateParameter(IRestrictionCondition condition, Tag tag) {
        String negateParam = tag.getParameter(NEGATE_CONDITION, false);
        // When the parameter comes back null, the condition's negate setting is left as it was.
        if (negateParam != null) {
            // Boolean.parseBoolean gives true only for "true" in any case, so negate="1" or "yes"
            // explicitly sets false.
            boolean negate = Boolean.parseBoolean(negateParam);
            condition.setNegateCondition(negate);
        }
    }

    private static IRestrictionCondition parseInsertionPatternRestrictionCondition(Tag tag) {
        String startParam = tag.getParameter(INSERTION_PATTERN_RESTRICTION_CONDITION_START, true);
        String jumpParam = tag.getParameter(INSERTION_PATTERN_RESTRICTION_CONDITION_JUMP, true);
        String axisParam = tag.getParameter(INSERTION_PATTERN_RESTRICTION_CONDITION_AXIS, true);

        // Integer.parseInt throws NumberFormatException for text such as "2.5", and nothing here
        // catches it.
        int start = Integer.parseInt(startParam);
        int jump = Integer.parseInt(jumpParam);
        // The axis text is not upper-cased, so it must match an Axis constant exactly or valueOf
        // throws IllegalArgumentException.
        Axis axis = Axis.valueOf(axisParam);

        return new InsertionPatternRestrictionCondition(start, jump, axis);

    }

    private static IRestrictionCondition parseRangeRestrictionCondition(Tag tag) {
        String x1 = tag.getParameter(RANGE_RESTRICTION_CONDITION_X1, true);
        String y1 = tag.getParameter(RANGE_RESTRICTION_CONDITION_Y1, true);
        String x2 = tag.getParameter(RANGE_RESTRICTION_CONDITION_X2, true);
        String y2 = tag.getParameter(RANGE_RESTRICTION_CONDITION_Y2, true);
        // The first corner comes from x1/y1 and the second from x2/y2, e.g. x1="0" y1="0" x2="1"
        // y2="2" gives (0,0) and (1,2).
        Position pos1 = Position.of(Integer.parseInt(x1), Integer.parseInt(y1));
        Position pos2 = Position.of(Integer.parseInt(x2), Integer.parseInt(y2));

        return new RangeRestrictionCondition(pos1, pos2);

    }

}
