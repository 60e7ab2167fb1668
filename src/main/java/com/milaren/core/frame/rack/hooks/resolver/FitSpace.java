package com.milaren.core.frame.rack.hooks.resolver;

import com.milaren.core.api.Role;
import com.milaren.core.frame.rack.Axis;
import com.milaren.core.frame.rack.Position;
import com.milaren.core.frame.rack.Rack;
import com.milaren.core.frame.rack.RackController;
import com.milaren.core.frame.rack.RackElement;
import com.milaren.core.frame.rack.RackNavigator;
import com.milaren.core.frame.rack.RackValidator;
import com.milaren.core.frame.rack.Range2D;
import com.milaren.core.frame.rack.Rectangle;
import com.milaren.core.frame.rack.SizeHelper;
import com.milaren.core.frame.rack.hooks.HookContext;
import com.milaren.core.state.StateVar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resizes the element to the unoccupied space found in the range starting at
 * the element's slot, when the element can be inserted with the new size.
 */
public abstract class FitSpace implements Resolver {

	private static final Logger logger = LoggerFactory.getLogger(FitSpace.class);

	/**
	 * elementSize, elementSlot and elementRole are left to subclass constructors and must be set
	 * before execute runs.
	 */
	RackController rc;
	RackNavigator navigator;
	RackValidator validator;
	RackElement element;
	Rectangle elementSize;
	Rack.Slot elementSlot;
	Role elementRole;
	boolean isConflictSolved;

	public FitSpace(HookContext data, RackElement element) {
		this.rc = data.getRackController();
		this.element = element;
		this.navigator = rc.getNavigator();
		this.validator = rc.getValidator();

	}

	@Override
	public boolean execute() {
		Range2D<Rack.Slot> range = navigator.getRange(elementSlot, elementSize);

		List<Position> unoccupiedPositions = getUnoccupiedPositions(range, elementRole);

		Rectangle newElementSize = getNewElementSize(unoccupiedPositions);

		// No free slot in the range yields no new size, so the conflict stays unresolved.
		boolean canInsert = newElementSize == null ? false
				: validator.canInsert(newElementSize, elementSlot, element.getComponent());

		if (canInsert) {
			mutateRackElement(element, newElementSize);
			// FitSpaceMutate reads this to stop the process once the resize has succeeded.
			isConflictSolved = true;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @param range The range to inspect.
	 * @param elmRole The element role is necessary to check the
	 *            occupiedByOthers property.
	 * @return All the positions that are not occupied in the range specified.
	 */
	private List<Position> getUnoccupiedPositions(Range2D<Rack.Slot> range, Role elmRole) {
		if (range == null || range.isEmpty()) {
			return Collections.emptyList();
		} else {
			List<Position> unoccupiedPositions = new ArrayList<>();
			// A slot counts as free only if it is available and not occupied by others for this
			// role.
			range.forEach(slot -> {
				if (slot.isAvailable() && !slot.isOccupiedByOthers(elmRole)) {
					Position position = navigator.getPosition(slot);
					unoccupiedPositions.add(position);
				}
			});
			return unoccupiedPositions;
		}
	}

	/**
	 * Calculate the new size of the element, given the list of position
	 * available.
	 */
	private Rectangle getNewElementSize(List<Position> positions) {
		if (positions == null || positions.isEmpty()) {
			logger.error("list of positions is null or empty. Is not possible calculate the new element size.");
			return null;
		} else {
			TreeSet<Integer> occupiedRows = new TreeSet<>();
			TreeSet<Integer> occupiedColumns = new TreeSet<>();
			for (Position pos : positions) {
				occupiedRows.add(pos.y);
				occupiedColumns.add(pos.x);
			}

			// Width and height are the consecutive runs from the smallest column and row. For
			// example, columns {0,1} and rows {5,6,7,9} give 2 by 3.
			return Rectangle.of(getDimension(occupiedColumns), getDimension(occupiedRows));
		}
	}

	/**
	 * Calculate the length of the run of consecutive values starting from the
	 * smallest value of the set.
	 * 
	 * @param set a sorted set without duplicates.
	 */
	private int getDimension(TreeSet<Integer> set) {
		// set.first() needs a non-empty set, which getNewElementSize guarantees. The set is
		// sorted, so after a gap no later value equals previous + 1 and counting stops there:
		// {2,3,4,7} gives 3.
		int proveious = set.first();
		int size = 1;
		for (Integer dim : set) {
			if (dim == proveious + 1) {
				proveious = dim;
				size += 1;
			}
		}
		return size;
	}

	/**
	 * Both axes are written before geometry is recomputed once.
	 */
	private void mutateRackElement(RackElement elm, Rectangle newSize) {
		setSizeVariable(elm, Axis.X, newSize.width());
		setSizeVariable(elm, Axis.Y, newSize.height());
		rc.updateGeometricSizeVariables();
		this.rc.getOwner().getWorld().getCurrentComponent().showPicked(true);
	}

	private void setSizeVariable(RackElement elm, Axis axis, int value) {
		SizeHelper sizeHelper = rc.getSizeHelper();
		StateVar sizeVar = sizeHelper.getSizeVar(elm.getComponent(), axis);
		sizeVar.setValue(Integer.toString(value));
	}

	@Override
	public boolean allowContinueProcess() {
		return true;
	}
}
