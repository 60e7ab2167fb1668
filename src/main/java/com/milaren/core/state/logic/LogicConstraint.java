package com.milaren.core.state.logic;

import com.milaren.core.api.StateValue;
import com.milaren.core.proto.ConstraintData;
import com.milaren.core.state.Constraint;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.ValueStatus;
import com.milaren.util.debug.DebugController;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A constraint whose values are enforced through a logic controller.
 * 
 * @see LogicController
 *
 */
public abstract class LogicConstraint extends Constraint {
	private final static Logger logger = LoggerFactory.getLogger(LogicConstraint.class);
	
	/** This constant is used to store if StateVariables should update dynamically whenever possible */
	public static final boolean ENABLE_CONTINUOUS_LOGIC = true;
	
	@Override
	public final StateConstants.ConstraintType getConstraintType() {
		return StateConstants.ConstraintType.LOGIC;
	}
	
	private final LogicController logicctr;
	
	/**
	 * The controller is handed to the superclass and also kept here so legalValuesChanged can ask
	 * whether it is enabled.
	 */
	protected LogicConstraint(ConstraintData constraintdata, LogicController logicctr) {
		super(logicctr, constraintdata);
		this.logicctr = logicctr;
	}
	
	@Override
	protected void init() {
		super.init();
	}
	
	@Override
	public void cleanUp() {
		super.cleanUp();
	}
	
	/** create an ordered list of legal values for this constraint. The first element has the highest priority */
	protected abstract List<StateValue> createLogicDomain();
	
	/**
	 * @return false by default
	 */
	public boolean isVT(){
		return false;
	}
	
	public boolean isSAP(){
		return false;
	}
	
	public boolean isAligned(final StateValue value){
		return true;
	}
	
	/**
	 * The constraint is marked legal first. Output-only constraints and UNASSIGNED values return
	 * true without enforcing. False is returned only when an INIT value is refused, or when a
	 * value is refused and the manager does not continue as illegal.
	 */
	@Override
	public final boolean setValue(final StateValue value, final ValueStatus valueStatus) {
		setLegal();
		if(isOutputOnly() ) {
			logger.error("{} is an output-only variable, cannot be set", getID());
			return true;
		}
		if(value == StateValue.UNASSIGNED) {
			unsetValue();
			return true;
		}
		// This flag lets notifyRollback recognise callbacks caused by this constraint's own
		// enforce call.
		enforcing = true;
		final int priority = getPriority(valueStatus);
		final boolean rsAccepted = enforce(value, priority);
		// This is set even when the logic refused the value. From then on, forced rollbacks on an
		// input-only constraint are ignored.
		hasBeenEnforced = true;
		enforcing = false;
		// A refused INIT value fails here, before the continue-as-illegal setting is read.
		if (!rsAccepted && valueStatus == ValueStatus.INIT) {
			logger.warn(DebugController.MODEL,"Could not enforce init value on {}", this);
			return false;
		}
		boolean illegalAndContinue = getHolder().getWorld().getManager().illegalAndContinueOnRulesystemRefuse();

		// Rollback deadends (#4) are accepted as illegal; otherwise the refusal is reported as an error.
		// In both cases the constraint is set illegal and unset in the logic.
		if (!rsAccepted && illegalAndContinue) {
			if (getRollbackBehavior() == 4) {
				logger.info(DebugController.MODEL, "accept illegal rollback deadend - setting to illegal: {}", this);
			} else {
				logger.error("Could not enforce value. Setting to illegal and unsetting in logic");
			}
			setIllegal();
			unsetValue();
			return true;
		}
		return rsAccepted;
	}
	
	/**
	 * Enforces the requested value with the given priority.
	 * 
	 * @param requestedValue
	 * @param priority
	 * @return true if there is no rulesystem refuse
	 * @see {@link #getPriority(com.milaren.core.state.ValueStatus) getPriority}
	 */
	protected abstract boolean enforce(final StateValue requestedValue, final int priority);
	
	/** enforces a collection of values; not implemented by default and always fails */
	protected boolean enforce(final Collection<StateValue> requestedValues, final int priority) {
		logger.error("enforce.vector has not been implemented for : {}", getClass());
		return false;
	}
	
	/** unsets the value of this constraint in the logic */
	public abstract void unsetValue();
	
