package com.milaren.core.saveload.clipboard;

import com.milaren.core.ComponentState;
import com.milaren.core.api.BaseComponent;
import com.milaren.core.api.Configuration;
import com.milaren.core.saveload.SLComponent;
import com.milaren.core.saveload.SLComponentVar;
import com.milaren.core.saveload.SceneSaver;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Copies a component and all its sub-components into an {@link SLClip}.
 */
public class ComponentCopier {
	private final SceneSaver sceneSaver;

	private final Configuration configuration;

	public ComponentCopier(Configuration configuration, SceneSaver sceneSaver) {
		this.configuration = configuration;
		this.sceneSaver = sceneSaver;
	}

	/**
	 * The signature is the root's type ID, which is what clipMatches later tests.
	 */
	public ComponentClip copy(BaseComponent component) {
		if (null == component || !component.isComponent()) return null;
		SLClip slClip = createSLClip(component);
		return new ComponentClip(component.getTypeID(), slClip);
	}

	/**
	 * The reference must resolve to a ComponentState, or the cast fails.
	 */
	public SLClip copy(int componentReference) {
		ComponentState component = (ComponentState) configuration.getComponent(componentReference);
		return createSLClip(component);
	}

	/**
	 * Walks breadth-first from the given component. The LinkedHashMap keeps discovery order, so
	 * the root stays first and becomes number 1 once SLClip normalizes. A component reached twice
	 * keeps its first position, but its entry is overwritten.
	 */
	private SLClip createSLClip(BaseComponent component) {
		// search for all linked components!
		Queue<BaseComponent> components = new ConcurrentLinkedQueue<BaseComponent>();
		components.add(component);

		boolean forceRoot = true;
		// Link roles are ignored until the first sub link is seen. After that the flag stays false
		// for the rest of the walk.
		boolean skipLink = true;
		// process found components, make SLComponents and find connected
		// components.

		Map<String, SLComponent> clippedSLComponents = new LinkedHashMap<>();
		BaseComponent each = null;
		while ((each = components.poll()) != null) {
			SLComponent slComponent = SceneSaver.createSLComponent(each, forceRoot);
			forceRoot = false; // root is only the first component

			clippedSLComponents.put(slComponent.getID(), slComponent);

			for (SLComponentVar eachCV : filterClipRoles(slComponent.getSLComponentVars(), skipLink)) {
				if (eachCV.isSubLink()) {
					// The filter has already run with the old flag, so the change only affects
					// components polled later.
					skipLink = false; // at the first sub link, we are for sure
										// connected
				}
				int reference = eachCV.getReference();
				components.add(configuration.getComponent(reference));
			}
		};
		// The SLClip constructor renumbers the components 1..n in this map order.
		return new SLClip(clippedSLComponents.values());
	}

	/**
	 * Keeps only the master and free roles (skipping NONE roles, and link roles
	 * while skipLink is set) and puts the sub links last.
	 */
	private Collection<SLComponentVar> filterClipRoles(Collection<SLComponentVar> slRoles, boolean skipLink) {

		LinkedList<SLComponentVar> result = new LinkedList<>();
		for (SLComponentVar slRole : slRoles) {
			if (slRole.isNONE())
				continue; // never serialize the NONE stuff 
			if (!(slRole.isMaster() || slRole.isFree()))
				continue;
			if (slRole.isLink() && skipLink)
				continue;
			// Sub links go to the end, and every other role is pushed to the front. This means
			// non-sub-link roles come out in reverse input order, ahead of all sub links, and are
			// queued first.
			if (slRole.isSubLink()) {
				result.addLast(slRole);
			} else {
				result.addFirst(slRole);
			}
		}
		return result;
	}

}
