/*
 * Moves a component from its current parent role onto a target role as one drop step, and reports
 * whether the target accepts it. execute detaches the component first, remembering the role it
 * held, then attaches it to the target. When the target refuses, attach puts the component back on
 * the remembered role. isLegal asks the target once and caches the answer for every later call, so
 * a later change in the target is not re-checked.
 */
package com.milaren.core.dnd;

import com.milaren.core.ComponentBase;
import com.milaren.core.ComponentState;
import com.milaren.core.api.Role;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DisconnectConnectDropAction implements DropAction {
	private final static Logger logger = LoggerFactory.getLogger(DisconnectConnectDropAction.class);
	private final Role role;
	/**
	 * Role the component held before execute detached it. It stays null when the component had no
	 * parent, which leaves attach nothing to roll back to.
	 */
	private Role currentRole;
	private final ComponentState comp;
	private final long dragId;

	private boolean isCachePopulated = false;
	// do not access this when isCachePopulated is false
	private boolean cachedLegalValue = false;

	public DisconnectConnectDropAction(Role role, ComponentState comp, long dragId) {
		this.dragId = dragId;
		this.role = role;
		this.comp = comp;
	}
	@Override
	public boolean execute() {
		/* first disconnect component from
		 * parent, if attached.
		*/
		if (comp.hasParent()) {
			// Captured before disconnecting so attach can restore the component here if the target
			// refuses it.
			currentRole = comp.getParent().getStateVector().getRole(comp.getRole());
			disconnect(comp, (ComponentBase) comp.getParent());
		}
		/* now attach component to new role.
		*/
		return attach(this.role, this.comp);
	}

	private boolean disconnect(ComponentState cmp, ComponentBase parent) {
		boolean disconnected = cmp.disconnectFrom(parent);
		if (!disconnected) {
			logger.error("Failed disconnecting component {} from parent {}.", cmp, parent);
		}
		return disconnected;
	}
	private boolean attach(Role newRole, ComponentBase cmp) {
		boolean attached = newRole.setComponent(cmp);
		if (!attached) {
			/* the new role refused the component - try to put it
			 * back on the role it was taken from.
			 */
			logger.warn("Failed connecting to new role - attempting to restore previous role.");
			if (currentRole != null) {
				boolean rollBack = currentRole.setComponent(cmp);
				logger.warn("set component on previous role: {}. Rollback success: {}", currentRole, rollBack);
			}
		}
		return attached;
	}

	@Override
	public long getDragId() {
		return dragId;
	}

	@Override
	public boolean isLegal() {
		if (isCachePopulated) {
			logger.debug("CACHED VALUE {}", this);
			return cachedLegalValue;
		}
		cachedLegalValue = role.isLegalComponent(comp);
		logger.debug("CALCULATED VALUE {}", this);
		isCachePopulated = true;
		return cachedLegalValue;
	}
}
