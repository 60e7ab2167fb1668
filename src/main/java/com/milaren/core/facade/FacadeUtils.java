package com.milaren.core.facade;

import com.milaren.core.GenericComponent;
import com.milaren.core.World;
import com.milaren.core.api.BaseComponent;
import com.milaren.core.facade.signature.SignatureComponent;
import com.milaren.core.facade.wrapper.WrapperComponent;
import com.milaren.core.proto.ComponentType;
import com.milaren.core.saveload.SLComponent;
import com.milaren.core.saveload.SLComponentVar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for facade components. It is used:
 * <ul>
 * <li>for the construction of signatures</li>
 * <li>for wrapping and unwrapping components</li>
 * </ul>
 */
public final class FacadeUtils {
    private static final Logger logger =
            LoggerFactory.getLogger("com.milaren.core.facade.FacadeUtils");

    private FacadeUtils() {
    }

    /**
     * Create signatures from wrapper components.
     *
     * @param components wrapper components
     * @return created signatures
     */
    public static Collection<SignatureComponent> createSignaturesFromWrapperComponents(
            WrapperComponent[] components) {
        if (components == null) {
            return null;
        }
        // Equal signatures collapse into one, and iteration order is unspecified.
        Collection<SignatureComponent> result = new HashSet<>();
        for (WrapperComponent component : components) {
            result.add(new SignatureComponent(component));
        }
        return result;
    }

    /**
     * Create signatures from wrapper components.
     *
     * @param components wrapper components
     * @return created signatures
     */
    public static Collection<SignatureComponent> createSignaturesFromWrapperComponents(
            Collection<WrapperComponent> components) {
        if (components == null) {
            return null;
        }
        return createSignaturesFromWrapperComponents(components.toArray(new WrapperComponent[0]));
    }

    /**
     * Create signatures from a list of base components.
     *
     * @param baseComponents base components
     * @return created signatures
     */
    public static Collection<SignatureComponent> createSignaturesFromBaseComponents(
            Collection<? extends BaseComponent> baseComponents) {
        if (baseComponents == null) {
            return null;
        }
        // Collecting to a Set first wraps each wrapper instance once. Every element must be a
        // GenericComponent, or a ClassCastException is thrown.
        WrapperComponent[] wrappers =
                baseComponents.stream().map(c -> ((GenericComponent) c).getWrapperComponent())
                        .collect(Collectors.toSet()).toArray(new WrapperComponent[0]);
        return createSignaturesFromWrapperComponents(wrappers);
    }


    /**
     * Breadth-first walk over link variables starting at subLinkID. The result always contains the
     * starting ID. The visited set stops cycles. Example: A links to B and B links to C, so
     * starting at A gives {A, B, C}. Every ID reached must be a key of slComponents, or polling
     * the null entry throws NullPointerException.
     */
    private static Collection<String> getLinkMesh(String subLinkID,
            HashMap<String, SLComponent> slComponents) {
        Collection<String> subLinkComponentIDs = new HashSet<>();
        subLinkComponentIDs.add(subLinkID);
        Queue<SLComponent> linkQueue = new LinkedList<>();
        linkQueue.add(slComponents.get(subLinkID));
        while (!linkQueue.isEmpty()) {
            SLComponent currentLink = linkQueue.poll();
            for (SLComponentVar connectedLinkVariable : currentLink.getSLComponentVars()) {
                // "NONE" marks an unset variable and is excluded before the link check.
                if (!connectedLinkVariable.getValue().equals("NONE")) {
                    if (connectedLinkVariable.isLink()) {
                        if (!subLinkComponentIDs.contains(connectedLinkVariable.getValue())) {
                            subLinkComponentIDs.add(connectedLinkVariable.getValue());
                            linkQueue.add(slComponents.get(connectedLinkVariable.getValue()));
                        }
                    }
                }
            }
        }
        return subLinkComponentIDs;
    }


