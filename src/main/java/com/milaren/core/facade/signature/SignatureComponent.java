/*
 * Holds a read-only snapshot of one component, taken either from a live WrapperComponent or from
 * saved SLComponent data, and answers FacadeComponent queries from that snapshot. Both
 * constructors fill the roles and variables maps with SignatureStateControl copies and add a "me"
 * entry that holds the type ID. Role paths such as "parent:x" are resolved one segment at a time:
 * getPathRoot turns the first segment into a component, and navigateRolePath, getControl and
 * isAvailable pass the rest of the path to that component. Related components are kept only as IDs
 * and are looked up through the shared FacadeConfiguration each time they are asked for.
 */
package com.milaren.core.facade.signature;

import com.milaren.core.World;
import com.milaren.core.api.Role;
import com.milaren.core.api.StateControl;
import com.milaren.core.api.StateHolder;
import com.milaren.core.facade.FacadeComponent;
import com.milaren.core.facade.FacadeConfiguration;
import com.milaren.core.facade.FacadeStateControl;
import com.milaren.core.facade.wrapper.WrapperComponent;
import com.milaren.core.proto.ComponentType;
import com.milaren.core.saveload.SLComponent;
import com.milaren.core.saveload.SLComponentVar;
import com.milaren.core.saveload.SLVar;
import com.milaren.core.saveload.SceneSaver;
import com.milaren.core.state.StateID;
import com.milaren.core.subsystem.SubSystem;
import com.milaren.exceptions.OperationNotSupportedException;
import com.milaren.util.SelectableUtils;
import com.milaren.util.debug.DebugController;
import com.milaren.util.debug.DebugMarkers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignatureComponent implements FacadeComponent, Comparable<SignatureComponent> {
    private static final Logger logger =
            LoggerFactory.getLogger("com.milaren.core.facade.SignatureComponent");

    /**
     * Saved form of the component; getID and getIDNumber read from it, and the role path code
     * reads its component vars to work out link status.
     */
    private final SLComponent slComponent;
    private final ComponentType cType;
    /**
     * Parent, link parent, cluster and link mesh are kept as IDs only, so the components they name
     * are looked up again on every call.
     */
    private final String parentID;
    private final String linkParentID;
    private final Collection<String> clusterElements;
    private final Collection<String> linkMesh;
    private final FacadeConfiguration configuration;

    /**
     * Snapshots a live component. Each role and variable becomes a SignatureStateControl copied
     * from the wrapper's current control, so later changes to the live component are not seen
     * here.
     */
    public SignatureComponent(WrapperComponent component) {
        this.slComponent = SceneSaver.createSLComponent(component.unwrap(), false);
        this.cType = component.getWorld().getManager().getDatamgr().getModel()
                .getComponentType(component.getTypeID());
        this.parentID = component.getParentID();
        this.linkParentID = component.getLinkParentID();
        // Members are recorded only when the type is a cluster; any other type gets an empty set,
        // so getClusterComponents resolves nothing for it.
        this.clusterElements = cType.isCluster() ?
                SelectableUtils.toStringCollection(component.getClusterComponents()) :
                Collections.<String>emptySet();
        this.linkMesh = SelectableUtils.toStringCollection(component.getLinkMesh());
        this.configuration = component.getWorld();
        for (Role r : component.unwrap().getStateVector().getAllRoles()) {
            roles.put(r.getID(), new SignatureStateControl(component.getControl(r.getID())));
        }
        // "me" is put after the real roles, so it replaces any role that has the ID "me". Its
        // control is built with the string constructor, which marks it NONE, so getChildren never
        // treats it as a child.
        roles.put("me", new SignatureStateControl(component.getTypeID()));
        for (StateControl v : component.unwrap().getStateVector().getAllVariables()) {
            variables.put(v.getID(), new SignatureStateControl(component.getControl(v.getID())));
        }
    }

    /**
     * Rebuilds a signature from saved data. Component vars become roles and state vars become
     * variables, and a new FacadeConfiguration is made around the given world.
     */
    public SignatureComponent(final SLComponent slComponent,
                              final ComponentType cType,
                              final String parentID,
                              final String linkParentID,
                              final Collection<String> clusterElements,
                              final Collection<String> linkMesh,
                              final World world) {
        this.slComponent = slComponent;
        this.cType = cType;
        this.parentID = parentID;
        this.linkParentID = linkParentID;
        this.clusterElements = clusterElements;
        this.linkMesh = linkMesh;
        configuration = new FacadeConfiguration(world);

        for (SLComponentVar var : slComponent.getSLComponentVars()) {
            roles.put(var.getID(), new SignatureStateControl(var));
        }

        roles.put("me", new SignatureStateControl(slComponent.getTypeID()));

        for (SLVar var : slComponent.getSLStateVars()) {
            variables.put(var.getID(), new SignatureStateControl(var));
        }
    }

    public SLComponent getSLComponent() {
        return slComponent;
    }

    @Override
    public FacadeConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public String getID() {
        return slComponent.getID();
    }

    @Override
    public String getName() {
        return cType.getName();
    }

    @Override
    public String getDescription() {
        return cType.getDescription();
    }

    @Override
    public StateHolder.StateHolderType getHolderType() {
        return StateHolder.StateHolderType.Component;
    }

    @Override
    public String getTypeID() {
        return cType.getID();
    }

    @Override
    public boolean isTypeOfActor(final String toa) {
        return cType.isTypeOfActor(toa);
    }

    @Override
    public String getFullTypeOfActor() {
        return cType.getFullTypeOfActor();
    }

    @Override
    public boolean isComponent() {
        return true;
    }

    @Override
    public boolean isGroup() {
        return false;
    }

    @Override
    public boolean isWorld() {
        return false;
    }

    @Override
    public int getIDNumber() {
        return slComponent.getObjectNr();
    }

    @Override
    public FacadeConfiguration getWorld() {
        return configuration;
    }

    @Override
    public List<FacadeComponent> getGroupComponents() {
        // A signature is never a group, so both group queries log an error and throw.
        logger.error("Calling getComponents() on object that is not implementing " +
                "com.milaren.core.api.Group");
        throw new OperationNotSupportedException();
    }

    @Override
    public boolean groupContains(String key) {
        logger.error("Calling contains(String key) on object that is not implementing " +
                "com.milaren.core.api.Group");
        throw new OperationNotSupportedException();
    }

    @Override
    public String getTypeName() {
        return cType.getName();
    }

    @Override
    public String getTypeOfActor() {
        return cType.getTypeOfActor();
    }

    @Override
    public String getRole() {
        // An unloaded subsystem whose root signature has this component's ID supplies the role,
        // and no link vars are checked in that case.
        for (SubSystem subSystem : getConfiguration().getSubSystemManager().getSubSystems()) {
            if (subSystem.getConnStatus().equals(SubSystem.ConnectionStatus.UNLOADED) &&
                    subSystem.getRootSignature().getID().equals(getID())) {
                return subSystem.getRole().getID();
            }
        }

        String role = "";
        int numberOfLinks = 0;
        boolean hasLinkToSlave = false;
        boolean hasLinkToMaster = false;
        // Only link vars whose value is not "NONE" are counted. A var whose ID equals its MPlug
        // counts as a link to a slave, and one whose ID equals its SPlug counts as a link to a
        // master.
        for (SLComponentVar var : slComponent.getSLComponentVars()) {
            if (!var.getValue().equals("NONE") && var.isLink()) {
                numberOfLinks++;
                if (var.getID().equals(var.getMPlug())) {
                    hasLinkToSlave = true;
                } else if (var.getID().equals(var.getSPlug())) {
                    hasLinkToMaster = true;
                }
            }
        }
        boolean isLinkMeshed = numberOfLinks > 0;
        // The head test runs before the tail test. With exactly one link and no master link the
        // result is "head of links". With two links, one to a slave and one to a master, both
        // tests fail and the result is "linked".
        boolean isRootOfLinkMesh = !hasLinkToMaster && numberOfLinks == 1;
        boolean isLeafOfLinkMesh = !hasLinkToSlave;
        if (isLinkMeshed) {
            if (isRootOfLinkMesh) {
                role = "head of links";
            } else if (isLeafOfLinkMesh) {
                role = "tail of links";
            } else {
                role = "linked";
            }
        }

        // This overrides any link role found above, so a component with no parent and no link
        // parent is always "free". A child with no counted links gets "".
        if (!isChild()) {
            role = "free";
        }

        return role;
    }

    @Override
    public String getRolePath() {
        // && binds tighter than ||, so this reads (link type without a link parent) or (no
        // parent). A link type with a link parent returns its type ID in the next branch as well.
        if (cType.isLink() && getLinkParent() == null || getParent() == null) {
            return getTypeID();
        } else if (cType.isLink()) {
            return getTypeID();
        } else if (!getParent().isComponent()) {
            logger.error("found a non-component parent - not implement");
            return getParent().getID();
        } else {
            // Built recursively up the parent chain. For example, a parent path "Frame" and a role
            // of "linked" give "Frame:linked".
            return getParent().getRolePath() + ':' + getRole();
        }
    }

    @Override
    public String getParentID() {
        return parentID;
    }

    @Override
    public String getLinkParentID() {
        return linkParentID;
    }

    @Override
    public FacadeComponent navigateRolePath(final String rolepath, boolean required) {
        // Only the first segment is resolved here. The remainder after the first ':' is handed to
        // the component it names; when there is no ':', indexOf returns -1 and substring(0) passes
        // on the whole string.
        FacadeComponent pathRoot = getPathRoot(rolepath);
        if (pathRoot == null) {
            if (required) {
                // The error shows only the first segment, or the whole path when it has no ':'.
                logger.error("the role '{}' was not returning a component on : {}",
                        rolepath.indexOf(":") < 0 ? rolepath :
                                rolepath.substring(0, rolepath.indexOf(":")), this);
            }
            return null;
        } else {
            return pathRoot.navigateRolePath(
                    rolepath.substring(rolepath.indexOf(":") + 1), required);
        }
    }

    @Override
    public List<FacadeComponent> getDescendants() {
        // Depth-first pre-order: each child is added before its own descendants.
        List<FacadeComponent> result = new ArrayList<FacadeComponent>();
        List<FacadeComponent> children = getChildren();
        for (FacadeComponent component : children) {
            result.add(component);
            result.addAll(component.getDescendants());
        }
        // Only link owners add their link mesh, and each mesh member brings its own descendants
        // too.
        if (cType.isLinkOwner()) {
            List<FacadeComponent> submesh = getLinkMesh();
            if (submesh != null) {
                for (FacadeComponent component : submesh) {
                    result.add(component);
                    result.addAll(component.getDescendants());
                }
            }
        }
        return result;
    }

    @Override
    public boolean isCluster() {
        return cType.isCluster();
    }

    @Override
    public Collection<FacadeComponent> getClusterComponents() {
        return configuration.resolveComponents(clusterElements);
    }

    @Override
    public List<FacadeComponent> getChildren() {
        List<FacadeComponent> children = new ArrayList<FacadeComponent>();
        // Children come from roles that are not NONE and are marked as sub-components, with the
        // role value used as the component ID. The order follows HashMap iteration, so it is not
        // fixed.
        for (String roleid : roles.keySet()) {
            SignatureStateControl role = roles.get(roleid);
            if (!role.isNone() && role.isSubComponent()) {
                children.add(getWorld().getComponent(role.getValue().toString()));
            }
        }
        return children;
    }

    @Override
    public boolean isAncestor(FacadeComponent ancestor) {
        // A component counts as its own ancestor. The climb prefers the link parent over the
        // parent at each step.
        if (getID().equals(ancestor.getID())) {
            return true;
        } else if (getLinkParent() != null) {
            return getLinkParent().isAncestor(ancestor);
        } else if (getParent() != null) {
            return getParent().isAncestor(ancestor);
        } else {
            return false;
        }
    }

    @Override
    public boolean isSublinked() {
        return getLinkParent() != null;
    }

    @Override
    public boolean isChild() {
        return getParent() != null || getLinkParent() != null;
    }

    @Override
    public List<FacadeComponent> getLinkMesh() {
        return configuration.resolveComponents(linkMesh);
    }

    @Override
    public FacadeComponent getStructuralRoot() {
        // A link type is a root when it has no link parent, and any other type is a root when it
        // has no parent.
        if (cType.isLink() ? getLinkParent() == null : getParent() == null) {
            return this;
        } else if (getLinkParent() != null) {
            // The link parent is returned as it is, without climbing further from it.
            return getLinkParent();
        } else if (getParent() != null) {
            // A non-component parent stops the climb and is returned after an error is logged.
            if (!getParent().isComponent()) {
                logger.error("found a non-component parent - not implement");
                return getParent();
            } else {
                return getParent().getStructuralRoot();
            }
        } else {
            logger.error(DebugController.DEV, "getStructuralRoot - unhandled situation. " +
                    "'{}' is not structural root, nor has parent or linkparent.", this);
            // Fallback: the world component's wrapper is returned.
            return getWorld().unwrap().getWorldComponent().getWrapperComponent();
        }
    }

    /**
     * These field initializers run before either constructor body, so both maps already exist when
     * the constructors fill them.
     */
    private final HashMap<String, SignatureStateControl> roles = new HashMap<String,
            SignatureStateControl>();
    private final HashMap<String, SignatureStateControl> variables = new HashMap<String,
            SignatureStateControl>();

    /**
     * Resolves only the first segment of id. Keywords are matched case-insensitively, while role
     * names go through a case-sensitive HashMap lookup. "master", "ancestor" and "root" throw, and
     * an unknown segment or an empty path gives null, which tells callers to look id up locally.
     */
    private FacadeComponent getPathRoot(String id) {
        StateID stateid = StateID.valueOf(id);
        if (stateid.pathLength() > 0) {
            String role = stateid.getFirst();
            if (role == null) {
                logger.debug("NONE: {}", id);
                return null;
            } else if (role.equalsIgnoreCase("me")) {
                // no need for a path
                return this;
            } else if (role.equalsIgnoreCase("parent")) {
                return getParent();
            } else if (role.equalsIgnoreCase("master")) {
                throw new UnsupportedOperationException();
            } else if (role.equalsIgnoreCase("world")) {
                return getWorld().unwrap().getWorldComponent().getWrapperComponent();
            } else if (role.equalsIgnoreCase("clusterorself") && isCluster()) {
                return this;
            } else if (role.equalsIgnoreCase("clusterorself") || role.equalsIgnoreCase("cluster")) {
                if (isCluster()) {
                    logger.debug(DebugMarkers.CHANGE, "Using 'scope=cluster' on a component that " +
                            "is a cluster itself ({}). Use 'scope=clusterorself' to return this " +
                            "component", this);
                }
                // walk up through parents and link parents until a cluster is found
                FacadeComponent ancestor = this;
                // The ancestor == this test forces at least one step up, so "cluster" never
                // returns the starting component. The walk moves to the parent when a parent ID is
                // set, otherwise to the link parent, and returns null when both are missing.
                while (ancestor == this || (ancestor != null && !ancestor.isCluster())) {
                    if (ancestor.getParentID() != null) {
                        ancestor = ancestor.getParent();
                    } else if (ancestor.getLinkParent() != null) {
                        ancestor = ancestor.getLinkParent();
                    } else {
                        return null;
                    }
                }
                return ancestor;
            } else if (role.equalsIgnoreCase("linkowner")) {
                return getLinkParent();
            } else if (existRole(role)) {
                SignatureStateControl ssc = roles.get(stateid.getFirst());
                String compID = ssc.getValue().toString();
                return getWorld().getComponent(compID);
            } else if (role.equalsIgnoreCase("ancestor")) {
                throw new UnsupportedOperationException();
            } else if (role.equalsIgnoreCase("root")) {
                throw new UnsupportedOperationException();
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public FacadeStateControl getControl(String id) {
        // When the first segment names a component, the part after the first ':' is looked up
        // there; for example "me:speed" asks this component for "speed". Otherwise roles are
        // searched before variables, so a role hides a variable with the same ID.
        FacadeComponent pathRoot = getPathRoot(id);
        if (pathRoot != null) {
            return pathRoot.getControl(id.substring(id.indexOf(":") + 1));
        } else if (roles.containsKey(id)) {
            return roles.get(id);
        } else if (variables.containsKey(id)) {
            return variables.get(id);
        } else {
            return null;
        }
    }

    @Override
    public boolean isAvailable(String id) {
        // Follows the same path rules as getControl but only checks that the ID exists.
        FacadeComponent pathRoot = getPathRoot(id);
        if (pathRoot != null) {
            return pathRoot.isAvailable(id.substring(id.indexOf(":") + 1));
        } else {
            return roles.containsKey(id) || variables.containsKey(id);
        }
    }

    @Override
    public boolean isAvailableNonPublic(String ID) {
        // A signature makes no difference between public and non-public access, so both checks and
        // lookups use the plain methods.
        return isAvailable(ID);
    }

    @Override
    public FacadeStateControl getControlNonPublic(String ID) {
        return getControl(ID);
    }

    @Override
    public boolean existVar(String id) {
        return variables.containsKey(id);
    }

    @Override
    public boolean existRole(String id) {
        return roles.containsKey(id);
    }

    @Override
    public String getRoleOf(String id) {
        // Returns the key of the first role whose control value compares equal to id, or "" when
        // none does. When several match, which one is returned depends on HashMap order.
        for (Map.Entry<String, SignatureStateControl> role : roles.entrySet()) {
            if (role.getValue().getValue().equals(id)) {
                return role.getKey();
            }
        }
        return "";
    }

    @Override
    public boolean equals(final Object obj) {
        // Equality and hash use only the ID, and only instances of this exact class can be equal.
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (obj.getClass() != getClass()) {
            return false;
        }
        SignatureComponent other = (SignatureComponent) obj;
        return Objects.equals(getID(), other.getID());
    }

    @Override
    public int hashCode() {
        int prime = 43;
        int result = 97;
        // For example, a null ID gives 43 * 97 + 0 = 4171.
        result = prime * result + ((getID() == null) ? 0 : getID().hashCode());
        return result;
    }

    @Override
    public int compareTo(final SignatureComponent other) {
        // Ordering ignores case, so "abc" sorts before "ABD".
        return this.getID().compareToIgnoreCase(other.getID());
    }

    @Override
    public String toString() {
        return getID();
    }
}
