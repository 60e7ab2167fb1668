package com.milaren.core.state.calculation;

import com.milaren.core.proto.ConstraintData;
import com.milaren.core.proto.ConstraintSetData;
import com.milaren.core.state.CommonRuleSystem;
import com.milaren.core.state.Constraint;
import com.milaren.core.state.Direction;
import com.milaren.core.state.RuleSystem;
import com.milaren.core.state.RuleSystemHandle;
import com.milaren.core.state.StateVector;
import com.milaren.core.state.calculation.stdcalculations.TableCalculation;
import com.milaren.util.debug.DebugController;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Rule system that feeds the values of its constraints into a calculation
 * and writes the calculated results back into the output constraints.
 */

public class CalcController extends CommonRuleSystem implements RuleSystemHandle
{
	private static final Logger logger = LoggerFactory.getLogger(CalcController.class.getName());
	private static final boolean CALC_INPUTCONSTRAINTS_ALWAYS_VALID = true;

	private int numberOfTimesCalculated = 0;


	protected CalcParameterCollectionImpl parameters;
	protected Calculation calculation;

	public int getNumberOfTimesCalculated()
	{
		return numberOfTimesCalculated;
	}


	/** flag to indicate various error-states */
	private boolean invalid = false;

	/** are we in a special phase where we don't want to execute the calculation */
	private boolean dontExecute = false;

	/** if true, the result of an async calculation is accepted without checking
	 * that the pure input parameters are still the same as when it was fired */
	private boolean SUPPRESS_CHECK_FOR_ASYNC_INPUT_VALIDITY = true;



	private static final int UPDATE_VALUE = (1 << 0);
	private static final int UPDATE_LEGALVALUES = (1 << 1);


	/**
	 * Starts disabled so that nothing is calculated while the parameter collection is built from
	 * the constraint data.
	 */
	protected CalcController(Calculation calc, ConstraintSetData data, StateVector state)
	{
		super(data, state);
		setEnabled(false);
		calculation = calc;
		initCalcParameters(data);


		// The system parameter "extcalc_suppress_inputcheck" overrides the default only when it is
		// present. Any value other than "true" (case ignored) turns the async input check on.
		if (calculation instanceof AsyncResultReporter)
		{
			// ask the system if we should check for valid input also for
			// asynchronous calculations...
			String tmp = state.getHolder().getWorld().getManager().getSystem().getParameter("extcalc_suppress_inputcheck", null);
			if (tmp != null)
			{
				SUPPRESS_CHECK_FOR_ASYNC_INPUT_VALIDITY = "true".equalsIgnoreCase(tmp);
			}

			((AsyncResultReporter)calculation).setListener(new AsyncCalcListener()
			{
				@Override
				public void receiveResult(boolean succes, CalcParameterCollection c)
				{
					CalcController.this.receiveResult(succes, c);
				}
			});
		}
		// While the holder is loading, the controller stays disabled and finishing is deferred
		// until loading is over.
		if (state.getHolder().isLoading())
		{
			setEnabled(false);
			deferFinish();
		}
	}

	/** the calculation belonging to this controller */
	public Calculation getCalculation()
	{
		return calculation;
	}

	/** if true this controller assumes control over all input constraints */
	public boolean isAutoInput()
	{
		return getData().getAutoInput();
	}

	@Override
	public boolean isReference()
	{
		return false;
	}

	@Override
	public RuleSystem getRuleSystem()
	{
		return this;
	}

	@Override
	public final int getRuleType()
	{
		return ConstraintSetData.RULE_CALCULATION;
	}

	@Override
	public final String getRuleSubtype()
	{
		return ConstraintSetData.calculationType(getData().getCalcType());
	}

	@Override
	public void reset()
	{
		numberOfTimesCalculated = 0;
	}

	@Override
	protected final Constraint createConstraint(ConstraintData data)
	{
		CalculationConstraint constraint;
		constraint = new CalculationConstraint(this, data);
		constraint.init();

		// Once the controller is invalid, new output constraints start out invalid. Input-only
		// constraints are left valid.
		if (invalid && !constraint.isInputOnly())
		{
			constraint.setInvalid(true);
		}
		return constraint;
	}





