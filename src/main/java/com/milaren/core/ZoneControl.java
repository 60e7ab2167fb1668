package com.milaren.core;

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
import com.milaren.util.debug.DebugController;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Control class for the component "Zone"
 * 
 */
public class ZoneControl extends EmptyControl {

	private static final Logger logger = LoggerFactory.getLogger(ZoneControl.class.getName());

	public static final String CUSTOMTYPE = "zonecontrol";

	// the possible values the control can hold
	private static final String[] ZONE_VALUES = { "Not_Shown", "Shown", "Flash", "Disable", "Error" };

	/**
	 * Returns the StateValue contained by this zone type based on the value name 
	 * @param name the name of the value
	 * @return the matching StateValue, or null if the name is not recognized
	 */
	private static StateValue zonevalue(String name) {
		// The index found in ZONE_VALUES is reused in ZONE_DOMAINLIST, so both must keep the same
		// order: Not_Shown, Shown, Flash, Disable, Error. A null name throws at name.equals.
		for (int i = 0; i < ZONE_VALUES.length; i++) {
			if (name.equals(ZONE_VALUES[i])) {
				return (StateValue) ZONE_DOMAINLIST.get(i);
			}
		}
		logger.error("value not recognized : {}", name);
		// An unknown name yields null. setValue(String) passes that on, and setValue(StateValue)
		// rejects it and returns false.
		return null;
	}

	/**
	 * System representation of the Zone state where the opening is not shown in the viewpoint
	 */
	public static final StateValue ZONE_NOT_SHOWN = StateValueFactory.string(ZONE_VALUES[0]);

	/**
	 * System representation of the Zone state where the opening is shown
	 */
	public static final StateValue ZONE_SHOWN = StateValueFactory.string(ZONE_VALUES[1]);

	/**
	 * System representation of the Zone state where the opening should be highlighted (flashed)
	 */
	public static final StateValue ZONE_FLASH = StateValueFactory.string(ZONE_VALUES[2]);

	/**
	 * System representation of the Zone state where the opening is totally hidden
	 */

	public static final StateValue ZONE_DISABLE = StateValueFactory.string(ZONE_VALUES[3]);
	/**
	 * System representation of the Zone state where the opening hides internal errors in the
	 * opening definition.
	 */
	public static final StateValue ZONE_ERROR = StateValueFactory.string(ZONE_VALUES[4]);

	/**
	 * The domain of the control
	 */
	private static final List ZONE_DOMAINLIST = new ArrayList(4);
	static {
		// Static fields initialise in textual order. This block must stay below the five
		// constants, or it would add nulls to the list.
		ZONE_DOMAINLIST.add(ZONE_NOT_SHOWN);
		ZONE_DOMAINLIST.add(ZONE_SHOWN);
		ZONE_DOMAINLIST.add(ZONE_FLASH);
		ZONE_DOMAINLIST.add(ZONE_DISABLE);
		ZONE_DOMAINLIST.add(ZONE_ERROR);
	}

	private final Zone zone;

	/**
	 * The current value of the control
	 */
	private StateValue value = ZONE_NOT_SHOWN;

	private final StateDomain domainobj;
	/**
	 * updateValue sets this false only for ZONE_NOT_SHOWN. setValue reads it to show a hidden zone
	 * again after a flash.
	 */
	private boolean shown = true;

	/**
	 * Creates a new ZoneControl, given a Zone an all necessary data
	 * 
	 * @param state
	 * @param stateData
	 * @param zone
	 */
	public ZoneControl(StateVector state, StateData stateData, Zone zone) {
		super(state, stateData);
		this.zone = zone;
		this.domainobj = StateDomain.createDomain(stateData.getDomain(), this);
	}

	@Override
	public ControlType getControlType() {
		return ControlType.ZONE;
	};

	@Override
	public StateConstants.ValueType getFixedValueType() {
		return StateConstants.ValueType.VAL_STRING;
	}

	@Override
	public int getControlleeSetup() { return 1; }

	@Override
	public StateDomain getDomainObject() { return domainobj; }

	/**
	 * Returns current value of this zone control.
	 * @return current value (StateValue) of this zone control
	 */
	@Override
	public StateValue getValue() { return value; }

	/**
	 * This is an identity comparison, so only the ZONE_ERROR constant itself counts as illegal.
	 */
	@Override
	public boolean isIllegal() { return value == ZONE_ERROR; }

	@Override
	public boolean setValue(StateValue value) {
		// Values are matched by identity, so only the five constants are recognised. An equal
		// StateValue built elsewhere, or null, ends in the invalid branch and returns false.
		logger.trace(DebugController.MARK, "setValue on {} : {}",zone.getID(), value);

		// addressed directly to internal zone object
		if (value == ZONE_NOT_SHOWN) {
			this.zone.show(false);
			this.updateValue(value);
			// Returning here skips the re-show step at the end, which would otherwise undo the
			// hide.
			return true;
		} else if (value == ZONE_FLASH) {
			// only let Zone flash
			this.zone.flash();
		} else if (value == ZONE_SHOWN) {
			this.zone.show(true);
			this.updateValue(value);
		} else if (value == ZONE_ERROR) {
			// ZONE_ERROR is stored, which makes isIllegal true, but the zone itself is left
			// unchanged.
			logger.warn("not implemented 'zone_error'");
			// set new value
			this.updateValue(value);
		} else if (value == ZONE_DISABLE) {
			logger.warn("not implemented 'zone_disable'");
			// ZONE_DISABLE is answered with true, yet neither the zone nor the stored value
			// changes.
			return true;
		} else {
			logger.error("invalid value : {}", value);
			return false;
		}

		// Only the flash branch can arrive here with shown false, because it does not call
		// updateValue. A zone hidden by ZONE_NOT_SHOWN is shown again while the stored value stays
		// ZONE_NOT_SHOWN.
		if (!shown) {
			this.zone.show(true);
		}
		return true;
	}

	@Override
	public boolean setValue(String value) {
		final StateValue sel = zonevalue(value);

		return this.setValue(sel);
	}

	/*
	 * Sets the current value of the control only
	 * 
	 */

	void updateValue(StateValue value) {
		// Stores the value without touching the zone, so it only mirrors a change the caller has
		// already applied, or chose not to apply.
		logger.trace(DebugController.MARK, "{} : {}","updateValue."+getID(), value);

		this.value = value;

		if (value == ZONE_NOT_SHOWN) {
			shown = false;
		} else {
			shown = true;
		}
	}

	/**
	 * Creates a dummy control description for the zone control
	 * 
	 * @param id
	 * @param name
	 * @return the dummy control description
	 */
	public static StateData getDefaultData(String id, String name) {
		return new DefaultData(id, name);
	}

	/**
	 * Dummy description for the zone control
	 */

	private static class DefaultData extends StateData {

		DefaultData(String id, String name) {
			super(name, id);
			this.setVarType(CUSTOMTYPE);
			this.setValueType("string");

			final DomainData domain = new DomainData(this.getID(), this.getName(),
					Table.ContentType.CT_STRING);
			// The domain lists the same five constants, in ZONE_VALUES order, that setValue
			// accepts.
			domain.setValueList(ZONE_DOMAINLIST);
			// canBeNone is false for this description.
			this.canBeNone = false;
			this.setDomain(domain);
		}
	}

}
