package com.milaren.core.frame.rack.behaviors;

import com.milaren.core.ComponentState;
import com.milaren.core.frame.rack.behaviors.actions.IAction;
import com.milaren.core.frame.rack.behaviors.conditions.ICondition;
import com.milaren.core.frame.rack.behaviors.conditions.IRestrictionCondition;
import com.milaren.core.frame.rack.behaviors.constraints.IConstraint;
import com.milaren.core.frame.rack.behaviors.restrictions.IRestriction;
import com.milaren.core.system.io.FileReader;
import com.milaren.reader.Tag;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Parser for <b>rack behaviors definitions files</b>, which are files defining
 * behaviors of racks.
 * </p>
 * 
 * <p>
 * Each behavior tag has two children: a condition and, depending on the kind
 * of behavior, a constraint, an action or a restriction. Example of behavior
 * definition:
 * </p>
 * 
 * <pre>
 * {@code <constraintbehavior>
 *      <condition/>
 *      <preventdeletionconstraint />
 * </constraintbehavior>
 * }
 * </pre>
 * 
 * <p>
 * The parse method is your main use of this class.
 * </p>
 * 
 * 
 * @see ConditionParser
 * @see RestrictionConditionParser
 * @see ConstraintParser
 * @see ActionParser
 * @see RestrictionParser
 *
 */
public class RackBehaviorsParser {

    private static final Logger logger = LoggerFactory.getLogger(RackBehaviorsParser.class);

    private static final String CONSTRAINT_BEHAVIOR = "constraintbehavior";

    private static final String ACTION_BEHAVIOR = "actionbehavior";
    private static final String ACTION_TRIGGER = "trigger";

    private static final String RESTRICTION_BEHAVIOR = "restrictionbehavior";

    private static final String INCLUDE_BEHAVIOR_DEFINITION_FILE = "include";
    private static final String INCLUDE_FILE_NAME = "src";

    private RackBehaviorsParser() {

    }

    /**
     * Parse the rack behavior definition file specific root tag.
     * 
     * @param fileName
     *            name of the file
     * @param rootTag
     *            root tag
     * @param resourceFinder
     *            in order to find the included files
     * @param rack
     * @return the list of the parsed behavior of the rack.
     */
    public static Collection<RackBehavior> parse(String fileName, Tag rootTag,
                                                 ResourceBehaviorsFinder resourceFinder, ComponentState rack) {
        logger.info("parsing file: {}.", fileName);
        Collection<RackBehavior> behaviors = new ArrayList<>();

        // Only the direct children of the root are visited. Their names are compared in lower
        // case, so behavior element names are case-insensitive.
        for (Tag subTag : rootTag) {
            switch (subTag.getName().toLowerCase()) {
            case CONSTRAINT_BEHAVIOR: {

                /*
                 * ----------------------------------------------------------
                 * ---- Constraint behavior ---
                 * ----------------------------------------------------------
                 * ----
                 * 
                 * For instance :
                 * 
                 * <constraintbehavior> <condition/>
                 * <preventdeletionconstraint/>
                 * </constraintbehavior>
                 */
                RackBehavior constraint = parseConstraintBehavior(fileName, subTag, rack);
                // parseConstraintBehavior returns null when the tag has fewer than two children;
                // addBehavior drops those nulls so the list holds only built behaviors.
                addBehavior(behaviors, constraint);
                break;
            }

            /*
             * ----------------------------------------------------------
             * ---- Action behavior ---
             * ----------------------------------------------------------
             * ----
             */
            case ACTION_BEHAVIOR: {

                /*
                 * For instance:
                 * 
                 * <actionbehavior trigger="..."> <condition/> <action/>
                 * </actionbehavior>
                 */

                RackBehavior action = parseActionBehavior(fileName, subTag);
                addBehavior(behaviors, action);
                break;
            }

            /*
             * ----------------------------------------------------------
             * ---- Restriction behavior ---
             * ----------------------------------------------------------
             * ----
             */

            case RESTRICTION_BEHAVIOR: {

                /*
                 * For instance :
                 *
                 * <restrictionbehavior> <rangerestrictioncondition x1="0"
                 * y1="0" x2="1" y2="2" /> <toarestriction>
                 * <toa>0</toa> <toa>2</toa> </toarestriction>
                 * </restrictionbehavior>
                 */
                RackBehavior restriction = parseRestrictionBehavior(fileName, subTag);
                addBehavior(behaviors, restriction);
                break;
            }

            /*
             * ----------------------------------------------------------
             * ---- Include file ----
             * ----------------------------------------------------------
             * ----
             */
            case INCLUDE_BEHAVIOR_DEFINITION_FILE: {

                /*
                 * For instance:
                 *
                 * <include src="com/example/action.xml" />
                 *
                 * this parser will once again parse the specified file and add the result to
                 * the list of behaviors.
                 */
                Collection<RackBehavior> includeBehaviors = parseInclude(subTag, resourceFinder, rack);
                // Included behaviors are appended at the point of the include tag, so the result
                // keeps document order across files.
                behaviors.addAll(includeBehaviors);
                break;
            }

            // An unrecognised element is logged and skipped; the remaining siblings are still
            // parsed.
            default:
                logger.error("file name: {}. Unknow rack behavior: {}", fileName, subTag.getName());
                break;
            }
        }
        return behaviors;
    }

