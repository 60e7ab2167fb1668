package com.milaren.core.frame.rack;

import com.milaren.core.ComponentState;
import com.milaren.core.api.Role;
import com.milaren.util.debug.DebugController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Navigates a rack as a 2D array
 */
public class RackNavigator {
	private static final Logger logger = LoggerFactory.getLogger(RackNavigator.class);

	private Rack rack;
	private RackValidator validator;

	/**
	 * @invisible
	 * @param rack
	 */
	RackNavigator(Rack rack, RackController rackController) {
		this.rack = rack;
		validator = new RackValidator(rackController);
	}

	/**
	 * @invisible
	 * @param col
	 * @param row
	 * @return
	 */
	public Rack.Slot getSlot(int col, int row) {
		// Positions are 1-based; returns null for any column/row outside the rack instead of
		// throwing.
		if(!rack.exist(Position.of(col, row)))
			return null;
		return rack.getColumn(col).getSlot(row);
	}

	/**
	 * @invisible
	 * @param r
	 * @return
	 */
	public Rack.Slot getSlot(Role r) {
		// TODO average time complexity of O(1) by mapping role -> slot when elements are added/removed or moved
		for (Rack.Slot s : slotIterable(Axis.Y)) {
			if(s.getRole().equals(r))
				return s;
		}
		logger.error(DebugController.DEV, "Requested non-rack role from rack.");
		return null;
	}

	/**
	 * @invisible
	 * @param elm
	 * @return
	 */
	public Rack.Slot getSlot(RackElement elm) {
		Role role = elm.getRole();
		return getSlot(role);
	}

	/**
	 * @invisible
	 * @param pos
	 * @return
	 */
	public Rack.Slot getSlot(Position pos) {
		return getSlot(pos.x, pos.y);
	}

	/**
	 * @invisible
	 * @param r
	 * @return
	 */
	public Position getPosition(Role r) {
		// An unknown role gives a null slot, which getPosition(Slot) rejects with
		// IllegalArgumentException.
		return getPosition(getSlot(r));
	}

	/**
	 * @invisible
	 * @param element
	 * @return
	 */
	public Position getPosition(RackElement element) {
		return getPosition(element.getRole());
	}

	/**
	 * @invisible
	 * @param slot
	 * @return
	 */
	public Position getPosition(Rack.Slot slot) {
		if(slot == null)
			throw new IllegalArgumentException("Slot must not be null");

		// Columns and rows are 1-based, and slots are matched by identity, not equals.
		for (int x = 1; x <= rack.getColumns().size(); x++) {
			Rack.Column c = rack.getColumn(x);
			for (int y = 1; y <= c.size(); y++) {
				if(c.getSlot(y) == slot)
					return Position.of(x, y);
			}
		}
		logger.error(DebugController.DEV, "Requested non-rack slot from rack.");
		return null;
	}


	/**
	 * @invisible
	 * @param componentSize
	 * @param start
	 * @param component
	 * @return
	 */
	public Position findClosestLegalPosition(Rectangle componentSize, Position start, ComponentState component, Collection<Position> skip) {

		// A hit in the same column wins; the row is searched only when the column yields nothing.
		Position position = findClosestLegalPositionSameColumn(componentSize, start, component, skip);

		if(position == null)
			position = findClosestLegalPositionSameRow(componentSize, start, component, skip);

		return position;
	}

	/**
	 * @invisible
	 * @param componentSize
	 * @param start
	 * @param component
	 * @return
	 */
	public Position findClosestLegalPosition(Rectangle componentSize, Position start, ComponentState component) {

		Position position = findClosestLegalPositionSameColumn(componentSize, start, component);

		if(position == null)
			position = findClosestLegalPositionSameRow(componentSize, start, component);

		return position;
	}

	/**
	 * @invisible
	 * @param componentSize
	 * @param start
	 * @param component
	 * @param skip
	 * @return
	 */
	public Position findClosestLegalPositionSameRow(Rectangle componentSize, Position start, ComponentState component, Collection<Position> skip) {
		return calculateClosestLegalPositionSameAxis(componentSize, start, component,  this::slotLeft, this::slotRight, skip);
	}

	/**
	 * @invisible
	 * @param componentSize
	 * @param start
	 * @param component
	 * @return
	 */
	public Position findClosestLegalPositionSameRow(Rectangle componentSize, Position start, ComponentState component) {
		return calculateClosestLegalPositionSameAxis(componentSize, start, component, this::slotLeft, this::slotRight, Collections.emptyList());
	}

