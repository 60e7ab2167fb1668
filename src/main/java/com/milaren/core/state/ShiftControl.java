/*
 * Moves a selection index back and forth over a copy of the controllee's domain, with one boolean
 * slot per domain entry marking which values are currently legal. Initialisation copies the domain
 * and resets the slots; update() refreshes the slots from the controllee's legal values and
 * resyncs the index with the current value. shift() steps by the given direction, wrapping when
 * cyclic or clamping at the ends otherwise, and with skip enabled keeps stepping past illegal or
 * rejected slots.
 */
package com.milaren.core.state;

import com.milaren.core.api.StateValue;
import com.milaren.core.constants.ControlType;
import com.milaren.core.proto.StateData;
import com.milaren.util.Selectable;
import com.milaren.util.debug.DebugController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends from SingleControl providing an interface for
 * Shifting a selection back and forth.
 * @see SingleControl
 */
public class ShiftControl extends SingleControl {
	private static final Logger logger = LoggerFactory.getLogger(ShiftControl.class);


	private final boolean cyclic;
	private final boolean skip;
	/**
	 * Position of the current value in the domain, or -1 when findIndex cannot match it.
	 */
	private int index = 0;

	/**
	 * Domain size, -1 until newDomain runs; setPos and calcIndex use it as the bound.
	 */
	private int max = -1;
	private List<StateValue> domain = null;
	private boolean[] slots = null;
	//TODO: Store last valid for "rewind"

	public ShiftControl(StateVector state, StateData se) {
		super(state, se);

		cyclic = se.cyclic;
		skip = se.skip;
	}

	@Override
	public ControlType getControlType() {
		return ControlType.SHIFTER;
	}

	@Override
	public void init() {
		super.init();

		// With no active controllee the domain and slots stay null, so update() returns early and
		// canShift() reports false.
		if(getControllee() == null || !getControllee().isActive()) {
			return;
		}
		reinit();
	}

	@Override
	public void reinit() {
		if(!isInitiated()) {
			logger.warn("called before init on : {}", this);
			return;
		}

		newDomain(getControllee().getDomain());
		update();
		super.reinit();
	}

	private void newDomain(Collection<StateValue> newDomain) {
		domain = new ArrayList<>(newDomain);
		max = newDomain.size();

		slots = new boolean[max];

		// Every slot starts legal until updateLegalSlots narrows them.
		for(int i = max-1; i >= 0; i--) {
			slots[i] = true;
		}
	}

	public void update() {
		if(!isInitiated()) return; //Probably not active..
		if(slots == null) return;

		updateLegalSlots();
		updateValue();
	}

	private void updateLegalSlots() {
		Collection<StateValue> vals = getControllee().getLegalValues();
		updateLegalSlots(vals);
	}
	private void updateLegalSlots(Collection<StateValue> legalValues)
	{
		// All slots are cleared first, so only values in the legal collection end up true; legal
		// values missing from the domain are logged and ignored.
		for(int count = 0;count < slots.length; count++) {
			slots[count] = false;
		}
		for(StateValue value : legalValues) {
			int ind = findIndex(value);

			if(ind < 0) {
				logger.error("value not in domain : {}", value);
				logger.debug(DebugController.NOTE, "domain is : {}", domain);
				continue;
			}
			slots[ind] = true;
		}
	}

	public int getPos() {
		return index;
	}
	public void setPos(int pos) {
		if(pos < 0 || pos >= max) {
			logger.error("position out of range : {}/{}", pos, max);
			return;
		}

		index = pos;
		super.setValue(domain.get(pos));
	}
	public boolean canShift(int dir) {
		if(slots == null || slots.length == 0) {
			logger.warn("canShift called on not ready control : {}", getID());
			return false;
		}

		// With skip, any other legal slot is enough when cyclic; otherwise it walks toward the
		// edge, e.g. index 2, dir -1, slots [true,false,false] checks 1 then 0 and returns true.
		if(skip) {
			if(cyclic) {
				for(int i = 0; i < slots.length; i++) {
					if(slots[i] && i != index) {
						return true;
					}
				}
				return false;
			} else {
				for(int t = index + dir; t >= 0 && t < slots.length; t += dir) {
					if(slots[t]) return true;
				}
				return false;
			}
		} else {
			// Without skip only the neighbour counts; at an edge of a non-cyclic control calcIndex
			// clamps back to index, so this returns false.
			int t = calcIndex(dir);
			if(t == index) 	return false;
			return slots[t];
		}
	}

	public void next() 	{ shift(1);	}
	public void previous() { shift(-1); }

	public void shift(int dir) {
		update();

		boolean end = false;
		boolean ok = false;
		int tries = 0;

		// The tries counter caps the loop at max steps, so a cyclic skip over all-illegal slots
		// still ends.
		while (!end && tries++ < max) {
			//If not skipping; this will be run only once
			if(!skip) end = true;

			int t = calcIndex(dir);

			if(t == index) {
				//If not cyclic we ran into a wall, or something is wrong
				//we'll break out anyway
				end = true;
				break;
			} else 	{
				//Make sure state is updated with the last valid position either way
				index = t;
			}

			if(slots[t]) {
				//End if it worked
				ok = super.setValue(domain.get(index));
				if(ok) end = true;
				else {
					if(skip) logger.debug(DebugController.NOTE, "shifted into an illegal slot - skipping to next");
					// A slot rejected by the superclass is marked illegal so later steps skip it.
					slots[t] = false;
				}
			}
		}
		// The index may have moved onto rejected positions, so it is resynced from the actual
		// current value.
		if(!ok) {
			logger.warn("could not find a legal slot - rewinding");
			setCurrentValue(getValue());
		}
	}

	/**
	 * Wraps or clamps only one step past an end, e.g. max 4, index 3, dir 1 gives 0 when cyclic
	 * and 3 otherwise.
	 */
	private int calcIndex(int dir) {
		int t = index + dir;

		if(cyclic) {
			if(t < 0) {
				t = max-1;
			} else if(t == max) {
				t = 0;
			}
		} else {
			if(t == max) {
				t = max-1;
			} else if(t < 0) {
				t = 0;
			}
		}
		return t;
	}

	public boolean setValue(StateValue value) {
		setCurrentValue(value);
		boolean flag = super.setValue(value);
		return flag;
	}
	/**
	 * The string must be resolved by the superclass first, so the index is taken from the
	 * resulting value.
	 */
	public boolean setValue(String value) {
		boolean flag = super.setValue(value);
		setCurrentValue(super.getValue());
		return flag;
	}

	public void updateValue()
	{
		if(!isInitiated() || controlling) return;
		setCurrentValue(getValue());
	}

	private void setCurrentValue(Selectable val)
	{
		index = findIndex(val);
	}

	private int findIndex(Selectable val) {
		if(domain == null) return -1;
		for(int i =0; i < domain.size(); i++) {
			if(val.equals(domain.get(i))) {
				return i;
			}
		}
		return -1;
	}
}