    private static void addParentAndChild(String parentID, String childID,
            HashMap<String, String> childParentRelation,
            HashMap<String, Collection<String>> parentChildrenRelation) {
        // A child referenced by several parents keeps only the last parent written, but it stays
        // in every parent's children set.
        childParentRelation.put(childID, parentID);
        if (!parentChildrenRelation.containsKey(parentID)) {
            parentChildrenRelation.put(parentID, new HashSet<>());
        }
        parentChildrenRelation.get(parentID).add(childID);
    }


    /**
     * Same rule as addParentAndChild, applied to a whole mesh at once.
     */
    private static void addParentAndChildren(String parentID, Collection<String> childrenIDs,
            HashMap<String, String> childParentRelation,
            HashMap<String, Collection<String>> parentChildrenRelation) {
        for (String childID : childrenIDs) {
            childParentRelation.put(childID, parentID);
        }
        if (!parentChildrenRelation.containsKey(parentID)) {
            parentChildrenRelation.put(parentID, new HashSet<>());
        }
        parentChildrenRelation.get(parentID).addAll(childrenIDs);
    }


    /**
     * Create signatures from a list of SLComponents.
     *
     * @param slComponentsCollection slComponents
     * @param subSystemRootID id of the subsystem root component
     * @param subSystemOwnerID id of the component owning the subsystem
     * @param world world configuration
     * @return created signatures
     */
    public static Collection<SignatureComponent> createSignaturesFromSLComponents(
            Collection<SLComponent> slComponentsCollection, String subSystemRootID,
            String subSystemOwnerID, World world) {
        Collection<SignatureComponent> result = new HashSet<>();

        // prepare all the mappings that are needed for signature creation
        HashMap<String, SLComponent> slComponents = new HashMap<>();
        HashMap<String, ComponentType> slComponentTypes = new HashMap<>();
        for (SLComponent slComponent : slComponentsCollection) {
            slComponents.put(slComponent.getID(), slComponent);
            slComponentTypes.put(slComponent.getID(),
                    world.getManager().getDatamgr().getModel().getComponentType(slComponent.getTypeID()));
        }
        HashMap<String, String> childParentRelation = new HashMap<>();
        HashMap<String, String> childLinkParentRelation = new HashMap<>();
        HashMap<String, Collection<String>> parentChildrenRelation = new HashMap<>();
        HashMap<String, Collection<String>> memberLinkMeshRelation = new HashMap<>();

        // now create the parent-children relations from the variables of each parent
        childParentRelation.put(subSystemRootID, subSystemOwnerID);
        parentChildrenRelation.put(subSystemRootID, new HashSet<>());
        for (SLComponent slParent : slComponents.values()) {
            String slParentID = slParent.getID();
            for (SLComponentVar slChild : slParent.getSLComponentVars()) {
                if (!slChild.getValue().equals("NONE")) {
                    if (slChild.isSubComponent()) {
                        addParentAndChild(slParentID, slChild.getValue(), childParentRelation,
                                parentChildrenRelation);
                    }
                    if (slChild.isSubLink()) {
                        // slChild is a link, so we compute its mesh
                        Collection<String> linkMesh = getLinkMesh(slChild.getValue(), slComponents);
                        // Mesh members get their link parent in a separate map, but they join the
                        // same children set as sub-components. The directly linked component is
                        // itself one of these members.
                        addParentAndChildren(slParentID, linkMesh, childLinkParentRelation,
                                parentChildrenRelation);
                        for (String member : linkMesh) {
                            // All members of one mesh share the same collection instance.
                            memberLinkMeshRelation.put(member, linkMesh);
                        }
                    }
                }
            }
            // Components not reached through any sub-link get their own mesh here. Because
            // getLinkMesh always includes the start, this stores at least the component itself.
            if (!memberLinkMeshRelation.containsKey(slParentID)) {
                // slParent is not yet part of a known mesh, so compute its own mesh
                Collection<String> linkMesh = getLinkMesh(slParentID, slComponents);
                if (!linkMesh.isEmpty()) {
                    memberLinkMeshRelation.put(slParentID, linkMesh);
                }
            }
        }
        // update the clusters: the members of a cluster head are added to the children list containing the head,
        // and the head's own entry is dropped
        HashMap<String, Collection<String>> clusterMembersRelation = new HashMap<>(parentChildrenRelation);
        // The keys are copied so entries can be removed during iteration without
        // ConcurrentModificationException.
        HashSet<String> parentIDs = new HashSet<>(clusterMembersRelation.keySet());
        for (String parentID : parentIDs) {
            SLComponent parent = slComponents.get(parentID);
            // Skips parent IDs outside the collection, such as the subsystem owner.
            if (parent != null) {
                if (slComponentTypes.get(parentID).isCluster()) {
                    // add the cluster members to the first children list containing the cluster head
                    for (Collection<String> memberList : clusterMembersRelation.values()) {
                        if (memberList.contains(parentID)) {
                            memberList.addAll(clusterMembersRelation.get(parentID));
                            break;
                        }
                    }
                    // remove the entry of the cluster head
                    clusterMembersRelation.remove(parentID);
                }
            }
        }

        // now create signatures
        for (SLComponent slComponent : slComponents.values()) {
            ComponentType cType = slComponentTypes.get(slComponent.getID());

            // Components with no recorded parent get null.
            String parentID = childParentRelation.getOrDefault(slComponent.getID(), null);
            String linkParentID = childLinkParentRelation.getOrDefault(slComponent.getID(), null);
            Collection<String> clusterElements = clusterMembersRelation.getOrDefault(slComponent.getID(),
                    Collections.emptySet());
            // Components without a mesh get an empty set, never null.
            Collection<String> linkMesh = memberLinkMeshRelation.containsKey(slComponent.getID())
                    ? memberLinkMeshRelation.get(slComponent.getID()) : Collections.emptySet();

            // Collected in a HashSet, so equal signatures collapse and order is not kept.
            result.add(new SignatureComponent(slComponent, cType, parentID, linkParentID, clusterElements, linkMesh, world));
        }
        return result;
    }


