package com.milaren.core.api;

import com.milaren.core.GeoHolder;
import com.milaren.core.event.StructureListener;
import com.milaren.core.state.StateVector;

/**
 * An interface defining the access to basic common stuff of a
 * component of type "product" or a group of components.
 */

public interface BaseComponent
	extends StateHolder, GeoHolder  {

	/**
	 * Returns the statevector associated with this component
     * @return the StateVector.
     */
    @Override
	StateVector getStateVector();

	/**
	 * Returns true if this component is of the given type or subtype.
     * @param id
     * @return {@code true} if this component is of the given type or subtype.
     */
    boolean isTypeOfActor(String id);

	/**
	 * Returns a string describing this component.
     * @return a string describing this component.
     */
    @Override
    String getDescription();

	/**
	 * Returns the type identifier.
     * @return the type identifier.
     */
    @Override
    String getTypeID();

	/**
	 * Returns the full type of actor.
     * @return the full type of actor.
     */
    String getFullTypeOfActor();

	/**
	 * Returns the holder type (component, group or world).
     * @return the holder type (component, group or world).
     */
    @Override
    StateHolderType getHolderType();

	/**
	 * Tells if this is a component.
     * @return {@code true} if this is a component.
     */
    boolean isComponent();

	/**
	 * Tells if this is a group.
     * @return {@code true} if this is a group.
     */
    boolean isGroup();

	/**
	 * Tells if this is the world.
     * @return {@code true} if this is the world.
     */
    boolean isWorld();

	/**
	 * Tells if this is being reset.
     * @return {@code true} if this is being reset.
     */
    @Override
    boolean isResetting();

	/**
	 * Returns id associated with this object.
     * @return id associated with this object.
     */
    int getIDNumber();

	/**
	 * Redeclared from a superinterface with the same signature. Each listener added here is
	 * removed through removeStructureListener.
	 */
	@Override
	void addStructureListener(StructureListener listener);

	@Override
	void removeStructureListener(StructureListener listener);

	/**
	 * Typed as the concrete com.milaren.core.World rather than an interface of this package, so
	 * implementers return that class or a subclass.
	 */
	com.milaren.core.World getWorld();

	/**
	 * Returns the active-sensor of this holder if any.
	 */
	String getActiveSensor();
}
