package com.milaren.core.state.geometry;

import com.milaren.core.api.StateValue;
import com.milaren.core.proto.ConstraintData;
import com.milaren.core.state.Constraint;
import com.milaren.core.state.Direction;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.StateVector;
import com.milaren.core.state.ValueStatus;

/** Base class for constraints that act on the geometry of a component.
 */
public abstract class GeometricConstraint extends Constraint
{
  /** Current constraint value, which the constrain enforces on the target variable. */
  protected StateValue value = null;
  /**
   * Sets the direction on the given data and returns that same object. This lets a subclass force
   * the direction inside its super(...) call, before any subclass field exists.
   */
  protected static ConstraintData enforceDirection(Direction dir, ConstraintData data) {
		  data.setDirection(dir);
		  return data;
	  }


  /**
   * Null until setVariable is called, so getVariable returns null before then.
   */
  private StateVar myvar = null;
  public GeometricConstraint(StateVector state, ConstraintData data) {
    super(state,data);
  }

  @Override
  public StateConstants.ValueType getDefaultValueType() {
    return StateConstants.ValueType.VAL_FLOAT;
  }

  @Override
  public final StateConstants.ConstraintType getConstraintType() {
    return StateConstants.ConstraintType.GEOMETRY;
  }
  
 /**
  * Each subclass returns a fixed kind, and marks its override final.
  */
 public abstract  StateConstants.GeoConstraintType getGeoConstraintType();
  
  /** Set the current value. 
   * @param val Value to set.
   * @param info Status of the value.
   * @return True, if value was set. False, if failed, e.g., due to some physical constraint.
   */
  @Override
  public abstract boolean setValue(StateValue val, ValueStatus info);
  
  
  public StateValue getValue() {
    return value;
  }
  
  /** Set the target variable for this constraint.
   * 
   * @param var Set the target State variable.
   */
  public void setVariable(StateVar var) {
    myvar = var;
  }
  
  /** Get the target state variable of this geometric constraint.
   * 
   * @return Target state variable.
   */
  protected StateVar getVariable() {
    return myvar;
  }
} // class GeometricConstraint
