package com.milaren.core.facade;

import com.milaren.core.api.BaseComponent;
import com.milaren.core.api.StateHolder;
import com.milaren.core.facade.wrapper.WrapperComponent;
import com.milaren.util.Selectable;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

/**
 * Common view over both world components and subsystem components. Default navigation methods
 * resolve IDs through getConfiguration(), so it must be non-null whenever a parent or link-parent
 * ID is set.
 */
public interface FacadeComponent extends Selectable {

    /**
     * Get the wrapped {@link BaseComponent}. The default implementation returns null.
     *
     * @return the wrapped {@link BaseComponent}
     */
    default BaseComponent unwrap() {
        // Non-wrapper components have no underlying BaseComponent, so callers must check
        // canUnwrap() or handle null.
        return null;
    }

    /**
     * Passes the unwrapped {@link BaseComponent} to consumer if unwrapping is possible.
     *
     * @param consumer the consumer to which the unwrapped {@link BaseComponent} should be passed
     */
    default void canUnwrap(Consumer<BaseComponent> consumer) {
        if (canUnwrap()) {
            // Only WrapperComponent instances reach the consumer. It receives whatever unwrap()
            // returns, which is null under the default implementation.
            consumer.accept(unwrap());
        }
    }

    /**
     * Get whether this is a {@link FacadeComponent} that can be unwrapped, i.e. a {@link WrapperComponent}.
     * */
    default boolean canUnwrap() {
        // Decided by runtime type alone. An implementation that overrides unwrap() but is not a
        // WrapperComponent still reports false, and FacadeUtils.unwrapFacadeComponents then logs
        // it as an error instead of unwrapping it.
        return (this instanceof WrapperComponent);
    }

    /**
     * Get the Configuration this FacadeComponent is in.
     */
    FacadeConfiguration getConfiguration();

    /**
     * Get the actor id.
     */
    @Override
    String getID();

    /**
     * Get the actor name.
     */
    @Override
    String getName();

    /**
     * Get the actor description.
     */
    @Override
    String getDescription();

    /**
     * Get the holder type of this actor.
     */
    StateHolder.StateHolderType getHolderType();

    /**
     * Get the component type id of this actor.
     */
    String getTypeID();

    /**
     * Is this actor of the given type of actor?
     *
     * @param typeOfActor actor type
     * @return <code>true</code> if this actor is of the given type of actor
     */
    boolean isTypeOfActor(String typeOfActor);

    /**
     * Get the full type of actor of this actor.
     *
     * @return the full type of actor
     */
    String getFullTypeOfActor();

    boolean isComponent();

    boolean isGroup();

    boolean isWorld();

    /**
     * Get the actor id number.
     */
    int getIDNumber();

    /**
     * Get the WORLD to which this actor belongs.
     */
    FacadeConfiguration getWorld();

    /**
     * Get all actors of this group.
     */
    List<FacadeComponent> getGroupComponents();

    /**
     * Does the group contain a component with given id?
     *
     * @param id id of the component
     * @return true if {@code id} is in the group
     */
    boolean groupContains(String id);


    /**
     * Get the typename of this actor.
     *
     * @return typename
     */
    String getTypeName();

    /**
     * Get the type of actor of this actor.
     */
    String getTypeOfActor();

    /**
     * Get the role of this actor
     */
    String getRole();

    /**
     * Get the role path of this actor.
     *
     * @return role path
     */
    String getRolePath();

    /**
     * Get the ID of the parent component.
     */
    String getParentID();

    /**
     * Get the parent component of this actor.
     *
     * @return the parent component
     */
    default FacadeComponent getParent() {
        // The parent is looked up by ID on every call; no reference is kept. A null parent ID
        // gives null without a lookup, and an ID unknown to the configuration also gives null.
        // getParentID() is called twice, so it must return a stable value.
        return (getParentID() != null) ? getConfiguration().getComponent(getParentID()) : null;
    }

    /**
     * Get the ID of the linked parent to this component (if this is linked to a parent).
     */
    String getLinkParentID();

    /**
     * Get the linked parent component of this actor (if this is linked to a parent).
     *
     * @return the parent component
     */
    default FacadeComponent getLinkParent() {
        // Same resolution as getParent(), but through the link-parent ID. A component with no link
        // parent yields null.
        return (getLinkParentID() != null) ? getConfiguration().getComponent(getLinkParentID()) : null;
    }

    /**
     * Get the component corresponding to the given rolePath, starting from this component.
     *
     * @param rolePath role path to the component
     * @param required whether to log an error if the component has not been found
     * @return the component for the rolePath
     */
    FacadeComponent navigateRolePath(String rolePath, boolean required);

    /**
     * Get all descendants of this component
     *
     * @return all descendants of this component
     */
    List<FacadeComponent> getDescendants();

    /**
     * Get whether the actor is part of a cluster.
     */
    boolean isCluster();

    /**
     * Get the components this component is a cluster with.
     *
     * @return the clustered components
     */
    Collection<FacadeComponent> getClusterComponents();

    /**
     * Get all children in the structural hierarchy (not mesh).
     *
     * @return all children in the structural hierarchy
     */
    List<FacadeComponent> getChildren();

    /**
     * Gives whether {@code ancestor} is one of the ancestors of this component.
     */
    boolean isAncestor(FacadeComponent ancestor);

    /**
     * Get whether this component is a member of a link mesh.
     */
    boolean isSublinked();

    /**
     * Get whether this component is a child.
     */
    boolean isChild();

    /**
     * Get link mesh, i.e. other sub-linked components.
     *
     * @return components in link mesh
     */
    List<FacadeComponent> getLinkMesh();

    /**
     * Get the root of this component found by climbing the structure of the physical system.
     *
     * @return the structural root of this component
     */
    FacadeComponent getStructuralRoot();

    /**
     * Get the control with the given name.
     *
     * @param name control name
     * @return the control with given name
     */
    FacadeStateControl getControl(String name);

    /**
     * Is the control with the given name available?
     *
     * @param name control name
     * @return <code>true</code> if the control is available
     */
    boolean isAvailable(String name);

    /**
     * Is the control with the given name available, also taking non-public variables into account?
     *
     * @param name control name
     * @return <code>true</code> if the control is available
     */
    boolean isAvailableNonPublic(String name);

    /**
     * Get the control with the given name, also taking non-public variables into account.
     *
     * @param name control name
     * @return the control with given name
     */
    FacadeStateControl getControlNonPublic(String name);

    /**
     * Checks whether a variable with the given name exists.
     *
     * @param name variable name
     * @return <code>true</code> if the variable exists
     */
    boolean existVar(String name);

    /**
     * Gives whether {@code role} exists in the component.
     *
     * @param role Role by which to check for existence.
     * @return whether {@code role} exists
     */
    boolean existRole(String role);

    /**
     * Finds the variable a role is attached to.
     *
     * @param role role of the variable
     * @return the variable the role is attached to
     */
    String getRoleOf(String role);

}