	/**
	 * @invisible
	 * @param componentSize
	 * @param start
	 * @param component
	 * @return
	 */
	public Position findClosestLegalPositionSameColumn(Rectangle componentSize, Position start, ComponentState component) {
		return calculateClosestLegalPositionSameAxis(componentSize, start, component, this::slotAbove, this::slotBelow, Collections.emptyList());
	}

	/**
	 * @invisible
	 * @param componentSize
	 * @param start
	 * @param component
	 * @param skip
	 * @return
	 */
	public Position findClosestLegalPositionSameColumn(Rectangle componentSize, Position start, ComponentState component, Collection<Position> skip) {
		return calculateClosestLegalPositionSameAxis(componentSize, start, component, this::slotAbove, this::slotBelow, skip);
	}

	/**
	 * Walks alternately in both directions (f1, f2) from the start slot and returns the first position
	 * where the component can be inserted.
	 */
	private Position calculateClosestLegalPositionSameAxis(Rectangle componentSize, Position start, ComponentState component, Function<Rack.Slot, Rack.Slot> f1, Function<Rack.Slot, Rack.Slot> f2, Collection<Position> skip) {

		// The start slot itself is never tested, because each step moves before checking.
		Rack.Slot newSlotFunc1 = getSlot(start);
		Rack.Slot newSlotFunc2 = newSlotFunc1;

		// Toggles every pass, so f1 and f2 alternate one step at a time: f1 first, then f2. The
		// nearest slot on either side is tried first.
		boolean direction = false;

		// Ends only when both directions have walked off the rack; a side that is already null
		// just skips its turns.
		while(newSlotFunc1 != null || newSlotFunc2 != null) {
			direction = !direction;
			Rack.Slot newSlot;
			if(direction)
				newSlot = newSlotFunc1 = (newSlotFunc1 != null ? f1.apply(newSlotFunc1) : null);
			else
				newSlot = newSlotFunc2 = (newSlotFunc2 != null ? f2.apply(newSlotFunc2) : null);
			if(newSlot == null)
				continue;
			Position newPosition = getPosition(newSlot);

			// Matched with Position.equals; a null skip collection behaves as empty.
			if (skip != null && skip.contains(newPosition)) {
				continue; //not valid position
			}

			boolean canInsert = validator.canInsert(componentSize, newPosition, component);
			if(canInsert)
				return newPosition;
		}

		return null;
	}

	/**
	 * @invisible
	 * @param s
	 * @return
	 */
	public Rack.Slot slotAbove(Rack.Slot s) {
		return deltaSlot(s, 0, -1);
	}

	/**
	 * @invisible
	 * @param s
	 * @return
	 */
	public Rack.Slot slotBelow(Rack.Slot s) {
		return deltaSlot(s, 0, 1);
	}

	/**
	 * @invisible
	 * @param s
	 * @return
	 */
	public Rack.Slot slotLeft(Rack.Slot s) {
		return deltaSlot(s, -1, 0);
	}

	/**
	 * @invisible
	 * @param s
	 * @return
	 */
	public Rack.Slot slotRight(Rack.Slot s) {
		return deltaSlot(s, 1, 0);
	}

	/**
	 * @invisible
	 * @param s
	 * @param xDelta
	 * @param yDelta
	 * @return
	 */
	public Rack.Slot deltaSlot(Rack.Slot s, int xDelta, int yDelta) {

		// Throws if s is null or not in the rack; a target outside the rack returns null.
		Position pos = getPosition(s);
		Position posDerived = Position.of(pos.x + xDelta, pos.y + yDelta);

		Rack.Slot derivedSlot = getSlot(posDerived);

		return derivedSlot;
	}

	/**
	 * @invisible
	 * @param axis
	 * @return
	 */
	Iterable<Rack.Slot> slotIterable(Axis axis) {
		return makeIterable(axis == Axis.Y ? slotIteratorY() : slotIteratorX());
	}

	/**
	 * @invisible
	 * @return
	 */
	Iterable<Rack.Slot> slotIterable() {
		return makeIterable(slotIteratorY());
	}