    private static void addBehavior(Collection<RackBehavior> behaviors, RackBehavior behavior) {
        if (behavior != null) {
            behaviors.add(behavior);
        }
    }

    private static RackBehavior parseConstraintBehavior(String fileName, Tag tag, ComponentState rack) {
        // check guarantees at least two children, so the two next() calls below cannot throw
        // NoSuchElementException. Children after the second are ignored.
        if (!check(fileName, tag)) {
            return null;
        }
        Iterator<Tag> iterator = tag.iterator();

        // Order matters: the first child is always read as the condition and the second as the
        // constraint, whatever their names.
        Tag firstChild = iterator.next();
        ICondition condition = ConditionParser.parseCondition(fileName, firstChild);

        Tag secondChild = iterator.next();
        IConstraint constraint = ConstraintParser.parseConstraint(fileName, secondChild, rack);

        return new ConstraintRackBehavior(condition, constraint);
    }

    private static RackBehavior parseActionBehavior(String fileName, Tag tag) {
        if (!check(fileName, tag)) {
            return null;
        }

        String triggerParam = tag.getParameter(ACTION_TRIGGER, true);

        // The trigger is upper-cased but not validated. An unknown value makes valueOf throw
        // IllegalArgumentException, which propagates out of parse instead of being logged and
        // skipped.
        BehaviorManager.BehaviorTrigger trigger = BehaviorManager.BehaviorTrigger.valueOf(triggerParam.toUpperCase());
        Iterator<Tag> iterator = tag.iterator();

        Tag firstChild = iterator.next();
        ICondition condition = ConditionParser.parseCondition(fileName, firstChild);

        Tag secondChild = iterator.next();
        IAction action = ActionParser.parseAction(fileName, secondChild);

        return new ActionRackBehavior(trigger, condition, action);

    }

    private static RackBehavior parseRestrictionBehavior(String fileName, Tag tag) {
        if (!check(fileName, tag)) {
            return null;
        }

        Iterator<Tag> iterator = tag.iterator();

        Tag firstChild = iterator.next();
        // As with the other behaviors, the first child is the restriction condition and the second
        // is the restriction.
        IRestrictionCondition restrictionCondition = RestrictionConditionParser.parseRestrictionCondition(fileName, firstChild);

        Tag secondChild = iterator.next();
        IRestriction restriction = RestrictionParser.parseRestriction(fileName, secondChild);

        return new RestrictionRackBehavior(restrictionCondition, restriction);

    }

    private static Collection<RackBehavior> parseInclude(Tag tag, ResourceBehaviorsFinder resourceFinder,
                                                         ComponentState rack) {
        // The src path is resolved relative to the finder's behaviors folder, not to the including
        // file.
        String fileName = tag.getParameter(INCLUDE_FILE_NAME, true);

        URL includeDefinition = resourceFinder.findBehaviorsDefinition(fileName);
        // No configured folder or a missing file both give an empty list, so the include is
        // silently dropped apart from the finder's log line.
        if (includeDefinition == null) {
            return Collections.emptyList();
        } else {
            Tag includeRootTag = FileReader.readXMLFromURL(includeDefinition);
            logger.info("File: {}. Parsing include tag.", fileName);
            // The src value is passed on as the file name, so log lines from the nested parse name
            // the included file. The same finder and rack are reused.
            return parse(fileName, includeRootTag, resourceFinder, rack);
        }
    }

    // A behavior tag needs at least two children
    private static boolean check(String fileName, Tag tag) {
        // The XML is built once up front so either format error can log it.
        String tagXML = tag.toXML();

        Iterator<Tag> iterator = tag.iterator();

        // Each error branch rejects a tag with zero or one child; two children are the minimum.
        if (!iterator.hasNext()) {
            logger.error("file name: {}. format error. tag:  {}", fileName, tagXML);
            return false;
        }
        iterator.next();
        if (!iterator.hasNext()) {
            logger.error("file name: {}. format error. tag:  {}", fileName, tagXML);
            return false;
        }
        return true;
    }

}
