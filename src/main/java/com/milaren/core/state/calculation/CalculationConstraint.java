/*
 * Constraint whose value is exchanged with a calculation through a CalcController. Values set from
 * outside go through setValue, which stores them and hands the constraint to the controller.
 * Results from the calculation arrive as strings in calculationValueChanged. They are matched
 * against the owning StateVar's domain when there is one, stored, and passed on through
 * notifyProxy. The owner is attached later through setOwner, so every path must cope with it being
 * null. Legal values carry a changed flag that package code reads and clears.
 */
package com.milaren.core.state.calculation;

import com.milaren.core.api.StateValue;
import com.milaren.core.proto.ConstraintData;
import com.milaren.core.state.Constraint;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.ValueStatus;
import com.milaren.core.state.calculation.stdcalculations.TableCalculation;
import com.milaren.core.state.domain.StateDomain;
import com.milaren.util.debug.DebugController;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalculationConstraint extends Constraint {
   private static final Logger logger = LoggerFactory.getLogger(
         "com.milaren.core.state.calculation.CalculationConstraint");
   private final CalcController calculator;
   private final StateConstants.ValueType valueType;
   /**
    * Selects what getInputDomain returns: 0 gives an empty list, 1 gives the owner's domain, and
    * any other mode gives an empty list.
    */
   private final int domainMode;

   private StateValue value = null;
   private List<StateValue> legalValues = null;
   private StateVar owner = null;

   /**
    * Raised by every setLegalValues call and cleared only by resetLegalValuesChanged, so a reader
    * polls legalValuesChanged and then resets it.
    */
   private boolean legalValuesChanged = false;

   // TMP - special workaround for the table calculation
   public TableCalculation tablelistener = null;

   public CalculationConstraint( CalcController calculator, ConstraintData data ) {
      super(calculator, data);
      this.calculator = calculator;
      valueType = data.valueType;
      domainMode = data.getDomainMode();
      // Only input constraints with an init id get a starting value; the others begin with null
      // until a value is set or calculated.
      if ( data.initId != null && isInput() )
         value = StateDomain.createValuePrimitive(data.initId, data.valueType);
      if (data.getDomainMode() == 2)
         logger.error("CHECK - sending dynamic legal values to the calculation is malfunctioning.");
   }

   @Override
    protected void init() {
     super.init();
   }

   @Override
   public final StateConstants.ValueType getDefaultValueType() {
      return StateConstants.ValueType.VAL_FLOAT;
   }

   @Override
   public final StateConstants.ConstraintType getConstraintType() {
      return StateConstants.ConstraintType.CALC;
   }

   boolean legalValuesChanged() {
      return legalValuesChanged;
   }

   void resetLegalValuesChanged() {
      legalValuesChanged = false;
   }

   /**
    * Returns the allowed values for those constraints having a restricted domain.
    */
   public List<StateValue> getLegalValues() {
      return legalValues;
   }


   /**
    * Sets the allowed values for those constraints which are having a restricted domain.
    */
   protected void setLegalValues(List<StateValue> newLegalValues) {
      legalValuesChanged = true;
      legalValues = newLegalValues;
   }


   /**
    * Sets the value of this constraint and passes it on to the calculation.
    * @param value - the value together with the status ("fixed" in the case of input)
    * @return true if success or if the constraint was set to illegal, otherwise false
    */
   @Override
   public boolean setValue( StateValue value, ValueStatus valueStatus ) {
      logger.trace(DebugController.MARK, "{} with value {}", this, value );

      if ( isOutputOnly() ) {
         logger.error( "input not allowed on this constraint : {}" , this );
         return false;
      }

      // We cannot rely on the ValueStatus since it must be allowed to reset to illegal
      // secondary values as well.
      if ( this.value != null && this.value.equals( value ) ) {
         logger.trace( DebugController.TEST , "set with same value again - ignoring : {}" , this );
         return true;
      }
      // The value is stored before setParameter because the controller receives the constraint
      // itself rather than the value; it stays stored even when the controller refuses it.
      this.value = value;
      boolean flag = calculator.setParameter(this);
      boolean illegalAndContinueOnRulesystemRefuse =
              getHolder().getWorld().getManager().illegalAndContinueOnRulesystemRefuse();
      // A refusal becomes success only when the manager is set to mark such values illegal and
      // continue; otherwise the controller's false is returned.
      if(!flag && illegalAndContinueOnRulesystemRefuse) {
         logger.error("Could not enforce value. Setting to illegal.");
         this.setIllegal();
         return true;
      }
      else {
         return flag;
      }
   }

   protected void startValue(StateValue initvalue) {
      value = initvalue;
      calculator.setParameterInitValue(this);
      setInvalid(false);
   }

   public final StateValue getValue() {
      return value;
   }

   /**
    * Without an owner, the string is parsed straight into the constraint's value type, so a
    * malformed number throws NumberFormatException; with an owner, only values found in the
    * owner's domain are accepted.
    */
   protected final boolean calculationValueChanged(String newvalue) throws NumberFormatException {
      if (! hasVar()) { // nothing to control the change
         value = StateDomain.createValuePrimitive(newvalue, valueType);
         return true;
      }

      StateValue selvalue = owner.getDomainObject().findValue(newvalue);
      if (null == selvalue) {
         logger.error("Calculated a value for constraint '{}' on '{}' not in the domain: {}",
               this, owner, newvalue);
         // A value outside the domain invalidates both the whole controller and this constraint,
         // and nothing is stored.
         calculator.setInvalid();
         super.setInvalid(true);
         return false;
      }
      super.setInvalid(false);
      return notifyChange(selvalue);
   }

   private boolean notifyChange( StateValue newvalue ) {

      logger.trace(DebugController.MARK, "called on: {} with: {}", getID(), newvalue );

      // Input-only constraints ignore calculated results and report success without storing them.
      if ( isInputOnly() ) {
         logger.warn( "{} is an input-only variable, should not notify of change" , this );
         return true;
      }

      // An equal value is only traced: it is still stored and notifyProxy still runs.
      if ( value != null && value.equals( newvalue ) )
         logger.trace(DebugController.MARK, "same value: {}" , this );

      // store new value
      value = newvalue;

      return notifyProxy();
   }


   protected boolean hasVar() {
      return owner != null;
   }

   @Override
   public void setOwner(StateVar owner) {
      this.owner = owner;
   }

   public boolean isDead() {
      // A constraint without an owner is never considered dead.
      if (owner == null)
         return false;
      return owner.cleanedUp();
   }


   /**
    * Returns the domain passed on to the calculation, depending on the domain mode.
    */
   public List<StateValue> getInputDomain() {
      switch (domainMode) {
         case 0:
            return Collections.emptyList();
         case 1:
            if (owner == null) {
               return Collections.emptyList();
            }
            else {
               return owner.getDomain();
            }
         case 2:
            logger.warn("not properly implemented, returning empty list");
            return Collections.emptyList();
         default:
            logger.error( "unknown domain mode" );
            return Collections.emptyList();
      }
   }
}
