/*
 * Adds drag and drop to a selection cursor that is bound to a component. On drag begin it builds a
 * visual context (cursor node, dragged node, and a copy hung under an offset transform in the
 * cursor's tree), stamps the drop object with a time-based drag id, can activate all drop points,
 * and registers two pick listeners. While dragging, the mouse-over listener records the component
 * and drop point under the pointer in fields that dragEnd reads. On drag end it drops only over a
 * legal drop point, then removes the copy, clears targets and listeners, and reattaches the cursor
 * to its component.
 */
package com.milaren.visual.cursor;

import com.milaren.core.ComponentBase;
import com.milaren.core.ComponentState;
import com.milaren.core.GenericComponent;
import com.milaren.core.Movable;
import com.milaren.core.api.BaseComponent;
import com.milaren.core.dnd.DropObject;
import com.milaren.core.dnd.TouchSensorDropPoint;
import com.milaren.core.event.PickEvent;
import com.milaren.core.event.PickEventListener;
import com.milaren.core.event.PickType;
import com.milaren.core.proto.CursorData;
import com.milaren.core.system.RuntimeEnvironment;
import com.milaren.util.debug.DebugController;
import com.milaren.util.geometry.CoordSys;
import com.milaren.visual.DragAndDropVisualContext;
import com.milaren.visual.GroupingNode;
import com.milaren.visual.TransformNode;
import com.milaren.visual.VisualController;
import com.milaren.visual.VisualHandle;
import com.milaren.visual.VisualNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * extends select cursor by drag and drop
 * 
 */
public class DragAndDropCursor extends SelectCursor {
	private static final Logger logger = LoggerFactory.getLogger(DragAndDropCursor.class);

	/**
	 * Read through the runtime environment with default "false"; Boolean.parseBoolean means only
	 * "true" (any case) turns it on.
	 */
	public static final String DND_ACTIVATE_ALL_DROPPOINTS = "dnd_activate_all_droppoints";

	private DragAndDropVisualContext visualContext = null;

	private DropObject<ComponentState> dropObject = null;
	private ComponentState targetComponent = null;
	private TouchSensorDropPoint targetDropPoint = null;
	/**
	 * Set only by mouseOverDropPoint and cleared by every other non-drag-end pick event, so it
	 * reflects the latest pick event alone.
	 */
	private boolean isMouseOverADropPoint = false;

	private MouseOverInListener mouseOverInListener = new MouseOverInListener();
	/**
	 * Registered only between dragBegin and dragEnd, routing the world's DRAG_END pick event into
	 * dragEnd.
	 */
	private PickEventListener dragEndListener = event -> {
		if (event.getType() == PickType.DRAG_END) {
			dragEnd();
		}
	};

	/**
	 * Only a ComponentState is wrapped as the drop object; for other components dropObject stays
	 * null.
	 */
	DragAndDropCursor(GenericComponent comp, CursorData data) {
		super(comp, data);
		if (comp instanceof ComponentState) {
			dropObject = new DropObject<>((ComponentState) comp);
		}
	}

	/**
	 * The argument is ignored; dragging is enabled unless the wrapped component's drag mode is
	 * NEVER.
	 */
	@Override
	void updateDragMode(ComponentState comp) {
		// parent component desides state of Dragmode
		setDragEnabled(dropObject.getObject().getDragMode() != ComponentBase.DragMode.NEVER);
	}

	@Override
	public Movable getMover() {
		return getStandardMover();
	}

	@Override
	protected void dragBegin() { // called on mouse down
		if (!dragEnabled)
			return;
		// The context must exist first, because addDropObjectVisualCopy and the visual controller
		// both read it.
		visualContext = createVisualContext();
		updateDragSessionId(dropObject);

		if (getActivateAllDropPointsParameter())
			world.activateAllDropPoints(dropObject);
		addEventListeners();

		addDropObjectVisualCopy();

		VisualController visualController = world.getVisualController();
		// The controller is told last, after the copy is already in the cursor's tree.
		visualController.dragBegin(visualContext);
	}

	@Override
	protected void dragEnd() { // called on mouse up
		if (!dragEnabled)
			return;
		logger.info(DebugController.DEV, "targetDropPoint: {}", targetDropPoint);
		// The drop runs before resetTarget, which deactivates and nulls targetDropPoint.
		if (canExecuteDropAction()) {
			dropComponent();
		}
		removeDropObjectVisualCopy();

		VisualController visualController = world.getVisualController();
		visualController.dragEnd(visualContext);

		// This clears every drop point; resetTarget then also deactivates the current target
		// component and drop point individually.
		if (getActivateAllDropPointsParameter())
			world.deactivateAllDropPoints();
		resetTarget();
		removeEventListeners();
		// Reattaching moves the cursor back to the component's handle (or world) position.
		attachVisuallyTo(dropObject.getObject(), true); // reattach cursor to the component
	}

