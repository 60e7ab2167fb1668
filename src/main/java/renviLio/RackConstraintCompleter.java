/*
 * Installs one numbered set of rack behaviors on rack components, chosen by each frame's integer
 * state variable "constraintSet". doComplete() with no argument gathers every configuration
 * component that is a ComponentState with a rack frame controller and passes each to
 * doComplete(frame). That method removes the behaviors this completer registered with the rack's
 * BehaviorManager and then calls setupBehaviors. setupBehaviors dispatches to one builder per set
 * number from 1 to 14. Each builder pairs conditions with constraints, actions or restrictions and
 * registers the result with this completer as owner, the same key that removeBehaviors(this) uses.
 */
package renviLio;

import com.milaren.core.ComponentState;
import com.milaren.core.api.BaseComponent;
import com.milaren.core.api.StateValue;
import com.milaren.core.complete.CompleterSkeleton;
import com.milaren.core.frame.FrameComplete;
import com.milaren.core.frame.FrameController;
import com.milaren.core.frame.FrameControllerData;
import com.milaren.core.frame.rack.Axis;
import com.milaren.core.frame.rack.Position;
import com.milaren.core.frame.rack.RackController;
import com.milaren.core.frame.rack.behaviors.ActionRackBehavior;
import com.milaren.core.frame.rack.behaviors.Anchor;
import com.milaren.core.frame.rack.behaviors.BehaviorManager;
import com.milaren.core.frame.rack.behaviors.Border;
import com.milaren.core.frame.rack.behaviors.ConstraintRackBehavior;
import com.milaren.core.frame.rack.behaviors.RestrictionRackBehavior;
import com.milaren.core.frame.rack.behaviors.actions.CompleterAction;
import com.milaren.core.frame.rack.behaviors.actions.DuplicateAction;
import com.milaren.core.frame.rack.behaviors.actions.IAction;
import com.milaren.core.frame.rack.behaviors.actions.SetVariableAction;
import com.milaren.core.frame.rack.behaviors.conditions.AbstractRangeCondition;
import com.milaren.core.frame.rack.behaviors.conditions.CompoundCondition;
import com.milaren.core.frame.rack.behaviors.conditions.EmptyNeighborRangeCondition;
import com.milaren.core.frame.rack.behaviors.conditions.ICondition;
import com.milaren.core.frame.rack.behaviors.conditions.IRestrictionCondition;
import com.milaren.core.frame.rack.behaviors.conditions.InsertionPatternRestrictionCondition;
import com.milaren.core.frame.rack.behaviors.conditions.NeighborCondition;
import com.milaren.core.frame.rack.behaviors.conditions.RackAnchorCondition;
import com.milaren.core.frame.rack.behaviors.conditions.RangeCondition;
import com.milaren.core.frame.rack.behaviors.conditions.RangeRestrictionCondition;
import com.milaren.core.frame.rack.behaviors.conditions.ToaCondition;
import com.milaren.core.frame.rack.behaviors.conditions.UnoccupiedRestrictionCondition;
import com.milaren.core.frame.rack.behaviors.conditions.VariableCondition;
import com.milaren.core.frame.rack.behaviors.constraints.ConstantConstraint;
import com.milaren.core.frame.rack.behaviors.constraints.CreateBehaviorConstraint;
import com.milaren.core.frame.rack.behaviors.constraints.IConstraint;
import com.milaren.core.frame.rack.behaviors.constraints.PositionYMirrorConstraint;
import com.milaren.core.frame.rack.behaviors.constraints.PreventDeletionConstraint;
import com.milaren.core.frame.rack.behaviors.constraints.RackAnchorConstraint;
import com.milaren.core.frame.rack.behaviors.restrictions.IRestriction;
import com.milaren.core.frame.rack.behaviors.restrictions.ToaRestriction;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.value.StateValueUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Completer to set the constraint for the test cases.
 * This completer can be adjusted if other constraint is needed.
 */
public class RackConstraintCompleter extends CompleterSkeleton implements FrameComplete {
    /**
     * The logger name is a fixed prefix plus the simple class name, giving
     * "com.milaren.rackcompleter.RackConstraintCompleter".
     */
    private static final Logger logger = LoggerFactory.getLogger("com.milaren.rackcompleter." + RackConstraintCompleter.class.getSimpleName());

    /**
     * Type names passed to ToaCondition and ToaRestriction; set 9 writes the same strings as
     * literals instead of using these constants.
     */
    private static final String ELEMENT_1X1 = "element1x1";
    private static final String ELEMENT_1X2 = "element1x2";
    private static final String ELEMENT_2X1 = "element2x1";
    private static final String ELEMENT_2X2 = "element2x2";