	//-------------------------------------------------------------------------------------------
	// ---- DOWNSTREAM SYNCHRONIZATION (from the model view point) 
	//-------------------------------------------------------------------------------------------
	/**
	 * Enforces the given values to the rule system and notifies on success.
	 * @return true if it's ok, false if it's failed to set the values
	 */
	public final boolean chainIn(final Collection<StateValue> requestedValues, final ValueStatus valueStatus) {
		// The rollback is not forced, so an input-only target is still updated after it has been
		// enforced.
		final boolean wasOK = setValues(requestedValues, valueStatus);
		// on success, notify listeners
		if(wasOK) notifyRollback(false);
		return wasOK;
	}
	
	/**
	 * Enforces the given values with the priority derived from the value status.
	 * Output-only constraints are not set.
	 * 
	 * @return true if it's ok, false if it's failed to set the values
	 */
	private final boolean setValues(final Collection<StateValue> requestedValues, final ValueStatus valueStatus) {
		// Output-only constraints report success without enforcing anything. The collection form
		// of enforce fails unless a subclass overrides it, so chaining into such a subclass always
		// returns false.
		if(isOutputOnly() ) {
			logger.error("{} is an output-only variable, cannot be set", getID());
			return true;
		}
		enforcing = true;
		final int priority = getPriority(valueStatus);
		final boolean success = enforce(requestedValues, priority);
		enforcing = false;
		return success;
	}
	
	//-------------------------------------------------------------------------------------------
	// ---- UPSTREAM SYNCHRONIZATION (from the model view point) 
	//-------------------------------------------------------------------------------------------
	/** 
	 * Function to get the values currently in the rule system.
	 */
	public abstract List<StateValue> getValues();
	
	/**
	 * Function used to get a list of legal values.  
	 */
	public abstract List<StateValue> getLegalValues();
	
	/**
	 * Returns the currently legal values for the given priority.
	 * By default the priority is ignored.
	 */
	public List<StateValue> getLegalValues(int priority) {
		return getLegalValues();
	}
		
	/** 
	 * Check if this variable is selected
	 */
	public abstract boolean isSelected();
	
	/** reports whether the legal values may have changed; by default true while the logic controller is enabled
	 */
	public boolean legalValuesChanged() {
		return logicctr.isEnabled();
	}

	private List<StateValue> domainlist = null;
	
	/**
	 * The domain is built on the first call and cached. If createLogicDomain returns null, it is
	 * called again on the next call.
	 */
	public final List<StateValue> getDomainList() {
		if(domainlist == null) domainlist = createLogicDomain();
		return domainlist;
	}
	
	
	private boolean enforcing = false; 
	private boolean hasBeenEnforced = false;
	
	/**
	 * Called when the logic changes the values of this constraint; marks it legal and notifies the proxy.
	 */
	protected boolean notifyRollback(final boolean forced){
		// This only logs; the update still goes ahead.
		if(enforcing) {
			logger.warn("trying to update the constraint as a result of my self setting. May NOT be an error: {}", this);
		}
		logger.trace(DebugController.MARK, "called on : {} which has {} as holder.", getID(), getHolder().getID());
		
		// A forced change to an enforced input-only constraint is dropped. It returns true without
		// marking the constraint legal or notifying the proxy.
		if (isInputOnly() && hasBeenEnforced && forced) {
			// logic wants to update an input-only variable that already has been enforced
			logger.info("{} is an input-only variable, that logic wants to change to {}", getID(), getValues());
			return true;
		} else {
			// here "input only" stands for "don't update *to logic*"
			if (isInputOnly()) {
				logger.debug("Ignoring changes to not yet enforced input-only constraint: {}", getID());
			}
		}
		
		if (chainIn != null){
			logger.error("trying to change a chained variable: {}",this);
		}
		
		setLegal();
		return notifyProxy();
	}
	
	private LogicConstraint chainInSource = null;
	private LogicConstraintChain chainIn = null;
	
	/**
	 * Chains the values of the given source into this constraint.
	 * Passing null removes an existing chain.
	 * 
	 * @param source
	 */
	public void setChainIn(final LogicConstraint source) {
		// The old chain is detached first so the previous source stops pushing values into this
		// constraint.
		if (chainInSource != null){
			chainInSource.removeListener(chainIn);
		}
		if (source == null) {
			chainInSource = null;
			chainIn = null;
			return;
		}
		chainInSource = source;
		// Building the chain pushes the source values into this constraint straight away, unless
		// its holder is loading.
		chainIn = new LogicConstraintChain(source, this);
		source.addListener(chainIn);
	}
	
	/** 
	 * restricts the domain by enforcing the given values
	 */
	public void setRestriction(List<StateValue> rest, final int priority) {
		logger.info("setRestriction called on '{}' with list='{}'",this, rest);
		enforce(rest, priority);
	}

}