	private DragAndDropVisualContext createVisualContext() {
		VisualNode dragCursor = getVisual().getRootHandle().getNode();
		VisualNode draggedComponent = dropObject.getObject().getVisual().getRootHandle().getNode();
		VisualNode draggedComponentCopy = createDropObjectVisualCopy(dropObject.getObject());
		return new DragAndDropVisualContext(dragCursor, draggedComponent, draggedComponentCopy);
	}

	private void updateDragSessionId(DropObject<ComponentState> obj) {
		// Millisecond wall-clock time, so two drags started within the same millisecond get the
		// same id.
		long dragId = System.currentTimeMillis();
		logger.debug(DebugController.DEV, "dragId: {}", dragId);
		obj.setDragId(dragId);
	}

	/**
	 * true if drop Action when dropped on droppoint
	 */
	private boolean canExecuteDropAction() {
		// All three must hold: the latest pick event hit a drop point, a drop point was
		// remembered, and that point itself allows the drop.
		return isMouseOverADropPoint && targetDropPoint != null && targetDropPoint.canDropLegally();
	}

	private void addEventListeners() {
		world.addPickedEventListener(mouseOverInListener);
		world.addPickedEventListener(dragEndListener);
	}

	private void removeEventListeners() {
		world.removePickedEventListener(mouseOverInListener);
		world.removePickedEventListener(dragEndListener);
	}

	private void resetTarget() {
		if (targetComponent != null) {
			targetComponent.deactivateDropPoints();
			targetComponent = null;
		}
		if (targetDropPoint != null) {
			targetDropPoint.deactivate();
			targetDropPoint = null;
		}
	}

	/**
	 * Created anew on each drag begin; kept so the copy is removed from the same parent it was
	 * added to.
	 */
	private GroupingNode dropObjectVisualCopyInsertionNode = null;

	private void addDropObjectVisualCopy() {
		dropObjectVisualCopyInsertionNode = getDropObjectVisualCopyInsertionNode();
		dropObjectVisualCopyInsertionNode.addChild(visualContext.getDraggedComponentCopy());
	}

	private void removeDropObjectVisualCopy() {
		dropObjectVisualCopyInsertionNode.removeChild(visualContext.getDraggedComponentCopy());
	}

	/**
	 * works only for components, not subgeometries.
	 * 
	 * @param comp
	 *            the Component (with its position of course)
	 * @return a copy of the component's root node, reset to identity coordinates if it is a TransformNode
	 */
	private VisualNode createDropObjectVisualCopy(ComponentState comp) {
		VisualHandle componentRootHandle = comp.getVisualComponent().getRootHandle();
		VisualNode visualNodeCopy = componentRootHandle.getNode().copy();

		// Resetting the copy to identity makes its placement relative to the cursor come only from
		// the offset node above it.
		if (visualNodeCopy instanceof TransformNode) {
			TransformNode tnode = (TransformNode) visualNodeCopy;
			tnode.setCoordinates(CoordSys.IDENTITY);
		}
		return visualNodeCopy;
	}

	private GroupingNode getDropObjectVisualCopyInsertionNode() {
		VisualHandle cursorRootHandle = getVisual().getRootHandle();
		// The cast requires the cursor's root node to be a GroupingNode, otherwise a
		// ClassCastException is thrown.
		GroupingNode cursorRootNode = (GroupingNode) cursorRootHandle.getNode();

		final CoordSys offset = getOffset();

		TransformNode offsetNode = getVisual().getVisualController().getNodeFactory()
			.createTransform(offset, "offsetnode");
		cursorRootNode.addChild(offsetNode);
		return offsetNode;
	}

	/**
	 * offset from cursor to dnd object you want add under it
	 * 
	 * @return offset from cursor positioning object to dnd object, i.e., moving offsetnodeCopy under cursorRootnode
	 */
	private CoordSys getOffset() {
		// inverse() and xform() are used for their effect on the object they are called on, since
		// their results are discarded; the returned value is the drop object's world placement
		// combined with the inverted cursor placement.
		ComponentState component = dropObject.getObject();
		CoordSys dropObjectGlobalPos = component.getWorldPlacement();

		CoordSys cursorGlobalPos = getCursorGlobalPosition(getData(), component);
		cursorGlobalPos.inverse();

		dropObjectGlobalPos.xform(cursorGlobalPos);
		return dropObjectGlobalPos;
	}

