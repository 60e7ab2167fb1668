package com.milaren.core.state.geometry;

import com.milaren.core.GeoHolder;
import com.milaren.core.api.BaseComponent;
import com.milaren.core.api.StateValue;
import com.milaren.core.geometry.Transform;
import com.milaren.core.proto.ConstraintData;
import com.milaren.core.state.Direction;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.ValueStatus;
import com.milaren.core.state.value.StateValueUtils;

/**
 * Drives one joint of a transform with the state value multiplied by the constraint scale.
 */
public class JointConstraint extends GeometricConstraint {
	private final GeoHolder holder;
	private final String geoUnitId;
	private final String jid;
	private final float scale;

	public JointConstraint(BaseComponent holder, ConstraintData data) {
		super(holder.getStateVector(), enforceDirection(Direction.IN, data));
		this.holder = holder;
		this.geoUnitId = data.geoUnitId;
		this.jid = data.jid;
		this.scale = data.cdScale;
		// A missing tid or jid, or an unknown transform, throws IllegalArgumentException, so no
		// instance exists without them.
		validate();
	}

	/**
	 * Validates that internal fields are properly set.
	 */
	private void validate() throws IllegalArgumentException {
		// Check that transform identifier is given
		if (geoUnitId == null) {
			throw new IllegalArgumentException("Transform identifier 'tid' must be specified");
		}
		// Check that joint identifier is given
		if (jid == null) {
			throw new IllegalArgumentException("Joint identifier 'jid' must be specified");
		}
		// Check that the given transform is found
		Transform transform = holder.getGeoComponent().getTransform(geoUnitId);
		if (transform == null) {
			throw new IllegalArgumentException("Specified transform not found. tid=" + geoUnitId);
		}
	}
	
	@Override
	public final StateConstants.GeoConstraintType getGeoConstraintType() {
		return StateConstants.GeoConstraintType.JOINT;
	}

	/**
	 * Applies the given value, multiplied by the constraint scale, to the target joint.
	 */
	@Override
	public boolean setValue(StateValue value, ValueStatus valueStatus) {
		// The value is stored even when the joint rejects it.
		this.value = value;
		
		// Convert value to double
		double steps = StateValueUtils.getDouble(value);
		
		// Scale the value
		double parameter = scale * steps;
		
		// Get the transform of the geometry
		Transform transform = holder.getGeoComponent().getTransform(geoUnitId);

		// Try to set the joint parameter
		boolean success = transform.setJointParameter(jid, (float)parameter);
		
		if (!success) {
			return false;
		}

		return true;
	}
}
