/*
 * Installs test rack behaviors on rack components, with the rule chosen by a state variable
 * instead of by code. doComplete() gathers every ComponentState that has a rack frame controller
 * and completes each one. For each rack it calls removeBehaviors(this) on the rack's
 * BehaviorManager, then setupBehaviors reads testFrameworkBehavior, whose value ID names a private
 * setup method. That method is found and called by reflection. It pairs a condition or restriction
 * condition with a constraint, action or restriction, and registers the resulting behavior with
 * this completer as its owner.
 */
package com.milaren.core.complete;

import com.milaren.core.ComponentState;
import com.milaren.core.GenericComponent;
import com.milaren.core.api.BaseComponent;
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
import com.milaren.core.frame.rack.behaviors.actions.DuplicateAction;
import com.milaren.core.frame.rack.behaviors.actions.IAction;
import com.milaren.core.frame.rack.behaviors.actions.InsertAction;
import com.milaren.core.frame.rack.behaviors.actions.SetVariableAction;
import com.milaren.core.frame.rack.behaviors.conditions.AbstractRangeCondition;
import com.milaren.core.frame.rack.behaviors.conditions.AlwaysTrueCondition;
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
import com.milaren.core.frame.rack.behaviors.constraints.IConstraint;
import com.milaren.core.frame.rack.behaviors.constraints.PositionYMirrorConstraint;
import com.milaren.core.frame.rack.behaviors.constraints.RackAnchorConstraint;
import com.milaren.core.frame.rack.behaviors.restrictions.IRestriction;
import com.milaren.core.frame.rack.behaviors.restrictions.ToaRestriction;
import com.milaren.core.state.StateVar;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RackBehaviorCompleter extends CompleterSkeleton implements com.milaren.core.frame.FrameComplete
{
    private static final Logger logger = LoggerFactory.getLogger(RackBehaviorCompleter.class);

    /*The variable that the different rack behavior rules modify*/
    private static final String ELEMENT_HEIGHT = "elementHeight";

    /**
     * Variable set to "1" by variableCondition for elements whose elementHeight equals 2.
     */
    private static final String ELEMENT_WIDTH = "elementWidth";

    /*TOAs of the rack elements*/
    private static final String ELEMENT_1X1 = "element1x1";

    private static final String ELEMENT_2X2 = "element2x2";

    /*The state vector variable that selects which rack behavior to use */
    private static final String TEST_FRAMEWORK_BEHAVIOR_SELECTOR = "testFrameworkBehavior";

    /**
     * Name of the variable read from the rack found through RACK_TOA; its StateVar becomes the
     * source of the Y-mirror constraint.
     */
    private static final String RACK_SOURCE_MIRROR_POSITION = "element_position";

    /**
     * TOA passed with the number 1 to getComponentFromToa, to find the rack whose variable
     * positionYMirrorConstraint reads.
     */
    private static final String RACK_TOA = "rack";

    /**
     * Completes each rack returned by getRacks. The per-rack results are ignored, so this returns
     * true even when a rack fails, and also when there are no racks at all.
     */
    @Override
    public boolean doComplete()
    {
        for(ComponentState rack : getRacks())
        {
            doComplete(rack);
        }
        return true;
    }

    /* Set up all the behaviors that can be triggered from user input,
     * i.e. setting the state variable TEST_FRAMEWORK_BEHAVIOR_SELECTOR to a value different than "ignore".
     */
    @Override
    public boolean doComplete(BaseComponent frame)
    {
        // The cast requires the frame to be a ComponentState; any other BaseComponent throws
        // ClassCastException before the rack check is reached.
        ComponentState comp = (ComponentState)frame;

        FrameController frameController = comp.getFrameController(FrameControllerData.FrameControllerType.RACK);

        // A component with no rack controller gets no behaviors and reports false.
        if(frameController == null)
        {
            logger.error("Called on '{}' which does not have a rack", frame);
            return false;
        }

        RackController rackController = (RackController) frameController;
        BehaviorManager behaviorManager = rackController.getBehaviorManager();

        // Behaviors registered under this completer are cleared before the new ones are set up. A
        // rerun with a different selector value therefore swaps the rule rather than adding a
        // second one, and a rerun with "ignore" adds nothing after the removal.
        behaviorManager.removeBehaviors(this);
        setupBehaviors(behaviorManager, (ComponentState) frame);
        return true;
    }

    /* Read TEST_FRAMEWORK_BEHAVIOR_SELECTOR to know which behavior to test.
     * Its value is the name of the method below that sets up the behavior.
     */
    private void setupBehaviors(BehaviorManager behaviorManager, ComponentState frame)
    {
        // The selector is read from the frame being completed, so each rack can pick a different
        // behavior.
        StateVar testBehavior = frame.getStateVector().getVar(TEST_FRAMEWORK_BEHAVIOR_SELECTOR);
        String methodName = testBehavior.getValue().getID();
        // A null, empty or "ignore" value adds no behavior; the check ignores case, so "IGNORE" is
        // skipped too.
        if (methodName == null || methodName.isEmpty() || "ignore".equalsIgnoreCase(methodName))
        {
            return;
        }

        invokeMethod(methodName, behaviorManager);
    }


    /**
     * Looks up and runs the setup method named by the selector value, passing it the rack's
     * BehaviorManager.
     */
    private void invokeMethod(String methodName, BehaviorManager behaviorManager)
    {
        try
        {
            // Only a method taking exactly one BehaviorManager matches, and getDeclaredMethod
            // searches the runtime class alone, not its superclasses. The two-argument helpers
            // toaRestriction and rangeCondition can never be chosen this way: the value
            // "toaRestriction" fails with NoSuchMethodException.
            Method setupBehavior = this.getClass()
                                       .getDeclaredMethod(methodName, BehaviorManager.class );
            // Needed because every setup method is private.
            setupBehavior.setAccessible(true);
            setupBehavior.invoke(this, behaviorManager);
        } catch (Exception e)
        {
            // Every failure is only logged: an unknown name, or an exception thrown inside the
            // setup method and wrapped as InvocationTargetException. The caller still returns
            // true.
            logger.error("error invoking method: " + methodName);
            logger.error("Exception: " + e);
        }
    }



    /**
     * The setup methods are reached only through reflection, so the compiler sees no caller for
     * them; the annotation silences that warning.
     */
    @SuppressWarnings("unused")
	private void constantConstraint(BehaviorManager behaviorManager)
    {
        ICondition condition =  new ToaCondition(ELEMENT_1X1);
        // The literal "elementHeight" is the same string as ELEMENT_HEIGHT; element1x1 matches are
        // paired with the constant value "4".
        IConstraint constraint = new ConstantConstraint("elementHeight", "4");

        ConstraintRackBehavior behavior = new ConstraintRackBehavior(condition, constraint);
        behaviorManager.addBehavior(behavior, this);
    }

    @SuppressWarnings("unused")
    private void positionYMirrorConstraint(BehaviorManager behaviorManager)
    {
        ICondition condition = new ToaCondition(ELEMENT_1X1);
        // The rack is looked up in the whole configuration by TOA and the number 1, not taken from
        // the frame being completed, so every rack gets the same source variable.
        GenericComponent rack = getConfiguration().getComponentFromToa(RACK_TOA, 1);
        StateVar source = rack.getStateVector().getVar(RACK_SOURCE_MIRROR_POSITION);
        IConstraint mirrorYConstraint = new PositionYMirrorConstraint(source);

        ConstraintRackBehavior behavior = new ConstraintRackBehavior(condition, mirrorYConstraint);
        behaviorManager.addBehavior(behavior, this);
    }

    @SuppressWarnings("unused")
    private void anchorConstraint(BehaviorManager behaviorManager)
    {
        ICondition conditionBottom =  new ToaCondition(ELEMENT_1X1);

        // The element1x1 match is paired with the rack's BOTTOM anchor.
        IConstraint constraintBottom = new RackAnchorConstraint(Anchor.BOTTOM);

        ConstraintRackBehavior behaviorBottom = new ConstraintRackBehavior(conditionBottom, constraintBottom);

        behaviorManager.addBehavior(behaviorBottom, this);
    }

    @SuppressWarnings("unused")
	private void toaRestrictionDisallow(BehaviorManager behaviorManager)
    {
        toaRestriction(behaviorManager, ToaRestriction.MODE.DISALLOW);
    }

    @SuppressWarnings("unused")
	private void toaRestrictionAllow(BehaviorManager behaviorManager)
    {
        toaRestriction(behaviorManager, ToaRestriction.MODE.ALLOW);
    }

    /**
     * Shared by the ALLOW and DISALLOW entry points. The rectangle from (1,1) to (4,2) is the
     * restriction condition, and the mode is handed to a ToaRestriction naming both element TOAs.
     */
    private void toaRestriction(BehaviorManager behaviorManager, ToaRestriction.MODE mode)
    {
        Position pos1 = Position.of(1, 1);
        Position pos2 = Position.of(4, 2);

        IRestrictionCondition rangeRestrictionCondition = new RangeRestrictionCondition(pos1, pos2);
        IRestriction restriction = new ToaRestriction(mode, ELEMENT_1X1, ELEMENT_2X2);

        RestrictionRackBehavior behavior = new RestrictionRackBehavior(rangeRestrictionCondition, restriction);
        behaviorManager.addBehavior(behavior, this);
    }

    @SuppressWarnings("unused")
	private void duplicateAction(BehaviorManager behaviorManager)
    {
        ICondition condition =  new ToaCondition(ELEMENT_1X1);

        IAction action = new DuplicateAction(Border.RIGHT);
        // Fires on the ELEMENT_INSERTED trigger: an inserted element matching element1x1 runs a
        // DuplicateAction toward Border.RIGHT.
        ActionRackBehavior behavior = new ActionRackBehavior(BehaviorManager.BehaviorTrigger.ELEMENT_INSERTED, condition, action);

        behaviorManager.addBehavior(behavior, this);
    }

    @SuppressWarnings("unused")
	private void insertAction(BehaviorManager behaviorManager)
    {
        ICondition condition =  new ToaCondition(ELEMENT_1X1);

        // On ELEMENT_INSERTED, an element1x1 match runs an InsertAction for element1x1 at
        // Border.ABOVE.
        IAction action = new InsertAction(Border.ABOVE, ELEMENT_1X1);
        ActionRackBehavior behavior = new ActionRackBehavior(BehaviorManager.BehaviorTrigger.ELEMENT_INSERTED, condition, action);

        behaviorManager.addBehavior(behavior, this);
    }

    @SuppressWarnings("unused")
    private void setVariableMaxAction(BehaviorManager behaviorManager)
    {
        ICondition condition =  new ToaCondition(ELEMENT_1X1);

        // Uses the MAX domain boundary of elementHeight instead of a fixed value;
        // setVariableAction below uses the fixed value "2".
        IAction action = new SetVariableAction(ELEMENT_HEIGHT, SetVariableAction.DomainBoundary.MAX);
        ActionRackBehavior behavior = new ActionRackBehavior(BehaviorManager.BehaviorTrigger.ELEMENT_INSERTED, condition, action);

        behaviorManager.addBehavior(behavior, this);
    }

    @SuppressWarnings("unused")
    private void setVariableAction(BehaviorManager behaviorManager)
    {
        ICondition condition =  new ToaCondition(ELEMENT_1X1);

        IAction action = new SetVariableAction(ELEMENT_HEIGHT, "2");
        ActionRackBehavior behavior = new ActionRackBehavior(BehaviorManager.BehaviorTrigger.ELEMENT_INSERTED, condition, action);
        behaviorManager.addBehavior(behavior, this);

    }

	private void insertionPatternRestrictionCondition(BehaviorManager behaviorManager)
    {
        // Restriction condition built from 1, 2 and Axis.Y, paired with a single-TOA
        // ToaRestriction for element1x1 and no mode argument.
        IRestrictionCondition condition = new InsertionPatternRestrictionCondition(1, 2, Axis.Y);
        IRestriction restriction = new ToaRestriction(ELEMENT_1X1);

        RestrictionRackBehavior behavior = new RestrictionRackBehavior(condition, restriction);
        behaviorManager.addBehavior(behavior, this);
    }

	private void unoccupiedRestrictionCondition(BehaviorManager behaviorManager)
    {
        // UnoccupiedRestrictionCondition takes no arguments; it is paired with a single-TOA
        // ToaRestriction for element2x2.
        IRestrictionCondition condition = new UnoccupiedRestrictionCondition();
        IRestriction restriction = new ToaRestriction(ELEMENT_2X2);

        RestrictionRackBehavior behavior = new RestrictionRackBehavior(condition, restriction);
        behaviorManager.addBehavior(behavior, this);
    }

	private void rangeRestrictionCondition(BehaviorManager behaviorManager)
    {
        // Same (1,1)-(4,2) rectangle as toaRestriction, but with a single-TOA ToaRestriction for
        // element2x2 and no mode.
        Position pos1 = Position.of(1, 1);
        Position pos2 = Position.of(4, 2);

        IRestrictionCondition rangeRestrictionCondition = new RangeRestrictionCondition(pos1, pos2);
        IRestriction restriction = new ToaRestriction(ELEMENT_2X2);

        RestrictionRackBehavior behavior = new RestrictionRackBehavior(rangeRestrictionCondition, restriction);
        behaviorManager.addBehavior(behavior, this);
    }


    private void emptyNeighborRangeCondition(BehaviorManager behaviorManager)
    {
        // The condition is an empty neighbor range at Border.ABOVE, paired with the constant
        // elementHeight "1".
        ICondition emptyNeighborRangeCondition = new EmptyNeighborRangeCondition(Border.ABOVE);

        IConstraint anchorLeftConstraint = new ConstantConstraint("elementHeight", "1");
        ConstraintRackBehavior anchorLeftBehavior = new ConstraintRackBehavior(emptyNeighborRangeCondition, anchorLeftConstraint);

        behaviorManager.addBehavior(anchorLeftBehavior, this);
    }

    private void anchorCondition(BehaviorManager behaviorManager)
    {
        // A LEFT rack anchor condition, paired with the constant elementHeight "1".
        ICondition anchorLeft = new RackAnchorCondition(Anchor.LEFT);
        IConstraint anchorLeftConstraint = new ConstantConstraint("elementHeight", "1");
        ConstraintRackBehavior anchorLeftBehavior = new ConstraintRackBehavior(anchorLeft, anchorLeftConstraint);

        behaviorManager.addBehavior(anchorLeftBehavior, this);
    }

    private void variableCondition(BehaviorManager behaviorManager)
    {
        // The condition compares elementHeight with the integer 2, while constraint values are
        // passed as strings such as "1".
        ICondition variableCondition = new VariableCondition(ELEMENT_HEIGHT, VariableCondition.Operator.EQUAL_TO, 2);

        IConstraint constraint = new ConstantConstraint(ELEMENT_WIDTH, "1");
        ConstraintRackBehavior behavior = new ConstraintRackBehavior(variableCondition, constraint);

        behaviorManager.addBehavior(behavior, this);
    }

    private void neighborCondition(BehaviorManager behaviorManager)
    {
        ICondition toaCondition = new ToaCondition(ELEMENT_1X1);
        // The element1x1 TOA match is passed as the inner condition of a NeighborCondition instead
        // of being used directly.
        ICondition neighborCondition = new NeighborCondition(toaCondition);

        IConstraint constraint = new ConstantConstraint(ELEMENT_HEIGHT, "1");
        ConstraintRackBehavior behavior = new ConstraintRackBehavior(neighborCondition, constraint);

        behaviorManager.addBehavior(behavior, this);
    }

    private void compoundCondition(BehaviorManager behaviorManager)
    {
        Position pos1 = Position.of(1, 1);
        Position pos2 = Position.of(4, 2);

        ICondition rangeCondition = new RangeCondition(AbstractRangeCondition.RangeContainment.FULLY_CONTAINED, pos1, pos2);

        ICondition toaCondition = new ToaCondition(ELEMENT_2X2);
        // Joins the element2x2 match and full containment in the (1,1)-(4,2) rectangle in one
        // CompoundCondition; the constraint is elementHeight "1".
        ICondition compoundCondition = new CompoundCondition(toaCondition, rangeCondition);

        IConstraint constraint = new ConstantConstraint(ELEMENT_HEIGHT, "1");
        ConstraintRackBehavior behavior = new ConstraintRackBehavior(compoundCondition, constraint);

        behaviorManager.addBehavior(behavior, this);
    }

    private void alwaysTrueCondition(BehaviorManager behaviorManager)
    {
        ICondition alwaysTrueCondition = new AlwaysTrueCondition();

        IConstraint constraint = new ConstantConstraint(ELEMENT_HEIGHT, "3");
        ConstraintRackBehavior behavior = new ConstraintRackBehavior(alwaysTrueCondition, constraint);

        behaviorManager.addBehavior(behavior, this);
    }

    private void toaCondition(BehaviorManager behaviorManager)
    {
        // One ToaCondition is given both element TOAs, paired with elementHeight "3".
        ICondition toaCondition = new ToaCondition(ELEMENT_1X1, ELEMENT_2X2);

        IConstraint constraint = new ConstantConstraint(ELEMENT_HEIGHT, "3");
        ConstraintRackBehavior behavior = new ConstraintRackBehavior(toaCondition, constraint);

        behaviorManager.addBehavior(behavior, this);
    }

	/**
	 * The three containment entry points share rangeCondition, which cannot be selected by name
	 * because it takes two arguments.
	 */
	private void fullyContainedRangeCondition(BehaviorManager behaviorManager)
    {
        rangeCondition(behaviorManager, AbstractRangeCondition.RangeContainment.FULLY_CONTAINED);
    }

	private void notContainedRangeCondition(BehaviorManager behaviorManager)
    {
        rangeCondition(behaviorManager, AbstractRangeCondition.RangeContainment.NOT_CONTAINED);
    }

	private void partlyContainedRangeCondition(BehaviorManager behaviorManager)
    {
        rangeCondition(behaviorManager, AbstractRangeCondition.RangeContainment.PARTLY_CONTAINED);
    }

    /**
     * Every mode uses the same (1,1)-(4,2) rectangle and the same constraint, elementHeight "1";
     * only the containment test changes.
     */
    private void rangeCondition(BehaviorManager behaviorManager, AbstractRangeCondition.RangeContainment rangeContainment)
    {
        Position pos1 = Position.of(1, 1);
        Position pos2 = Position.of(4, 2);

        ICondition rangeCondition = new RangeCondition(rangeContainment, pos1, pos2);

        IConstraint constraint = new ConstantConstraint(ELEMENT_HEIGHT, "1");
        ConstraintRackBehavior behavior = new ConstraintRackBehavior(rangeCondition, constraint);

        behaviorManager.addBehavior(behavior, this);
    }



    @Override
    public boolean doCompleteSupported()
    {
        return true;
    }


    /**
     * Collects each ComponentState in the configuration that has a rack frame controller and skips
     * all other components. The HashSet drops duplicates but gives no fixed order, so racks are
     * completed in no particular sequence.
     */
    private Set<ComponentState> getRacks()
    {
        Set<ComponentState> comps = new HashSet<>();

        for(BaseComponent bc : getConfiguration().getAllGenericComponents())
        {
            if(bc instanceof ComponentState)
            {
                ComponentState cs = (ComponentState)bc;

                if(cs.getFrameController(FrameControllerData.FrameControllerType.RACK) != null)
                {
                    comps.add(cs);
                }
            }
        }

        return comps;
    }

    @Override
    public String toString()
    {
        return "RackBehaviorCompleter []";
    }

}