	private CoordSys getCursorGlobalPosition(CursorData cursorData, ComponentState comp) {
		// With a handle id, the placement of that geometry unit (index 0) is used; without one the
		// whole component's world placement is used and an info message is logged.
		if (cursorData.getHandleID() != null) {

			String geoUnitId = cursorData.getHandleID();
			return comp.getGeoUnitPlacement(geoUnitId, 0);
		} else {
			logger.info("the component: {} does not have handle. ", comp);
			return comp.getWorldPlacement();
		}
	}

	/**
	 * Drops the drop object on the current target drop point.
	 */
	private void dropComponent() {
		logger.info("dropComponent '{}' on '{}'", dropObject, targetDropPoint);
		// Reached only after canExecuteDropAction succeeded in dragEnd, so targetDropPoint is
		// non-null here.
		targetDropPoint.drop();
	}

	@Override
	protected void attachVisuallyTo(ComponentState comp, boolean attach) {
		// The cursor is always reparented under the world's root; comp only supplies the position
		// when attaching.
		VisualHandle parentHandle = world.getVisual().getRootHandle();
		attachVisuallyTo(parentHandle, attach);

		setRotationOffset(null); // clear rotation offset
		if (attach) {
			CoordSys globalcoords = getCursorGlobalPosition(getData(), comp);
			getMover().place(globalcoords.getPosition());
		}
		// The move calculator is reset on every reattach, with or without placement.
		resetMoveCalculator();
	}

	private boolean getActivateAllDropPointsParameter() {
		RuntimeEnvironment rte = world.getManager().getSystem();

		String configParameter = rte.getParameter(DND_ACTIVATE_ALL_DROPPOINTS, "false");
		return Boolean.parseBoolean(configParameter);
	}

	private class MouseOverInListener implements PickEventListener {

		@Override
		public void pickevent(PickEvent event) {
			// the drag end is seen by dragEnd, which needs the flag
			if (PickType.DRAG_END == event.getType())
				return;
			// Any pick event other than drag end clears the flag before the type check, so only a
			// MOUSEOVER_IN on a drop point sensor can set it again.
			isMouseOverADropPoint = false;
			if (PickType.MOUSEOVER_IN != event.getType())
				return;

			if (!event.getComponent().isComponent()) {
				logger.error(DebugController.DEV, "unimplemented - pickevent on World or other found : {}", event.getComponent());
				return;
			}
			// A sensor id equal to the component id means the pointer is over the component
			// itself; any other sensor is looked up as a drop point.
			if (isMouseOverComponent(event)) {
				mouseOverComponent(event);
			} else {
				mouseOverDropPoint(event);
			}
		}

		private void mouseOverComponent(PickEvent event) {
			ComponentState compState = (ComponentState) event.getComponent();
			// Drop points of the new component are activated once when it first becomes the
			// target; with all drop points active, the old target's points are left on.
			if (!compState.equals(targetComponent)) {
				// mouse over new component
				if (targetComponent != null && !getActivateAllDropPointsParameter())
					targetComponent.deactivateDropPoints();
				compState.activateDropPoints(dropObject);
				targetComponent = compState;
			}
			logger.debug(DebugController.DEV, "DnD MouseOver - found a component: {}", targetComponent);
		}

		private void mouseOverDropPoint(PickEvent event) {
			ComponentState compState = (ComponentState) event.getComponent();
			String sensorID = event.getSensorID();
			TouchSensorDropPoint dropPoint = compState.getDropPoint(sensorID);
			if (dropPoint != null) {
				logger.debug(DebugController.DEV, "DnD MouseOver - found a drop point: {}", dropPoint);
				isMouseOverADropPoint = true;
				// Only the reference changes here; the previously targeted drop point is not
				// deactivated.
				if (!dropPoint.equals(targetDropPoint))
					targetDropPoint = dropPoint;
			} else {
				// not related to DND!
				logger.debug(DebugController.DEV, "DnD MouseOver - found something irrelevant: {}", event);
			}

		}

		private boolean isMouseOverComponent(PickEvent event) {
			final BaseComponent comp = event.getComponent();
			final String sensorID = event.getSensorID();
			// For example, a component with id "c1" hit through sensor "c1" counts as the
			// component, while sensor "c1x" is treated as a drop point id.
			return comp.getID().equals(sensorID);
		}

	}

}
