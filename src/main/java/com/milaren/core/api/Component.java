package com.milaren.core.api;

import java.util.Collection;
import java.util.List;

/**
 * A component is any part of a system with its roles set. This interface
 * allows direct access to a component's including and attached components.
 * 
 */
public interface Component extends StateValue, BaseComponent {

	/**
	 * Returns the type name.
     * @return the type name.
     */
    String getTypeName();

	/**
	 * Returns type of actor for this component.
     * @return type of actor for this component.
     */
    String getTypeOfActor();

	/**
	 * Returns the role.
     * @return the role.
     */
    String getRole();

	/**
	 * Returns the role path.
     * @return the role path.
     */
    String getRolePath();

	/**
	 * Returns the parent id.
     * @return the parent id.
     */
    String getParentID();

	/**
	 * Returns the parent.
     * @return the parent.
     */
    BaseComponent getParent();

	/**
	 * Returns the link parent.
     * @return the link parent.
     */
    BaseComponent getLinkParent();

	/**
	 * Returns the geometrical root this component belongs to.
     * @return the geometrical root this component belongs to.
     */
    BaseComponent getGeometricRoot();

	/**
	 * Returns the result of a navigation over this component
	 * along the given rolepath. 
     * @param rolepath
     * @param required
     * @return the result of a navigation over this component
	 * along the given rolepath. 
     */
    BaseComponent navigateRolePath(String rolepath, boolean required);

	/**
	 * Returns a list of all components including directly and indirectly
	 * attached components to this structure.
     * @return a list of all components including directly and indirectly
	 * attached components to this structure.
     */
    List<Component> getDescendants();

	/**
	 * Returns true if this component is focused on.
     * @return true if this component is focused on.
     */
    boolean isCluster();

	/**
	 * Returns a collection of all components related to this.
     * @return a collection of all components related to this.
     */
    Collection<Component> getClusterComponents();

	/**
	 * Returns a list of all children of this structure.
     * @return a list of all children of this structure.
     */
    List<Component> getChildren();

	/**
	 * Examines if this component can be physically removed.
	 * This depends on if it is defined as not deletable and
	 * if it is related to other components or not.
     * @return true if the component can be physically removed.
     */
    boolean canDelete();

	/**
	 * Disconnects this component from structure by setting its
	 * corresponding role to "none". If this has form-links to
	 * its new parent (i.e. other components which are dependent 
	 * on it being in a structure), these will be removed.
     * @param roleID The role to be disconnected.
     * @return {@code true} if successful.
     */
    boolean disconnectRole(String roleID);

	/**
	 * Tests if given component is an ancestor to this.
     * @param holder the possible ancestor
     * @return {@code true} if the given component is an ancestor to this.
     */
    boolean isAncestor(BaseComponent holder);

	/**
	 * Tests if this component is sublinked.
     * @return {@code true} if sublinked.
     */
    boolean isSublinked();

	/**
	 * Test if this component has a parent.
     * @return {@code true} if this component has a parent.
     */
    boolean isChild();

	/**
	 * Returns the link-mesh this component is a part of.
     * @return the link-mesh this component is a part of.
     */
    List<Component> getLinkMesh();

	/**
	 * Returns the structural root this component belongs to.
     * @return the structural root this component belongs to.
     */
    BaseComponent getStructuralRoot();

}