	/**
	 * @invisible
	 * @return
	 */
	private Iterator<Rack.Slot> slotIteratorY() {

		// Walks column by column from column 1. It switches to the next column only when the
		// current column's iterator is exhausted and a later column exists. remove() does nothing.
		return new Iterator<Rack.Slot>() {

			private int currentCol = 1;
			private Iterator<Rack.Slot> it;

			@Override
			public boolean hasNext() {
				return getIterator().hasNext();
			}

			private Iterator<Rack.Slot> getIterator() {
				if(it == null) {
					it = rack.getColumn(currentCol).iterator();
				} else if(!it.hasNext() && currentCol < rack.getColumnCount()) {
					it = rack.getColumn(++currentCol).iterator();
				}
				return it;

			}

			@Override
			public Rack.Slot next() {
				return getIterator().next();
			}

			@Override
			public void remove() {
			}
		};
	}

	/**
	 * @invisible
	 * @return
	 */
	private Iterator<Rack.Slot> slotIteratorX() {

		// Row-major snapshot built up front. Positions that don't exist in a shorter column are
		// added as null.
		List<Rack.Slot> slots = new ArrayList<>();

		for (int r = 1; r <= rack.getRowCount(); r++) {
			for (int c = 1; c <= rack.getColumnCount(); c++) {
				slots.add(getSlot(c, r));
			}
		}
		return slots.iterator();
	}

	/**
	 * @invisible
	 * @param it
	 * @param <T>
	 * @return
	 */
	private static <T> Iterable<T> makeIterable(final Iterator<T> it) {
		// The same iterator is returned on every call, so the Iterable can be traversed only once.
		return () -> it;
	}

	/**
	 * @invisible
	 * @param startSlot
	 * @param size
	 * @return
	 */
	public Range2D<Rack.Slot> getRange(Rack.Slot startSlot, Rectangle size) {

		if(startSlot == null)
			throw new IllegalArgumentException("Slot must not be null");

		Position startPos = getPosition(startSlot);
		Range2D<Rack.Slot> srange = new Range2D<>();

		// Range indices are 0-based (row, col) relative to startSlot. Positions outside the rack
		// are left out, so the result can be smaller than size.
		for (int col = 0; col < size.width(); col++) {
			for (int row = 0; row < size.height(); row++) {
				Position pos = Position.of(startPos.x + col, startPos.y + row);
				if(rack.exist(pos))
					srange.put(row, col, getSlot(pos));
			}
		}
		return srange;
	}

	/**
	 * @invisible
	 * @param pos1
	 * @param pos2
	 * @return
	 */
	public Range2D<Rack.Slot> getRange(Position pos1, Position pos2) {

		Rack.Slot startSlot = getSlot(pos1);
		// Inclusive on both ends: pos1 (2,3) and pos2 (4,3) give width 3, height 1.
		Rectangle size = Rectangle.of(pos2.x - pos1.x + 1, pos2.y - pos1.y + 1);
		return getRange(startSlot, size);
	}

	/**
	 * @invisible
	 * @param elm
	 * @return
	 */
	public Range2D<Rack.Slot> getRange(RackElement elm) {

		return getRange(getSlot(elm), elm.getSize());
	}

	/**
	 * @invisible
	 * @return
	 */
	public Range2D<Rack.Slot> getRange() {

		return getRange(getFirstPosition(), getLastPosition());
	}

	/**
	 * @invisible
	 * @param range
	 * @return
	 */
	public Range2D<Rack.Slot> rightRange(Range2D<Rack.Slot> range) {

		return rightRange(range, range.getSize().width());
	}

	/**
	 * @invisible
	 * @param range
	 * @return
	 */
	public Range2D<Rack.Slot> rightRangeSingle(Range2D<Rack.Slot> range) {

		return rightRange(range, 1);
	}

	/**
	 * @invisible
	 * @param range
	 * @param width
	 * @return
	 */
	private Range2D<Rack.Slot> rightRange(Range2D<Rack.Slot> range, int width) {

		// The top-right slot of the range; the new range starts one column to its right with the
		// same height.
		Rack.Slot sRight = range.lastCol().firstRow().getFirst();

		Rack.Slot outside = slotRight(sRight);

		if(outside == null)
			return Range2D.NOT_FOUND;

		Rectangle size = range.getSize();
		size.setWidth(width);

		return getRange(outside, size);
	}

	/**
	 * @invisible
	 * @return
	 */
	private Position getFirstPosition() {

		return Position.of(1, 1);
	}

