/*
 * Watches the state variables a subsystem's signature depends on and exposes the chains, TOA
 * variables and TOA holder IDs it is built from. The constructor resolves the owner and its world
 * group, attaches a TypicalsListener to the optional typical-list variable, and registers
 * IsDirtyListener instances on the owner's chain sources and TOA variables and on the world
 * group's TOA variables. The listeners map is shared state: it drives deregistration on component
 * removal and in cleanUp, and its stored variable collections are what the TOA getters filter.
 */
package com.milaren.core.subsystem;

import com.milaren.core.api.BaseComponent;
import com.milaren.core.api.Component;
import com.milaren.core.connection.chain.ChainData;
import com.milaren.core.event.StructureAdapter;
import com.milaren.core.event.StructureEvent;
import com.milaren.core.state.StateListener;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.StateVectorImpl;
import com.milaren.core.state.custom.TOAGroupVar;
import com.milaren.core.subsystem.data.providers.ChainDataProvider;
import com.milaren.core.subsystem.data.providers.TOADataProvider;
import com.milaren.core.subsystem.listeners.IsDirtyListener;
import com.milaren.core.subsystem.listeners.ListenerHelper;
import com.milaren.core.subsystem.listeners.TypicalsListener;
import com.milaren.util.Pair;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates an logical grouping of all objects and variables that should be observed to generate the containers
 * signature.
 *
 */
public class EnvironmentGenerator {
	private final static Logger logger = LoggerFactory.getLogger(EnvironmentGenerator.class);

	private final BaseComponent owner, worldGroup;

	private final SubSystem subsystem;

	private final Optional<StateVar> typicalListVariable;
	private final Optional<TypicalsListener> typicalsListener;

	/**
	 * One entry per watched component, pairing its listener with the exact variables it was
	 * registered on, so removal detaches from the same collection.
	 */
	private final HashMap<BaseComponent, Pair<StateListener, Collection<? extends StateVar>>> listeners = new HashMap<>();

	public EnvironmentGenerator(SubSystem subsystem, SubSystemParser parser) {
		owner = subsystem.getOwner();
		// Must be assigned before the map call below, because the lambda runs immediately and
		// reads this.subsystem.
		this.subsystem = subsystem;
		worldGroup = owner.getWorld().getWorldGroup();

		typicalListVariable = SubSystemParser.lookupVariable(owner, parser.parseTypicalListVarID());
		typicalsListener = typicalListVariable.map(v -> {
			final TypicalsListener tl = new TypicalsListener(this.subsystem);
			v.addListener(tl);
			return tl;
		});
		setupStructureEventsListener();
		setupVariableListeners();
	}

	private void setupVariableListeners() {
		final Set<StateVar> ownerVars = new HashSet<>();
		ownerVars.addAll(ChainDataProvider.getChainSources(subsystem));
		ownerVars.addAll(TOADataProvider.getToaVars(owner));

		listenForChanges(owner, ownerVars);

		// The world group is watched only on its TOA variables, not on its chain sources.
		listenForChanges(worldGroup, TOADataProvider.getToaVars(worldGroup));
	}

	private void setupStructureEventsListener() {
		// On component removal, its listeners are detached; components never passed to
		// listenForChanges are ignored.
		owner.getWorld().addStructureListener(new StructureAdapter() {

			@Override
			public void removedComponent(StructureEvent e) {
				final Component component = e.getComponent();
				ignoreChanges(component);
			}
		});
	}

	public Collection<ChainData> getChains() {
		return ChainDataProvider.getOutputChains(subsystem);
	}

	public Set<String> getToaHolderIDs() {
		final Set<String> holders = new HashSet<>();
		holders.add(owner.getID());
		holders.add(worldGroup.getID());
		// Being a set, holder IDs shared by the owner, world group or typicals collapse to one
		// entry.
		typicalsListener.ifPresent(tl -> tl.getTypicals().stream().forEach(t -> holders.add(t.getID())));
		return holders;
	}

	public Collection<TOAGroupVar> getClusterToaVars() {
		return getToaVars(owner);
	}

	public Collection<TOAGroupVar> getTypicalsToaVars() {
		// Flattens the typicals' nested TOA variable collections into one set; without a
		// typical-list variable the result is an empty set.
		return (Collection) typicalsListener.map(tl -> tl.getToaVars().stream().flatMap(vs -> vs.stream())
				.collect(Collectors.toSet())).orElse(new HashSet<>());
	}

	public Collection<TOAGroupVar> getWorldGroupToaVars() {
		return getToaVars(worldGroup);
	}

	private Collection<TOAGroupVar> getToaVars(BaseComponent component) {
		// Filters the variables stored at registration time, so a component with no listener entry
		// yields an empty set.
		return listeners.containsKey(component)
				? listeners.get(component).second().stream().filter(v -> TOADataProvider.isToaVar(v))
						.map(v -> (TOAGroupVar) v).collect(Collectors.toSet())
				: new HashSet<>();
	}

	private void ignoreChanges(Component component) {
		if (!listeners.containsKey(component))
			return;

		final Pair<StateListener, Collection<? extends StateVar>> pair = listeners.get(component);
		ListenerHelper.removeListener(pair.first, pair.second);
		listeners.remove(component);
	}

	void listenForChanges(BaseComponent component, Collection<? extends StateVar> variables) {
		// The first registration wins: a later call with different variables for the same
		// component is logged and dropped.
		if (listeners.containsKey(component)) {
			logger.info("Already listening on variables on component '{}'", component.getID());
			return;
		}

		final StateListener listener = new IsDirtyListener(component.getID(), subsystem);

		ListenerHelper.registerListener(listener, variables);

		final Pair<StateListener, Collection<? extends StateVar>> pair = new Pair<>(listener, variables);

		listeners.put(component, pair);
	}

	void listenForChanges(BaseComponent component) {
		// Watches every state variable of the component; its state vector must be a
		// StateVectorImpl, or the cast throws ClassCastException.
		final Collection<StateVar> vars = ((StateVectorImpl) component.getStateVector()).getStateVariables();
		listenForChanges(component, vars);
	}

	public void cleanUp() {
		// Detaches the typicals listener, then every variable listener, and empties the map so
		// ignoreChanges becomes a no-op.
		typicalListVariable.ifPresent(v -> typicalsListener.ifPresent(tl -> v.removeListener(tl)));

		listeners.values().stream()
				.forEach(pair -> ListenerHelper.removeListener(pair.first, pair.second));
		listeners.clear();

	}
}