    /**
     * Variable name written by the color ConstantConstraint and SetVariableAction calls.
     */
    private static final String ELM_COLOR = "elmColor";

    @Override
    public boolean doComplete() {
        // The per-rack result is ignored, so this always reports true. getRacks only yields
        // components with a rack controller, so the false branch below is not reached from here.
        for (ComponentState rack : getRacks()) {
            doComplete(rack);
        }
        return true;
    }

    @Override
    public boolean doComplete(BaseComponent frame) {
        // The cast assumes a ComponentState; any other BaseComponent throws ClassCastException
        // here.
        ComponentState comp = (ComponentState) frame;

        FrameController frameController = comp.getFrameController(FrameControllerData.FrameControllerType.RACK);
        // A component without a RACK frame controller is rejected, and its behaviors are left
        // untouched.
        if (frameController == null) {
            logger.error("Called on '{}' which does not have a rack", frame);
            return false;
        }

        RackController rackController = (RackController) frameController;
        BehaviorManager behaviorManager = rackController.getBehaviorManager();

        // Removing first keeps repeated completion from stacking copies of the same behaviors. It
        // also lets a changed constraintSet replace the old set instead of adding to it.
        behaviorManager.removeBehaviors(this);
        setupBehaviors(behaviorManager, (ComponentState) frame);
        return true;
    }

    private void setupBehaviors(BehaviorManager behaviorManager, ComponentState frame) {
        // The value is read on every completion, so changing the variable and completing again
        // swaps which set is installed.
        StateValue constraintSet = frame.getStateVector().getVar("constraintSet").getValue();

        // Numbers outside 1 to 14 fall to the default branch, which only logs. Because the old
        // behaviors were already removed, the rack then has none from this completer. For example,
        // constraintSet 0 logs "No such behavior set exist: 0".
        switch(StateValueUtils.getInt(constraintSet)) {
            case 1 :  testCompoundCondition1(behaviorManager);
                break;
            case 2 :  setupBehaviorTestCase2(behaviorManager);
                break;
            case 3 :  setupBehaviorTestCase3(behaviorManager);
                break;
            case 4 :  setupBehaviorTestCase4(behaviorManager);
                break;
            case 5 :  setupBehaviorTestCase5(behaviorManager);
                break;
            case 6 :  setupBehaviorTestCase6(behaviorManager);
                break;
            case 7 :  setupBehaviorTestCase7(behaviorManager);
                break;
            case 8 :  setupBehaviorTestCase8(behaviorManager, frame);
                break;
            case 9 :  setupBehaviorTestCase9(behaviorManager);
                break;
            case 10 :  setupBehaviorTestCase10(behaviorManager);
                break;
            case 11 :  setupBehaviorTestCase11(behaviorManager);
                break;
            case 12 :  setupBehaviorTestCase12(behaviorManager);
                break;
            case 13 :  setupBehaviorTestCase13(behaviorManager);
                break;
            case 14 :  setupBehaviorTestCase14(behaviorManager);
                break;
            default : logger.warn("No such behavior set exist: " + StateValueUtils.getInt(constraintSet));

        }
    }

    /**
     * If an element of type element1x1 has a position y less than 5, its color is brown.
     */
    private void testCompoundCondition1(BehaviorManager behaviorManager) {
        // Per the operator, an element with posy 4 meets this condition and one with posy 5 does
        // not.
        ICondition positionCondition = new VariableCondition("posy", VariableCondition.Operator.LESS_THAN, 5);
        ICondition toaCondition = new ToaCondition(ELEMENT_1X1);
        // Both checks go into a single CompoundCondition, which is the only condition given to the
        // ConstantConstraint.
        ICondition compoundCondition = new CompoundCondition(positionCondition, toaCondition);

        IConstraint setBrown = new ConstantConstraint(ELM_COLOR, "brown");
        ConstraintRackBehavior colorBrownConstraint = new ConstraintRackBehavior(compoundCondition, setBrown);
        behaviorManager.addBehavior(colorBrownConstraint, this);
    }