	/**
	 * @invisible
	 * @return
	 */
	private Position getLastPosition() {

		// Spans the available columns and rows, not necessarily all of them.
		return Position.of(rack.getAvailableColumns(), rack.getAvailableRows());
	}

	/**
	 * @invisible
	 * @param comp
	 * @param col
	 * @return
	 */
	public Position findEmptyPosition(ComponentState comp, int col) {

		// Takes the first available empty slot whose role accepts the component type. If there is
		// none, it falls back to the last available empty slot in the column; with no empty slot
		// it returns null.
		Role empty = null, emptyAndLegal = null;
		for (Rack.Slot s: rack.getColumn(col)) {
			if(!s.isAvailable())
				continue;
			Role r = s.getRole();
			if(!r.isNone()) {
				continue;
			}
			empty = r;
			if(r.isLegalValue(comp.getTypeID())) {
				emptyAndLegal = r;
				break;
			}

		}
		Role role = (emptyAndLegal != null ? emptyAndLegal : empty);

		return role == null ? null : getPosition(role);
	}

	/**
	 * @invisible
	 * @param newSize
	 * @param startSlot
	 * @return
	 */
	Range2D<Rack.Slot> requestRange(Rectangle newSize, Rack.Slot startSlot) {

		if(!SizeHelper.isValidSize(newSize)) {
			logger.error("Can't take up less than 1 slot");
			return Range2D.NOT_FOUND;
		}

		Range2D<Rack.Slot> range = getRange(startSlot, newSize);
		Rectangle rangeSize = range.getSize();

		// getRange drops positions off the rack, so a smaller range means the size doesn't fit
		// from this slot.
		if(!rangeSize.equals(newSize)) {
			return Range2D.NOT_FOUND;
		}

		return range;
	}

	/**
	 * @invisible
	 * @param newSize
	 * @param startSlot
	 * @param elm
	 * @param checkPosition
	 * @return
	 */
	public Range2D<Rack.Slot> findLegalInsertionRange(Rectangle newSize, Rack.Slot startSlot, RackElement elm, boolean checkPosition) {

		Range2D<Rack.Slot> range = requestRange(newSize, startSlot);

		if(validator.canInsert(range, elm.getComponent(), checkPosition)) {
			return range;
		}

		// Retries one slot further: up if the height changed, left if the width changed. This
		// repeats until a range fits or the neighbour is refused.
		Rack.Slot nextSlot = getNextSlot(startSlot, elm.getSize(), newSize);
		if(nextSlot != null) {
			return findLegalInsertionRange(newSize, nextSlot, elm, checkPosition);
		}


		return Range2D.NOT_FOUND;
	}

	/**
	 * @invisible
	 * @param startSlot
	 * @param actualSize
	 * @param newSize
	 * @return
	 */
	private Rack.Slot getNextSlot(Rack.Slot startSlot, Rectangle actualSize, Rectangle newSize) {
		if(actualSize == null)
			return null;

		// A height change takes precedence over a width change; an unchanged size gives no retry.
		boolean yChanged = newSize.get(Axis.Y) != actualSize.get(Axis.Y);
		boolean xChanged = newSize.get(Axis.X) != actualSize.get(Axis.X);
		if(yChanged) {
			return getNextSlotForY(startSlot, newSize);
		} else if(xChanged) {
			return getNextSlotForX(startSlot, newSize);
		}

		return null;
	}

	/**
	 * @invisible
	 * @param startSlot
	 * @param newSize
	 * @return
	 */
	private Rack.Slot getNextSlotForX(Rack.Slot startSlot, Rectangle newSize) {

		Rack.Slot nextSlot = slotLeft(startSlot);
		// The left neighbour is used only if newSize.height() slots going down from it are
		// unoccupied.
		if(!validator.isUnoccupied(nextSlot, this::slotBelow, newSize.height())) {
			return null;
		}

		return nextSlot;
	}

	/**
	 * @invisible
	 * @param startSlot
	 * @param newSize
	 * @return
	 */
	private Rack.Slot getNextSlotForY(Rack.Slot startSlot, Rectangle newSize) {

		Rack.Slot nextSlot = slotAbove(startSlot);
		// The slot above is used only if newSize.width() slots going right from it are unoccupied.
		if(!validator.isUnoccupied(nextSlot, this::slotRight, newSize.width())) {
			return null;
		}

		return nextSlot;
	}
}
