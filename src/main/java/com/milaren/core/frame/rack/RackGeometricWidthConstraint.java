/*
 * Prunes the legal values of one column's geometric width variable. It keeps only candidates under
 * which every rack element covering that column still has a total geometric width that the
 * element's own geometric width variable allows. Elements whose slot range touches columnNumber
 * are collected first, then their legal widths are fetched through SizeHelper. Each candidate is
 * then checked by summing the widths of the columns an element spans, using the candidate in place
 * of this column's current width.
 */
package com.milaren.core.frame.rack;

import com.milaren.core.api.StateValue;
import com.milaren.core.frame.FrameConstraint;
import com.milaren.core.state.StateValueSet;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.value.StateValueUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RackGeometricWidthConstraint extends FrameConstraint<StateVar> {

	private static final Logger logger = LoggerFactory.getLogger(RackGeometricWidthConstraint.class);
	private int columnNumber;
	private RackController rackController;
	private Rack rack;
	private SizeHelper sizeHelper;

	RackGeometricWidthConstraint(RackController rackController, StateVar geometricWidth, int columnNumber) {
		super(rackController, geometricWidth);
		this.columnNumber = columnNumber;
		this.rackController = rackController;
		this.rack = rackController.getRack();
		this.sizeHelper = rackController.getSizeHelper();
	}

	@Override
	public void filterLegalValues(StateValueSet values) {

		// Only a discrete value set can be iterated and pruned. Any other set is logged and left
		// unchanged.
		if (!values.isDiscrete()) {
			logger.error("Non-discrete legalvalues on : {}", getVar());
			return;
		}

		Set<RackElement> rackElements = getRackElementForGeometricWidthCheck();
		Map<RackElement, List<StateValue>> rackElementsLegalGeometricWidths = getRackElementsGeometricWidths(rackElements);

		filterLegalValues(values, rackElementsLegalGeometricWidths);
	}

	private void filterLegalValues(
			StateValueSet values,
			Map<RackElement, List<StateValue>> rackElementsLegalGeometricWidths
	) {
		
		// Each element prunes the same list in turn, so a value survives only if it is legal for
		// every collected element.
		for(Map.Entry<RackElement, List<StateValue>> entry : rackElementsLegalGeometricWidths.entrySet()) {

			Iterator<StateValue> iterator = values.getList().iterator();
			while(iterator.hasNext()) {
				
				StateValue value = iterator.next();
				boolean isLegal = isLegalValue(value, entry.getKey(), entry.getValue());
				
				if(!isLegal) {
					iterator.remove();
				}
				
			}
		}
	}

	private boolean isLegalValue(StateValue value, RackElement rackElement, List<StateValue> rackElementsLegalGeometricWidths) {

		RackNavigator navigator = rackController.getNavigator();
		
		Position position = navigator.getPosition(rackElement.getRole());
		// The element spans columns x through x + width - 1. With x=2 and width 3 it covers 2, 3
		// and 4, and for columnNumber 3 the total is columnWidth(2) + candidate + columnWidth(4).
		int firstColumn = position.x;
		int lastColumn = firstColumn + rackElement.getSize().width() - 1;

		int totalRackElementGeometricWidth = 0;
		for(int i=firstColumn; i<=lastColumn; i++) {
			if (i == columnNumber) {
				// The candidate is parsed from its string form, so a non-integer value throws
				// NumberFormatException.
				totalRackElementGeometricWidth += Integer.parseInt(value.toString());
			} else {
				totalRackElementGeometricWidth += sizeHelper.columnWidth(i);
			}
		}

		List<Integer> legalValues = StateValueUtils.getIntegerValues(rackElementsLegalGeometricWidths);
		
		return legalValues.contains(totalRackElementGeometricWidth);
	}

	private Map<RackElement, List<StateValue>> getRackElementsGeometricWidths(Set<RackElement> rackElements) {

		Map<RackElement, List<StateValue>> result = new HashMap<RackElement, List<StateValue>>();
		
		for (RackElement elm : rackElements) {
			StateVar geometricSize = sizeHelper.getGeometricSizeVar(elm.getComponent(), Axis.X);
			List<StateValue> legalStateValues = geometricSize.getLegalValues();
			result.put(elm, legalStateValues);
		}

		return result;
	}

	private Set<RackElement> getRackElementForGeometricWidthCheck() {
		Set<RackElement> rackElements = new HashSet<RackElement>();

		RackNavigator navigator = rackController.getNavigator();
		
		for (RackElement elm : rack.getElements()) {

			Range2D<Rack.Slot> slotRange = navigator.getRange(elm);
			
			for (Rack.Slot slot : slotRange) {
				Position position = navigator.getPosition(slot);
				// The set keeps an element only once, even when several of its slots lie in this
				// column.
				if(position.x == columnNumber) {
					rackElements.add(elm);
				}
			}
			
		}
		return rackElements;
	}

}
