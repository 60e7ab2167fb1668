/*
 * Rebuilds a stored clip as new components in the world and attaches its root to a component, to a
 * role, or at a fixed free position. Every public paste first calls createComponentCopy, which
 * disables geometry, loads the clip starting at a unique number from the world, and keeps the
 * renumbered components in slConfiguration. When attaching fails, rollBack deletes those
 * components again. postPaste runs the loader's post-load step whether the paste succeeded or
 * failed. slConfiguration is shared between createComponentCopy and rollBack, so a copy must be
 * created before any rollback.
 */
package com.milaren.core.saveload.clipboard;

import com.milaren.core.ComponentBase;
import com.milaren.core.ComponentMove;
import com.milaren.core.ComponentState;
import com.milaren.core.World;
import com.milaren.core.api.BaseComponent;
import com.milaren.core.api.Component;
import com.milaren.core.api.Role;
import com.milaren.core.api.StateControl;
import com.milaren.core.saveload.SLComponent;
import com.milaren.core.saveload.SLConfiguration;
import com.milaren.core.saveload.SceneLoader;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.StateElement;
import com.milaren.core.state.custom.LineInsertControl;
import com.milaren.util.debug.DebugController;
import com.milaren.util.geometry.CoordSys;
import com.milaren.util.geometry.Vector3f;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComponentPaster {
	private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.saveload.clipboard.ComponentPaster");

	private final SceneLoader sceneLoader;

	private final World world;

	/**
	 * Built in createComponentCopy from the clip renumbered for this paste; rollBack walks its
	 * ordered components to find what to delete.
	 */
	private SLConfiguration slConfiguration;

	public ComponentPaster(World world, SceneLoader sceneLoader) {
		this.world = world;
		this.sceneLoader = sceneLoader;
	}

	/**
	 * paste "somewhere"
	 * @param clip
	 */
	public void pasteFree(SLClip clip) {
		logger.info(DebugController.KEYIN, "Starting to paste clip freely");

		ComponentBase componentCopy = createComponentCopy(clip);
		pasteFree(componentCopy);
		
		logger.info(DebugController.KEYOUT, "Succesfully pasted clip freely");
	}

	private void pasteFree(ComponentBase component) {
		// The cast requires the pasted root to be a ComponentMove.
		ComponentMove pastedComponent = (ComponentMove)component;
		
		Vector3f orgPos = pastedComponent.getWorldTranslation();
		
		// move to next area, very debug-ish..
		Vector3f newPos = new Vector3f(100.0F, 0.0F, 100.0F);
		// relative is computed from the original world position and the fixed target (100, 0, 100)
		// via subThis, and is applied through the mover after placement.
		Vector3f relative = new Vector3f(orgPos);
		relative.subThis(newPos);
		
		// The component keeps its existing orientation. postPaste runs here, before the relative
		// move and the pick.
		world.placeInWorld(pastedComponent, new CoordSys(newPos, pastedComponent.getWorldOrientation()));
		postPaste();
		
		pastedComponent.getMover().move(relative.toFloatArray());
		pastedComponent.pick();			
	}

	
	public void paste(SLClip clip, BaseComponent compToPasteOn) {
		logger.info(DebugController.KEYIN, "Starting to paste clip onto component {}", compToPasteOn);
		
		ComponentState componentToPasteOn = (ComponentState) compToPasteOn;
		ComponentBase pastedComponent = createComponentCopy(clip);

		// The target's line-insert control is tried first; otherwise the copy connects directly to
		// the target.
		boolean connected = paste(componentToPasteOn, pastedComponent);

		if (!connected) {
			logger.error("Cannot paste {} on {}", pastedComponent, componentToPasteOn);
			// Deletes the pasted components; postPaste below still runs after a failure.
			rollBack();
		}

		postPaste();

		if (connected) {
			// Sensors are triggered only on success, and only after postPaste.
			world.getMotionManager().triggerSensors();
			pastedComponent.pick();
			logger.info(DebugController.KEYOUT, "Succesfully pasted clip with rootcomponent={} onto component ={}", pastedComponent, compToPasteOn);
		} else {
			logger.info(DebugController.KEYOUT, "Failed to past clip with rootcomponent={} onto component ={}", pastedComponent, compToPasteOn);
		}

	}

	private boolean paste(ComponentState componentToPasteOn, ComponentBase pastedComponent) {
		
		LineInsertControl control = getLineInsertControl(componentToPasteOn);

		// The line-insert path is taken only when the control accepts the pasted component's type
		// data; otherwise this falls back to connectTo.
		if (control != null && control.isLegalValue(pastedComponent.getTypeData())) {
			return pasteUsingLineInsertControl(control, pastedComponent);
		}

		return pastedComponent.connectTo(componentToPasteOn);
	}

	private boolean pasteUsingLineInsertControl(LineInsertControl control, ComponentBase pastedComponent) {
		
		return control.insertAndFinish(pastedComponent);

	}

	/**
	 * Returns the first public control whose value type is VAL_COMPONENT and that is a
	 * LineInsertControl, or null when there is none.
	 */
	private LineInsertControl getLineInsertControl(ComponentState component) {
		Collection<StateControl> v = component.getStateVector().getPublicList();

		for (StateControl ctr : v) {
			if (ctr.getValueType() == StateConstants.ValueType.VAL_COMPONENT) {
				if (ctr instanceof LineInsertControl) {
					return (LineInsertControl) ctr;
				}
			}
		}
		return null;
	}


	public void paste(SLClip clip, Role role, boolean pickComponent) {
		logger.info(DebugController.KEYIN, "Starting to paste clip onto role {}", ((StateElement) role).getFullID());
		ComponentBase pastedComponent = createComponentCopy(clip);

		// A false result from setComponent means the role rejected the copy, which triggers
		// rollBack.
		boolean connected = role.setComponent(pastedComponent);

		if (!connected) {
			logger.error("Cannot paste {} on {}", pastedComponent, role);
			rollBack();
		}

		postPaste();

		if (connected) {
			// Unlike pasting onto a component, this path triggers no sensors, and picking is
			// optional.
			if (pickComponent) pastedComponent.pick();
			logger.info(DebugController.KEYOUT, "Succesfully pasted clip with rootcomponent={} onto role ={}", pastedComponent, ((StateElement) role).getFullID());
		} else {
			logger.info(DebugController.KEYOUT, "Failed to past clip with rootcomponent={} onto role ={}", pastedComponent, ((StateElement) role).getFullID());

		}
	}

	private ComponentBase createComponentCopy(SLClip clip) {
		// offset is where the loader places the clip. The root is then fetched at offset itself,
		// while renumber receives offset - 1 so that slConfiguration matches the loaded object
		// numbers.
		int offset = world.getUniqueNumber();
		prePaste();
		sceneLoader.loadClip(clip, offset);
		slConfiguration = new SLConfiguration(null, null, null, null, null, null, clip.renumber(offset - 1), null, null, null);
		ComponentBase pastedComponent = (ComponentBase) world.getComponent(offset);
		// Sensor events are switched on before the root is attached, so the attach steps in the
		// callers run with sensors enabled.
		world.enableSensorEvents(true);
		return pastedComponent;
	}

	private void rollBack() {
		// try to delete all traces as good as possible!
		for (SLComponent each : slConfiguration.getOrderedComponents()) {
			// Lookups that find nothing are skipped, and the loop continues deleting the remaining
			// components.
			Component componentToDelete = world.getComponent(each.getObjectNr());
			if (componentToDelete == null)
				continue;
			// TODO: hmm, delete makes delete, does it really cleans up it the
			// paste action was only partly done?
			world.deleteFromWorld(componentToDelete);
		}
	}

	private void prePaste() {
		world.disableGeometry();
	}

	private void postPaste() {
		sceneLoader.postLoad();
	}

}
