package com.milaren.core.facade;

import com.milaren.core.GenericComponent;
import com.milaren.core.Manager;
import com.milaren.core.World;
import com.milaren.core.api.BaseComponent;
import com.milaren.core.api.Configuration;
import com.milaren.core.subsystem.SubSystem;
import com.milaren.core.subsystem.SubSystemManager;
import com.milaren.util.SelectableUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facade over a MilaRen configuration ("World"). The following attributes are accessible:
 * <ul>
 * <li>All components in the world</li>
 * <li>All generic components in the world</li>
 * <li>The MilaRen Manager</li>
 * <li>The MilaRen SubSystem Manager</li>
 * </ul>
 */
public class FacadeConfiguration {
    private static final Logger logger =
            LoggerFactory.getLogger("com.milaren.core.facade.FacadeConfiguration");

    private final Configuration configuration;

    public FacadeConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * Get all components in the world.
     */
    public List<FacadeComponent> getAllComponents() {
        // Every method that gathers components or managers casts to World. The constructor accepts
        // any Configuration, but only getComponent, getSelectableComponents, unwrap and
        // getWorldComponent work without the cast; the others throw ClassCastException for a
        // non-World.
        World world = (World) configuration;
        List<FacadeComponent> result = new ArrayList<>();
        // World components come first, then subsystem components. Subsystem components are already
        // FacadeComponents and are added without wrapping.
        result.addAll(FacadeUtils.getWrappersFromBaseComponents(world.getAllComponents()));
        result.addAll(getAllSubSystemComponents());
        return result;
    }

    /**
     * Get a list of all component IDs in the world.
     */
    public List<String> getAllComponentIDs() {
        return SelectableUtils.toStringList(getAllComponents());
    }

    /**
     * Get all generic components (that is, all components that are, in the native MilaRen API,
     * {@link com.milaren.core.GenericComponent}) in the world.
     */
    public List<FacadeComponent> getAllGenericComponents() {
        World world = (World) configuration;
        List<FacadeComponent> result = new ArrayList<>();
        result.addAll(FacadeUtils.getWrappersFromBaseComponents(world.getAllGenericComponents()));
        result.addAll(getAllSubSystemComponents());
        return result;
    }

    /**
     * Get a list of all generic component IDs in the world.
     */
    public List<String> getAllGenericComponentIDs() {
        return SelectableUtils.toStringList(getAllGenericComponents());
    }

    private List<FacadeComponent> getAllSubSystemComponents() {
        World world = (World) configuration;
        List<FacadeComponent> result = new ArrayList<>();
        for (SubSystem subSystem : world.getSubSystemManager().getSubSystems()) {
            result.addAll(subSystem.getComponents());
        }
        return result;
    }

    private FacadeComponent getSubSystemComponent(String id) {
        World world = (World) configuration;
        for (SubSystem subSystem : world.getSubSystemManager().getSubSystems()) {
            // Linear scan over every subsystem. The first match wins, so a duplicate ID resolves
            // to the earliest subsystem in getSubSystems() order.
            Optional<? extends FacadeComponent> fcomp = subSystem.getComponents().stream()
                    .filter(c -> c.getID().equals(id)).findFirst();
            if (fcomp.isPresent()) {
                return fcomp.get();
            }
        }
        return null;
    }

    /**
     * Get the component with the given id (wrapping the generic component). <br>
     * May return <code>null</code> if no such component exists.
     *
     * @param id id of the component
     * @return component with the id (or <code>null</code> if not found)
     */
    public FacadeComponent getComponent(String id) {
        BaseComponent component = configuration.getStateHolder(id);
        if (component != null) {
            // The world is searched before the subsystems, so a world component shadows a
            // subsystem component with the same ID. Every state holder is assumed to be a
            // GenericComponent.
            return ((GenericComponent) component).getWrapperComponent();
        } else {
            return getSubSystemComponent(id);
        }
    }

    /**
     * Get the components with the given id's (wrapping the generic component). Ids that are not found are skipped.
     *
     * @param list ids of the component
     * @return components with the id's (does not contain <code>null</code>)
     */
    public List<FacadeComponent> resolveComponents(Collection<String> list) {
        // Missing IDs are logged and skipped, so the result can be shorter than the input and
        // positions do not line up with it. A null list throws NullPointerException.
        List<FacadeComponent> result = new ArrayList<>(list.size());
        for (String compid : list) {
            FacadeComponent comp = getComponent(compid);
            if (comp == null) {
                logger.error("component '{}' not found", compid);
            } else {
                result.add(comp);
            }
        }
        return result;
    }

    /**
     * Get the selectable components.
     *
     * @return the selectable components
     */
    @Deprecated
    public List<FacadeComponent> getSelectableComponents() {
        return FacadeUtils.getWrappersFromBaseComponents(configuration.getSelectableComponents());
    }

    /**
     * @return returns the wrapped configuration
     */
    public Configuration unwrap() {
        return configuration;
    }

    /**
     * Get all generic components of the given type of actor.
     *
     * @param toa TYPE_OF_ACTOR
     * @return list of components with matching TYPE_OF_ACTOR
     */
    public List<FacadeComponent> getTOAComponents(String toa) {
        List<FacadeComponent> result = new ArrayList<>();
        // This includes subsystem components, because getAllGenericComponents appends them.
        for (FacadeComponent comp : getAllGenericComponents()) {
            if (comp.isTypeOfActor(toa)) {
                result.add(comp);
            }
        }
        return result;
    }

    /**
     * Get the structural roots of all components.
     *
     * @return the list of root components
     */
    public List<FacadeComponent> getRootComponents() {
        List<FacadeComponent> roots = new ArrayList<>();
        for (FacadeComponent element : getAllComponents()) {
            // Adds one root per component, without deduplication. Components that share a root
            // produce repeated entries, in getAllComponents() order.
            FacadeComponent root = element.getStructuralRoot();
            roots.add(root);
        }
        return roots;
    }

    /**
     * Get the world component of this configuration.
     */
    public FacadeComponent getWorldComponent() {
        return configuration.getWorldComponent().getWrapperComponent();
    }

    public Manager getManager() {
        return ((World) configuration).getManager();
    }

    public SubSystemManager getSubSystemManager() {
        return ((World) configuration).getSubSystemManager();
    }
}