	/**
	 * Parameters are refreshed even when dontExecute is set. finish raises dontExecute around
	 * setEnabled(true) and then decides by itself whether the calculation runs.
	 */
	@Override
	public final void reenabled()
	{
		updateAllCalcParameters();
		if (dontExecute)
		{
			return;
		}
		boolean ok = executeCalculation();
		if (!ok)
		{
			logger.error("DEV ERROR - problems reenabling '{}' - need to handle this situation properly.", this);
		}
	}

	/** Decide on whether to execute the calculation after loading the state.
	 * <p>
	 * This is the case when the world asks for it, for table calculations
	 * that are ready or have a table generator, and for asynchronous
	 * external calculations.
	 * @return true if we should execute the calculation
	 */
	private boolean shouldExecuteAfterLoad()
	{
		// Any one of the three reasons is enough to run the calculation after loading.
		return getState().getHolder().getWorld().executeCalculationAfterLoad()
			|| needToRecalculateLegalvaluesAfterLoad(calculation)
			|| needToUpdateParametersAfterLoad(calculation);
	}

	/** Returns true for table calculations that are ready */
	private static boolean needToRecalculateLegalvaluesAfterLoad(Calculation calc)
	{

		return calc instanceof TableCalculation
			&& ((TableCalculation)calc).isReady();
	}

	private static boolean needToUpdateParametersAfterLoad(Calculation calc)
	{
		return
			calc instanceof AsyncExternalCalculation
			|| (calc instanceof TableCalculation && ((TableCalculation)calc).hasTableGenerator())
			;
	}