    /**
     * Runs the test completer and sets the color of the element to blue (order 2) and yellow (order 1).
     */
    private void setupBehaviorTestCase2(BehaviorManager behaviorManager) {
        // The id selects which completer the CompleterAction runs when the behavior fires.
        String completerId = "testCompleter";
        IAction completerAction = new CompleterAction(completerId);
        // No condition is passed, so this behavior is built from the trigger and action alone.
        ActionRackBehavior completerBehavior = new ActionRackBehavior(BehaviorManager.BehaviorTrigger.GENERAL, completerAction);

        IAction setBlue = new SetVariableAction(ELM_COLOR, "blue");
        // Order is set on the actions themselves, independently of the sequence in which the three
        // behaviors are added below: blue gets 2 and yellow gets 1.
        setBlue.setOrder(2);
        ActionRackBehavior blue = new ActionRackBehavior(BehaviorManager.BehaviorTrigger.GENERAL, setBlue);

        IAction setYellow = new SetVariableAction(ELM_COLOR, "yellow");
        setYellow.setOrder(1);
        ActionRackBehavior yellow = new ActionRackBehavior(BehaviorManager.BehaviorTrigger.GENERAL, setYellow);

        behaviorManager.addBehavior(completerBehavior, this);
        behaviorManager.addBehavior(blue, this);
        behaviorManager.addBehavior(yellow, this);
    }

    /**
     * Restricts the range from (2,3) to (2,5) to elements of type element1x1 and element1x2.
     */
    private void setupBehaviorTestCase3(BehaviorManager behaviorManager) {
        // Both corners share first coordinate 2, so the range is a single line of positions from
        // second coordinate 3 to 5.
        IRestrictionCondition range = new RangeRestrictionCondition(
                Position.of(2, 3),
                Position.of(2, 5));
        // The restriction lists two types for this range; no MODE is given, unlike the explicit
        // DISALLOW in set 13.
        IRestriction toaRestriction = new ToaRestriction(Arrays.asList(ELEMENT_1X1, ELEMENT_1X2));
        RestrictionRackBehavior restrictionRackBehavior = new RestrictionRackBehavior(range, toaRestriction);

        behaviorManager.addBehavior(restrictionRackBehavior, this);
    }

    /**
     * If an element of type element1x2 is placed next to an element1x1 the color of the element1x2 is blue.
     */
    private void setupBehaviorTestCase4(BehaviorManager behaviorManager) {
        ICondition toaCondition = new ToaCondition(ELEMENT_1X2);
        ICondition neighbor = new NeighborCondition(new ToaCondition(ELEMENT_1X1));
        ICondition compoundCondition = new CompoundCondition(toaCondition, neighbor);

        IAction setBlue = new SetVariableAction(ELM_COLOR, "blue");
        ActionRackBehavior actionRackBehavior = new ActionRackBehavior(BehaviorManager.BehaviorTrigger.GENERAL, compoundCondition, setBlue);
        behaviorManager.addBehavior(actionRackBehavior, this);
    }

    /**
     * When an element2x2 is inserted its color is set to yellow.
     */
    private void setupBehaviorTestCase5(BehaviorManager behaviorManager) {
        ICondition toaCondition = new ToaCondition(ELEMENT_2X2);

        IAction setVar = new SetVariableAction(ELM_COLOR, "yellow");
        // ELEMENT_INSERTED is used here instead of GENERAL, tying the color change to insertion
        // events.
        ActionRackBehavior actionColor = new ActionRackBehavior(BehaviorManager.BehaviorTrigger.ELEMENT_INSERTED, toaCondition, setVar);
        behaviorManager.addBehavior(actionColor, this);
    }

    /**
     * If an element is anchored at the bottom of the rack its color changes to yellow.
     */
    private void setupBehaviorTestCase6(BehaviorManager behaviorManager) {
        // The anchor condition alone decides, with no type check, so any element type qualifies.
        ICondition anchorCondition = new RackAnchorCondition(Anchor.BOTTOM);

        IAction setVar = new SetVariableAction(ELM_COLOR, "yellow");
        ActionRackBehavior actionColor = new ActionRackBehavior(BehaviorManager.BehaviorTrigger.GENERAL, anchorCondition, setVar);
        behaviorManager.addBehavior(actionColor, this);
    }


    /**
     * If an element is anchored at the bottom of the rack another element is duplicated on the right of it.
     */
    private void setupBehaviorTestCase7(BehaviorManager behaviorManager) {
        ICondition anchorCondition = new RackAnchorCondition(Anchor.BOTTOM);

        // Despite the names setVar and actionColor, this set installs a DuplicateAction toward the
        // right border; no variable is set.
        IAction setVar = new DuplicateAction(Border.RIGHT);
        ActionRackBehavior actionColor = new ActionRackBehavior(BehaviorManager.BehaviorTrigger.GENERAL, anchorCondition, setVar);
        behaviorManager.addBehavior(actionColor, this);

    }