    /**
     * Get a list of {@link FacadeComponent}s from a list of {@link BaseComponent}s.
     *
     * @param baseComponents list of BaseComponent
     * @return list of WrapperComponent
     */
    public static List<FacadeComponent> getWrappersFromBaseComponents(
            List<? extends BaseComponent> baseComponents) {
        // Null in gives null out. Callers must handle a null list.
        if (baseComponents == null) {
            return null;
        }
        List<FacadeComponent> result = new ArrayList<>();
        for (BaseComponent baseComponent : baseComponents) {
            result.add(((GenericComponent) baseComponent).getWrapperComponent());
        }
        return result;
    }

    /**
     * Get a list of {@link FacadeComponent}s from a list of {@link BaseComponent}s.
     *
     * @param baseComponents list of BaseComponent
     * @return list of WrapperComponent
     */
    public static List<FacadeComponent> getWrappersFromBaseComponents(
            Collection<? extends BaseComponent> baseComponents) {
        if (baseComponents == null) {
            return null;
        }
        // Copying into an ArrayList selects the List overload. Passing the collection unchanged
        // would call this method again and never return.
        return getWrappersFromBaseComponents(new ArrayList<>(baseComponents));
    }

    /**
     * Get a list of {@link BaseComponent}s from a collection of {@link FacadeComponent}s.
     *
     * @param facadeComponents collection of FacadeComponent
     * @return list of BaseComponent
     */
    public static List<BaseComponent> unwrapFacadeComponents(Collection<? extends FacadeComponent> facadeComponents) {
        if (facadeComponents == null) {
            return null;
        }
        List<BaseComponent> result = new ArrayList<>();
        for (FacadeComponent facadeComponent : facadeComponents) {
            if (facadeComponent.canUnwrap()) {
                result.add(facadeComponent.unwrap());
            } else {
                // Non-wrappers are logged and skipped, so the result can be shorter than the
                // input.
                FacadeUtils.logger.error("Cannot unwrap FacadeComponent {}.", facadeComponent.getID());
            }
        }
        return result;
    }
}
