/*
 * Presents a StaticMeasurement as a state control of measurement type whose value is the measured
 * float. It is built on a DefaultData record that fixes a custom variable type, a float value type
 * and a dynamic, compliant float domain, and the domain object is created from that data once in
 * the constructor.
 */
package com.milaren.core.state.measurement;

import com.milaren.core.api.StateValue;
import com.milaren.core.constants.ControlType;
import com.milaren.core.proto.DomainData;
import com.milaren.core.proto.StateData;
import com.milaren.core.proto.Table;
import com.milaren.core.state.EmptyControl;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.StateVector;
import com.milaren.core.state.domain.StateDomain;
import com.milaren.core.state.value.StateValueFactory;

/**
 * measurement as state-control
 */
public class StaticMeasurementControl extends EmptyControl {
	
	private final StaticMeasurement measurement;
	private final StateDomain domainobj;


	public StaticMeasurementControl(StateVector state, String id, String name, StaticMeasurement meas) {
		super( state, new DefaultData(id, name) );
		this.measurement = meas;
		this.domainobj = StateDomain.createDomain( getData().getDomain(), this );
	}

	
	public ControlType getControlType() {
		return ControlType.MEASUREMENT;
	}	
	
	public StaticMeasurement getMeasurement() {
		return this.measurement;
	}
	
	
	/**
	 * An unready measurement reports the string "undefined" instead of a float, so an unattached
	 * measurement is not mistaken for a zero distance.
	 */
	public StateValue getValue() {
		if( isInvalid() )
			return StateValueFactory.string("undefined");
		return StateValueFactory.real( measurement.getValue() );
	}
	
	
	public boolean isInvalid() {
		return !measurement.isReady();
	}
		
	
	public StateDomain getDomainObject() {
		return this.domainobj;
	}
	
	
	public StateConstants.ValueType getFixedValueType() {
		return StateConstants.ValueType.VAL_FLOAT;
	}

	public int getControlleeSetup() {
		return 1;
	}	
	
	
	/////////////
	
	
	private static class DefaultData extends StateData {

		private static final String CUSTOMTYPE = "measurementcontrol";

		DefaultData(String id, String nam) {
			super(id, nam);
			setVarType(CUSTOMTYPE); // use custom type
			setValueType("float");
			// dynamic, compliant, just one value
			DomainData domain = new DomainData(id, nam, Table.ContentType.CT_FLOAT);
			domain.setDynamic(true);
			domain.setCompliant(true);
			this.canBeNone = false;
			setDomain(domain);
		}
	}		
	
	
}