    /**
     * The position y of an element2x1 is mirrored, controlled by the frame variable mirrorPosY.
     */
    private void setupBehaviorTestCase8(BehaviorManager behaviorManager, ComponentState frame) {
        ICondition toaCondition = new ToaCondition(ELEMENT_2X1);

        // The StateVar object itself is handed to the constraint rather than its current value
        // read out here.
        StateVar myVar = frame.getStateVector().getVar("mirrorPosY");
        IConstraint mirrorPositionConstraint = new PositionYMirrorConstraint(myVar);
        ConstraintRackBehavior mirrorPosition = new ConstraintRackBehavior(toaCondition, mirrorPositionConstraint);
        behaviorManager.addBehavior(mirrorPosition, this);
    }

    /**
     * A mixture of restriction, action and constraint behaviors.
     */
    private void setupBehaviorTestCase9(BehaviorManager behaviorManager) {

        behaviorManager.removeBehaviors(this);
        // The centers are used twice. They bound the range restricted to element1x2 (rb2), and
        // they also bound the FULLY_CONTAINED RangeCondition that gates duplication below.
        Position center1 = Position.of(1, 4);
        Position center2 = Position.of(1, 6);
        IRestrictionCondition range = new RangeRestrictionCondition(
                Position.of(1, 1),
                Position.of(3, 3));

        // The same toar instance is reused for rb3. As a result, range (1,1) to (3,3) and range
        // (1,7) to (3,8) restrict to the same three types.
        IRestriction toar = new ToaRestriction("element1x1", "element2x1", "element2x2");
        RestrictionRackBehavior rb = new RestrictionRackBehavior(range, toar);

        behaviorManager.addBehavior(rb, this);
        IRestrictionCondition range2 = new RangeRestrictionCondition(
                center1,
                center2);

        IRestriction toar2 = new ToaRestriction("element1x2");
        RestrictionRackBehavior rb2 = new RestrictionRackBehavior(range2, toar2);

        behaviorManager.addBehavior(rb2, this);

        IRestrictionCondition range4 = new RangeRestrictionCondition(
                Position.of(1, 7),
                Position.of(3, 8));

        RestrictionRackBehavior rb3 = new RestrictionRackBehavior(range4, toar);

        behaviorManager.addBehavior(rb3, this);

        ICondition available = new EmptyNeighborRangeCondition(Border.RIGHT);

        ICondition range3 = new RangeCondition(AbstractRangeCondition.RangeContainment.FULLY_CONTAINED, center1, center2);
        ICondition compound = new CompoundCondition(range3, available);
        // Although named constraint, this is an IAction and is wrapped in an ActionRackBehavior.
        IAction constraint = new DuplicateAction(Border.RIGHT);

        ActionRackBehavior behavior = new ActionRackBehavior(
                BehaviorManager.BehaviorTrigger.GENERAL,
                compound,
                constraint);

        behaviorManager.addBehavior(behavior, this);

        ICondition condition2 = new ToaCondition("element1x2");
        // CreateBehaviorConstraint takes no arguments; the ToaCondition above limits it to
        // element1x2.
        IConstraint constraint2 = new CreateBehaviorConstraint();
        ConstraintRackBehavior behavior2 = new ConstraintRackBehavior(condition2, constraint2);

        behaviorManager.addBehavior(behavior2, this);

    }

    /**
     * If an element of type element2x1 is placed anywhere in the rack it is anchored at the top of the rack,
     * And an element2x2 is anchored at the bottom of the rack.
     */
    private void setupBehaviorTestCase10(BehaviorManager behaviorManager) {
        behaviorManager.removeBehaviors(this);
        ICondition condition = new ToaCondition(ELEMENT_2X1);
        // Two independent constraint behaviors are built, one per type: element2x1 is paired with
        // TOP and element2x2 with BOTTOM.
        IConstraint constraint = new RackAnchorConstraint(Anchor.TOP);
        ConstraintRackBehavior behavior = new ConstraintRackBehavior(condition, constraint);

        behaviorManager.addBehavior(behavior, this);

        ICondition condition2 = new ToaCondition(ELEMENT_2X2);
        IConstraint constraint2 = new RackAnchorConstraint(Anchor.BOTTOM);
        ConstraintRackBehavior behavior2 = new ConstraintRackBehavior(condition2, constraint2);

        behaviorManager.addBehavior(behavior2, this);
    }


