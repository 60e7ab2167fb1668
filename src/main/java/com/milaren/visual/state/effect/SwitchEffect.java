package com.milaren.visual.state.effect;

import com.milaren.core.api.StateValue;
import com.milaren.core.state.value.StateValueUtils;
import com.milaren.visual.SwitchNode;
import com.milaren.visual.VisualHandle;
import com.milaren.visual.VisualNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * the value of the state variable determines which of the switch node's children is active.
 *
 *Thus, all children are disabled, except the index'th.
 *
 *
 */
public class SwitchEffect extends VisualEffect {

	private final static Logger	logger	= LoggerFactory.getLogger(SwitchEffect.class.getName());

	/**
	 * 
	 * true if the variable is boolean
	 *  
	 */
	private final boolean			boolType;

	
	public SwitchEffect(VisualHandle[] handles, boolean booltype) {
		super(handles);
		this.boolType = booltype;
	}

	
	
	/**
	 * boolean-type:
	 * 
	 * - StateValue.FALSE means -1 - (no node appears)
	 * - StateValue.TRUE means 0
	 * otherwise;
	 * if value <= 0, then -1; else 0
	 * 
	 * @param value
	 * @return the index of the child to switch on
	 */
	private int getValueInt(StateValue value) {
		int intValue;
		if (boolType) {
			// Compared by identity with the shared TRUE and FALSE constants.
			if (value == StateValue.FALSE) {
				intValue = -1;
			}
			else if (value == StateValue.TRUE) {
				intValue = 0;
			}
			else {
				// Any other value: positive shows child 0, zero or negative shows none; e.g. 3
				// gives 0, 0 gives -1.
				int temp = StateValueUtils.getInt(value);
				if (temp <= 0)
					intValue = -1;
				else
					intValue = 0;
			}
		} // end boolType
		else {
			// Integer switches pass the value through as the child index, e.g. 2 selects the third
			// child.
			intValue = StateValueUtils.getInt(value);
		}
		return intValue;
	}

	@Override
	
	public boolean processChange(StateValue value) {
		// NONE switches every handle to -1 before any integer conversion is attempted.
		if (value == StateValue.NONE)
			return processNone();
		int intValue = getValueInt(value);
		updateHandles(intValue);
		return true;
	}

	private boolean processNone() {
		updateHandles(-1);
		return true;
	}

	private void updateHandles(int i) {
		for (VisualHandle handle : getHandles()) {
			if (handle.isReady()) {
				VisualNode node = handle.getNode();
				// Only ready handles on switch nodes are updated; others are skipped, and true is
				// still returned.
				if (!(node instanceof SwitchNode)) {
					logger.error("The node='{}' pointed to by the handle='{}' is not a switch", node.nodeInfo(),
							handle.getID());
				}
				else {
					SwitchNode snode = (SwitchNode) node;
					snode.switchOn(i);
				}
			}
		}
	}

}