	/**
	 * In post-load, the controller is enabled without calculating and runs only if
	 * shouldExecuteAfterLoad agrees; it then returns true even if nothing ran. Otherwise it is
	 * enabled unless the holder is still loading, and it runs whenever it is enabled. It returns
	 * false only when it ends up disabled.
	 */
	@Override
	public boolean finish()
	{
		if (getState().getHolder().isPostLoading())
		{
			if (!isEnabled())
			{
				logger.trace(DebugController.MARK
					,"enabling calculation : {} : {}", getState().getHolder(), this);
				dontExecute = true;
				setEnabled(true);
				dontExecute = false;
			}
			if (shouldExecuteAfterLoad())
			{
				logger.warn("executing calculation during postload : {}", this);
				executeCalculation();
			}
			return true;
		}
		else
		{
			if (!isEnabled()
				&& !getState().getHolder().isLoading()) // we don't set the enablestate now ...
			{
				dontExecute = true;
				setEnabled(true);
				dontExecute = false;
			}
		}

		if (isEnabled())
		{
			executeCalculation();
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * an alternative finish method that does nothing while the state is loading.
	 * @return true if the calculation was executed
	 */
	private boolean finish_nicer_version()
	{
		// if the state is currently loading, we return at once.
		if (getState().getHolder().isLoading())
		{
			return false;
		}

		if (!isEnabled())
		{
			logger.trace(DebugController.MARK
				, "enabling calculation : {} : {}", getState().getHolder(), this);
			dontExecute = true;
			setEnabled(true);
			dontExecute = false;
		}

		boolean execute = true;
		if (getState().getHolder().isPostLoading())
		{
			logger.warn("executing calculation during postload : {}", this);
			execute = shouldExecuteAfterLoad();
		}

		if (isEnabled() && execute)
		{
			executeCalculation();
			return true;
		}
		else
		{
			return false;
		}
	}


	public void setInvalid()
	{
		invalid = true;
	}

	/**
	 * For async calculations, the controller's own flag wins. Otherwise a CalculationExporter's
	 * validity decides, and any other async type counts as valid.
	 */
	@Override
	public boolean isInvalid()
	{
		//asynchroneous calculations can become invalid
		if (!calculation.isAsync())
		{
			return invalid;
		}
		else
		{
			if (invalid)
			{
				return true;
			}
			if (calculation instanceof CalculationExporter)
			{
				CalculationExporter extern = (CalculationExporter) calculation;
				return !extern.isValid();
			}
			else
			{
				logger.error("isInvalid - DEVERROR - unhandled asynchronous calculation : {}", calculation);
				return false;
			}
		}
	}

	/**
	 * A null value leaves the parameter as it was. No calculation is run here.
	 */
	void setParameterInitValue(CalculationConstraint constraint)
	{
		logger.debug(DebugController.NOTE, "setParameterInitvalue {} with {}", constraint, constraint.getValue());

		if (constraint.getValue() == null)
		{
			return;
		}

		updateCalcParameter(constraint);
	}



	/** set a new value for this parameter
	 * @param constraint which parameter
	 * @return true if the value was accepted
	 */
	final boolean setParameter(CalculationConstraint constraint)
	{
		logger.debug(DebugController.NOTE, "{} with {}", constraint, constraint.getValue());

		// A null value is accepted and changes nothing.
		if (constraint.getValue() == null)
		{
			return true;
		}

		// While disabled, the value is not calculated. The controller turns invalid until the
		// deferred finish runs the calculation.
		if (!isEnabled())
		{
			invalid = true;

			// defer the finish so the calculation is run once it is enabled
			super.deferFinish();
			return true;
		}

		boolean useLegalvalueImport = true;

		if (!useLegalvalueImport)
		{
			updateCalcParameter(constraint);
		}
		else
		{
			updateAllCalcParameters();
		}

		// The changed flag is raised only after the refresh, and executeCalculation clears it
		// again after execute. The calculation therefore sees it during this one run only.
		BaseCalcParameter param = (BaseCalcParameter)parameters.getParameter(constraint.getRuleRef());
		param.setChanged(true);

		boolean flag = executeCalculation();

		if (!flag)
		{
			logger.warn("something went wrong during calculation : {}", constraint);
		}

		return flag;
	}


	/** execute this calculation.
	 * <p>
	 * when a calculation is excuted it will:
	 * <ul>
	 *  <li>delegate the call to the calculation itself</li>
	 *  <li>clear the changed flags and update the validity of the output constraints</li>
	 *  <li>update all constraints with the parameters present according to the flow of the parameters
	 *      (only on synchroneous calculations tho).
	 *  </li>
	 * </ul>
	 * @return false if a synchroneous calculation failed or its result was not accepted
	 */
	public boolean executeCalculation()
	{
		// With no constraints, nothing is calculated, the counter is not raised, and the call
		// counts as success.
		if (constraints().isEmpty())
		{
			return true;
		}

		logger.debug(DebugController.SUBIN, "executeCalculation : {}", this);
		boolean flag = false;

		// Counted before execute, so failed runs and async runs that have only been fired are
		// counted too.
		numberOfTimesCalculated++;

		flag = calculation.execute(parameters);
		if (!flag)
		{
			logger.info("Calculation failed. state='{}' id='{}' file='{}'", getState(), getID(), getData().getFileName());
		}

		// Only synchronous runs set the flag here. For async runs it is cleared when receiveResult
		// gets a result.
		if (!calculation.isAsync())
		{
			//this is because of async-calculations...
			invalid = !flag;
		}

		// Changed flags are cleared after every run so the next run sees only newer changes.
		clearChangedFlags();
		updateParameterValidity();

		logger.debug(DebugController.SUBOUT, "executeCalculation : {}", this);

		// An async receiver that is not ready yet reports success. Its result arrives later.
		if (calculation instanceof AsyncResultReceiver)
		{
			if (!((AsyncResultReceiver) calculation).isReady())
			{
				/// silently ignore the result - will trigger through another thread.
				return true;
			}
		}

		if (!calculation.isAsync())
		{
			// A failed run still updates the legal values but not the values. The call returns
			// false if either the run or the update failed.
			boolean accepted = notifyResult(flag);
			return flag && accepted;
		}
		else
		{
			//suppress notifystate - the external will notify us when there
			//is a result to deliver.
			return true;
		}
	}

	private void clearChangedFlags()
	{
		parameters.clearChangedFlags();
	}

	/**
	 * With updateAllValues false, only the legal values are written back. Any exception, including
	 * a NumberFormatException rethrown from updateConstraint, is logged and turned into false.
	 */
	private boolean notifyResult(boolean updateAllValues)
	{
		boolean result;
		try
		{
			logger.debug(DebugController.SUBIN, "updateConstraints ({}): {}", updateAllValues, this);
			result = false;
			if (updateAllValues == false)
			{
				result = updateConstraints(UPDATE_LEGALVALUES);
			}
			else
			{
				result = updateConstraints(UPDATE_LEGALVALUES|UPDATE_VALUE);
			}
			logger.debug(DebugController.SUBOUT, "updateConstraints : {}", this);
		}
		catch (Exception ex)
		{
			logger.error("problem updating a constraint on " + getID() + " file: " + getData().getFileName(), ex);
			logger.debug(DebugController.SUBOUT, "FAILED : {}", this);
			result = false;
		}
		return result;
	}

	/**
	 * With the check on, the result is dropped when any IN parameter differs from the current one;
	 * BOTH parameters are not compared. Otherwise the values are copied in, the invalid flag is
	 * cleared, and values are written back only if flag is true.
	 */
	private void receiveResult(boolean flag, CalcParameterCollection result)
	{
		logger.info("Received result from external calculation on {}",this);

		if (!SUPPRESS_CHECK_FOR_ASYNC_INPUT_VALIDITY)
		{
			// check to see if the input parameters have changed since we executed the calculation
			// we only check the pure input parameters.
			if (!parameters.pureInputParametersMatch(result))
			{
				logger.error("Inputvalues has changed since async calculation was fired, so the result is ignored.");
				return;
			}
		}


		invalid = false;
		parameters.assign(result);
		updateParameterValidity();
		notifyResult(flag);
	}

	/**
	 * Creates one parameter per constraint in the data.
	 */
	private void initCalcParameters(ConstraintSetData data)
	{
		parameters = new CalcParameterCollectionImpl();
		for(ConstraintData cd : data.getConstraints())
		{
			CalculationConstraint con = (CalculationConstraint)getConstraint(cd.getID());
			BaseCalcParameter param = BaseCalcParameter.createFromConstraint(con);
			parameters.add(param);
		}
	}

	private void updateAllCalcParameters()
	{
		for (Constraint element : constraints())
		{
			CalculationConstraint constraint = (CalculationConstraint)element;
			updateCalcParameter(constraint);
		}
	}

	/**
	 * Parameters are keyed by constraint id, and a missing one is created. OUT table parameters
	 * are not overwritten, because their table reaches the controller through the constraint's
	 * listener.
	 */
	private void updateCalcParameter(CalculationConstraint constraint)
	{

		if (!CALC_INPUTCONSTRAINTS_ALWAYS_VALID || constraint.getDirection() == Direction.OUT)
		{
		}

		BaseCalcParameter param = (BaseCalcParameter)parameters.getParameter(constraint.getID());
		if(param == null)
		{
			parameters.add(BaseCalcParameter.createFromConstraint(constraint));
		}
		else
		{
			if (constraint.getDirection() == Direction.OUT
				&& param.isTable())
			{
				//table is reported through a constraint listener
				return;
			}
			param.update(constraint);
		}
	}

	/**
	 * Only output constraints take their validity from their parameter. An invalid table output
	 * also notifies its table listener.
	 */
	private void updateParameterValidity()
	{
		for (Constraint constraint : constraints())
		{
			//update only output constraints
			if (!constraint.isOutput())
			{
				continue;
			}
			BaseCalcParameter param = (BaseCalcParameter)parameters.getParameter(constraint.getRuleRef());
			constraint.setInvalid(param.isInvalid());
			if (param.isInvalid() && ((CalculationConstraint)constraint).tablelistener != null)
			{
				((CalculationConstraint)constraint).tablelistener.generatedResultHasBecomeInvalid();
			}
		}
	}

	/**
	 * Stops at the first constraint that fails, so the constraints after it keep their old values
	 * and legal values.
	 */
	private boolean updateConstraints(int updateFlags)
		throws NumberFormatException
	{
		for (Constraint constraint : constraints())
		{
			boolean result = updateConstraint((CalculationConstraint)constraint, updateFlags);
			if (!result)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * A missing parameter is a failure. Input constraints are skipped. A table parameter without a
	 * listener is logged but still counts as success.
	 */
	private boolean updateConstraint(CalculationConstraint constraint, int updateFlags) throws NumberFormatException
	{
		logger.debug("Updating constraint: {}", constraint);

		BaseCalcParameter param = (BaseCalcParameter)parameters.getParameter(constraint.getRuleRef());
		if(param == null)
		{
			logger.error("no parameter present for constraint '{}'", constraint.getID());
			return false;
		}

		if (!constraint.isOutput())
		{
			// this can get skipped safely - the data has already been assigned to the parameters
			return true;
		}

		if (constraint.tablelistener != null)
		{
			return updateConstraintAsListener(constraint, param);
		}

		if(param.isTable())
		{
			logger.error(DebugController.MODEL, "Table parameters are only meaningful in relation with a tablecalculation");
			return true;
		}


		if ((updateFlags & UPDATE_LEGALVALUES) != 0)
		{
			List selLegalValues = param.ctrlGetLegalValues();
			logger.trace(DebugController.MARK
				, "setting calculated legalvalues to : {}", selLegalValues);
			constraint.setLegalValues(selLegalValues);
		}

		if ((updateFlags & UPDATE_VALUE) != 0)
		{
			// A parameter the calculation left unset does not overwrite the constraint's value.
			if (param.hasNotBeenCalculated())
			{
				logger.warn(DebugController.MODEL, "Parameter {} was not assigned a value. Not notifying.", param);
				return true;
			}
			//update the system with the current choice
			try
			{
				return constraint.calculationValueChanged(param.getStringValue());
			}
			catch (NumberFormatException e)
			{
				// don't hide this - this is a serious problem with the calculation. - that should be corrected if possible
				logger.error("Error while updating the calculationconstraint: '{}' with value: '{}' from parameter: '{}'"
					,constraint.getFullID(),param.getStringValue(),param);
				// Rethrown so that notifyResult reports the whole update as failed.
				throw e;
			}
		}

		return true;
	}

	/**
	 * Validity is copied before the table is handed over. The parameter must be a
	 * TableCalcParameter.
	 */
	private boolean updateConstraintAsListener(CalculationConstraint constraint
		, BaseCalcParameter param)
	{

		constraint.setInvalid(param.isInvalid());

		if (constraint.tablelistener != null)
		{//we are associated with a tablelistener
			boolean flag = constraint.tablelistener.receiveTable(constraint, (TableCalcParameter)param);
			if (!flag)
			{
				logger.error("Error while updating the calculationconstraint '{}'", constraint.getID());
			}
			return flag;
		}
		return true;
	}

	@Override
	public List<List<String>> getDebugStateInfo()
	{
		ArrayList<List<String>> result = new ArrayList<List<String>>();
		for(CalcParameter param : parameters)
		{
			result.add(pickDebugParameter(param));
		}
		return result;
	}

	/**
	 * The arguments are flow, value type, id and value, in the order pickDebugParameter fills
	 * them. The result looks like "flow (type) : id=value".
	 */
	@Override
	public String getDebugStateFormatString()
	{
		return "%1$s (%2$s) : %3$s=%4$s";
	}

	private List<String> pickDebugParameter(CalcParameter param)
	{
		List<String> result = new ArrayList<String>();
		result.add(param.getFlow() + "");
		result.add(param.getValueType() + "");
		result.add(param.getID());
		result.add(param.getStringValue());
		return result;
	}

	@SuppressWarnings("unused")
	private String formatDebugParameter(CalcParameter param)
	{
		StringBuilder buf = new StringBuilder();
		buf.append(param.getFlow());
		buf.append("(" + param.getValueType() + ")");
		buf.append(" : ");
		buf.append(param.getID());
		buf.append("=");
		buf.append(param.getStringValue());
		return buf.toString();
	}

}