    /**
     * If an element of type element2x1 is placed anywhere in the rack it cannot be removed.
     */
    private void setupBehaviorTestCase11(BehaviorManager behaviorManager) {
        ICondition condition = new ToaCondition(ELEMENT_2X1);
        // Only the type condition gates this constraint, so no position or variable affects it.
        IConstraint constraint = new PreventDeletionConstraint();
        ConstraintRackBehavior behavior = new ConstraintRackBehavior(condition, constraint);

        behaviorManager.addBehavior(behavior, this);
    }


    /**
     * If testVar1 equals 2, an element1x1 is anchored at the bottom of the rack.
     * If testVar1 differs from 1, the color of an element1x1 is set to yellow.
     */
    private void setupBehaviorTestCase12(BehaviorManager behaviorManager) {
        String variable1 = "testVar1";
        // The two variable conditions overlap. With testVar1 = 2, both hold, so an element1x1 is
        // anchored at the bottom and colored yellow. With 3, only the yellow action applies, and
        // with 1 neither does.
        ICondition variableCondition1 = new VariableCondition(variable1, VariableCondition.Operator.EQUAL_TO, 2);
        ICondition toaCondition1 = new ToaCondition(ELEMENT_1X1);
        ICondition compoundCondition1 = new CompoundCondition(variableCondition1, toaCondition1);

        IConstraint anchorConstraint1 = new RackAnchorConstraint(Anchor.BOTTOM);
        ConstraintRackBehavior constraint1 = new ConstraintRackBehavior(compoundCondition1, anchorConstraint1);
        behaviorManager.addBehavior(constraint1, this);

        ICondition variableCondition1a = new VariableCondition(variable1, VariableCondition.Operator.DIFFERENT_FROM, 1);
        // A second ToaCondition instance is built rather than reusing toaCondition1, so each
        // compound condition has its own.
        ICondition toaCondition1a = new ToaCondition(ELEMENT_1X1);
        ICondition compoundCondition1a = new CompoundCondition(variableCondition1a, toaCondition1a);

        IAction setVar = new SetVariableAction(ELM_COLOR, "yellow");
        ActionRackBehavior actionColor = new ActionRackBehavior(BehaviorManager.BehaviorTrigger.GENERAL, compoundCondition1a, setVar);

        behaviorManager.addBehavior(actionColor, this);
    }

    /**
     * Disallows element2x2 based on the negated insertion pattern (start 1, jump 2, along the y axis).
     */
    private void setupBehaviorTestCase13(BehaviorManager behaviorManager) {
        int start = 1;
        int jump = 2;
        Axis axis = Axis.Y;

        IRestrictionCondition condition = new InsertionPatternRestrictionCondition(start, jump, axis);
        // Negation inverts the pattern condition, so the DISALLOW restriction below applies where
        // the start-1, jump-2 pattern on the Y axis does not match.
        condition.setNegateCondition(true);
        // MODE.DISALLOW is passed explicitly here, while the other ToaRestriction constructions
        // pass only type names.
        IRestriction restriction = new ToaRestriction(ToaRestriction.MODE.DISALLOW, Arrays.asList(ELEMENT_2X2));
        RestrictionRackBehavior rb = new RestrictionRackBehavior(condition, restriction);

        behaviorManager.addBehavior(rb, this);

    }

    /**
     * Applies a toa restriction for element2x2 to unoccupied slots.
     */
    private void setupBehaviorTestCase14(BehaviorManager behaviorManager) {
        // The condition takes no arguments; the restriction lists element2x2 as its only type.
        IRestrictionCondition condition = new UnoccupiedRestrictionCondition();
        IRestriction restriction = new ToaRestriction(Arrays.asList(ELEMENT_2X2));
        RestrictionRackBehavior rb = new RestrictionRackBehavior(condition, restriction);

        behaviorManager.addBehavior(rb, this);
    }

    @Override
    public boolean doCompleteSupported() {
        return true;
    }

    private Set<ComponentState> getRacks() {
        // A HashSet holds each qualifying component once, however the configuration lists it.
        Set<ComponentState> comps = new HashSet<>();
        for (BaseComponent bc : getConfiguration().getAllGenericComponents()) {
            if (bc instanceof ComponentState) {
                ComponentState cs = (ComponentState) bc;
                // Only ComponentState instances whose rack controller is non-null are kept; all
                // other components are skipped.
                if (getRackController(cs) != null) {
                    comps.add(cs);
                }
            }
        }
        return comps;
    }

    private RackController getRackController(ComponentState rack) {
        // A missing controller comes back as null, since casting null succeeds; the callers test
        // for null.
        return (RackController) rack.getFrameController(FrameControllerData.FrameControllerType.RACK);
    }


}
