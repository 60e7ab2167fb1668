/*
 * Keeps a registry that maps each subsystem to a record of its root component, connection status
 * and job status, and moves subsystems between connection states. A subsystem enters as EMPTY on
 * register. loadSubSystem asks the loader for a root and moves to DETACHED, attachSubSystem binds
 * the role to that root and moves to INLINE, and detachSubSystem reverses the attach.
 * updateConnection with UNLOADED replaces the live components with signatures built from them.
 * updateConnection is where the record and the subsystem's own status change together; INLINE also
 * hands the subsystem to the load balancer. Static helpers find the subsystem controller frame on
 * a component and narrow it to master or slave.
 */
package com.milaren.core.subsystem;

import com.milaren.core.ComponentBase;
import com.milaren.core.ComponentState;
import com.milaren.core.World;
import com.milaren.core.api.BaseComponent;
import com.milaren.core.api.Component;
import com.milaren.core.facade.FacadeComponent;
import com.milaren.core.facade.FacadeUtils;
import com.milaren.core.facade.signature.SignatureComponent;
import com.milaren.core.facade.wrapper.WrapperComponent;
import com.milaren.core.frame.FrameController;
import com.milaren.core.saveload.SLSubSystem;
import com.milaren.core.state.RoleVar;
import com.milaren.core.subsystem.loadbalancing.SubSystemLoadBalancer;

import java.io.File;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubSystemManager {

    private static final Logger logger = LoggerFactory.getLogger(SubSystemManager.class);

    private final World world;
    private final SubSystemLoadBalancer loadBalancer;
    private final SubSystemLoader ssLoader;

    /**
     * Map value for one subsystem. The root is the component held while the subsystem is out of
     * its role (detached or loaded); it is set to null when the subsystem is unloaded.
     */
    private class SubSystemStats {
        private SubSystem.JobStatus jobStatus;
        private SubSystem.ConnectionStatus connectionStatus;
        private ComponentState ssRoot;

        private SubSystemStats(ComponentState ssRoot, SubSystem.ConnectionStatus connectionStatus) {
            this.setConnectionStatus(connectionStatus);
            this.setRoot(ssRoot);
        }

        public SubSystem.ConnectionStatus getConnectionStatus() {
            return connectionStatus;
        }

        public void setConnectionStatus(SubSystem.ConnectionStatus connectionStatus) {
            this.connectionStatus = connectionStatus;
        }

        public ComponentState getRoot() {
            return ssRoot;
        }

        public void setRoot(ComponentState ssRoot) {
            this.ssRoot = ssRoot;
        }

        public SubSystem.JobStatus getJobStatus() {
            return jobStatus;
        }

        public void setJobStatus(SubSystem.JobStatus jobStatus) {
            this.jobStatus = jobStatus;
        }
    }

    // map of subsystems, its roots and connection status
    private final Map<SubSystem, SubSystemStats> subsystems = new HashMap<>();

    private static final boolean DEBUG_SAVETODISK = false; // Global setting for all subsystems. Careful when you enable it.

    public SubSystemManager(World world) {
        this.world = world;
        this.ssLoader = new SubSystemLoader(world);
        this.loadBalancer = new SubSystemLoadBalancer(this);
    }

    public final World getWorld() {
        return this.world;
    }

    /**
     * Returns the map's live key set, so later register or unregister calls change what callers
     * see, and removing through it removes the whole entry.
     */
    public Collection<SubSystem> getSubSystems() {
        return subsystems.keySet();
    }

    public void setJobStatus(SubSystem subsystem, SubSystem.JobStatus jobStatus) {
        // While the load balancer still has the subsystem queued, the new status is dropped rather
        // than stored.
        if (isQueued(subsystem))
            return; // need to wait for the task to complete
        // The subsystem must be registered, since the map lookup yields null otherwise.
        subsystems.get(subsystem).setJobStatus(jobStatus);
    }

    public SubSystem.JobStatus getJobStatus(SubSystem subsystem) {
        return subsystems.get(subsystem).getJobStatus();
    }

    /**
     * Members get an ID of the form subsystem plus ":" plus their own ID, so component "c1" in
     * subsystem "S" gives "S:c1". A component with no subsystem keeps its plain ID and a warning
     * is logged.
     */
    public String getSubsystemMemberID(ComponentState component) {
        if (component.getSubSystem() == null) {
            logger.warn("Component '{}' is not associated with a subsystem.", component.getID());
            return component.getID();
        }
        return generateSubsystemMemberID(component);
    }

    /**
     * Scans each registered subsystem's components and returns the first whose plain ID or
     * prefixed member ID equals id, or null if none does. Subsystems are visited in HashMap order,
     * so which match wins when plain IDs repeat across subsystems is not fixed.
     */
    public ComponentBase getComponent(String id) {
        ComponentBase component = null;
        for (SubSystem subsystem : subsystems.keySet()) {
            // Each facade component is cast to ComponentState to build its prefixed ID.
            Optional<? extends FacadeComponent> optional = subsystem.getComponents().stream()
                    .filter(c -> id.equals(c.getID()) || id.equals(SubSystemManager.generateSubsystemMemberID((ComponentState) c)))
                    .findFirst();
            if (optional.isPresent()) {
                component = (ComponentBase) optional.get();
                break;
            }
        }
        return component;
    }

    /**
     * Only subsystems whose role currently holds a cluster component are searched, by number,
     * through that cluster's group handler. A role with no value or a non-cluster value is
     * skipped.
     */
    public ComponentBase getComponent(int number) {
        ComponentBase component = null;
        for (SubSystem subsystem : subsystems.keySet()) {
            Component ssRoot = subsystem.getRole().getComponentValue();
            if (ssRoot == null || !ssRoot.isCluster())
                continue;
            ComponentState cluster = (ComponentState) ssRoot;
            Component comp = cluster.getGroupHandler().get(number);
            if (comp != null) {
                component = (ComponentBase) comp;
                break;
            }
        }
        return component;
    }

    public static boolean isSubsystemMember(BaseComponent c) {
        // The && stops before the cast when the argument is not a component.
        return c.isComponent() && ((ComponentState) c).getSubSystem() != null;
    }

    private static String generateSubsystemMemberID(ComponentState component) {
        return component.getSubSystem() + ":" + component.getID();
    }

    /**
     * A 'notification' event that a subsystem of this component has changed or has been removed.
     * sender of this event should update all subcomponents accordingly (i.e.: <code>ComponentState::updateSubSystem</code>)
     */
    public static class SystemRelationsChangedEvent {
        /**
         * A null newSystem means the sender leaves its subsystem, and a null oldSystem means it
         * joins one.
         */
        public final String newSystem;
        public final String oldSystem;

        public SystemRelationsChangedEvent(String newSystem, String oldSystem) {
            this.newSystem = newSystem;
            this.oldSystem = oldSystem;
        }
    }

    /**
     * Joining a subsystem takes the sender out of every world group and the typical controller,
     * and leaving puts it back. A move between two subsystems, or null to null, changes neither.
     * In every case all descendants are assigned newSystem.
     */
    public void updateSystemRelations(ComponentState sender, SystemRelationsChangedEvent e) {
        if (e.oldSystem == null && e.newSystem != null) { // from no subsystem to a new subsystem
            world.removeFromGroupAll(Arrays.<Component>asList(sender));
            world.getTypicalController().removeMember(sender);
        } else if (e.oldSystem != null && e.newSystem == null) { // from subsystem to no subsystem
            world.addToGroupAll(Arrays.<Component>asList(sender));
            world.getTypicalController().addMember(sender);
        }

        sender.getDescendants().stream().forEach(c -> ((ComponentState) c).setSubSystem(e.newSystem));
    }

    /**
     * Linear search by ID, giving an empty Optional when no registered subsystem matches.
     */
    public Optional<SubSystem> getSubSystem(String id) {
        return subsystems.keySet().stream().filter(s -> s.getID().equals(id)).findFirst();
    }

    /**
     * Logs an error and returns null for an unregistered subsystem. A registered one can still
     * return null, for example after it has been unloaded.
     */
    public ComponentState getRoot(SubSystem subsystem) {
        if (!subsystems.containsKey(subsystem)) {
            logger.error("Subsystem '{}' was not registered with subsystem-manager.", subsystem.getID());
            return null;
        }
        return subsystems.get(subsystem).getRoot();
    }

    /**
     * Puts a subsystem restored from saved data straight into UNLOADED. Its signatures are built
     * from the saved components and the saved root and owner IDs. The root signature is the one
     * whose ID equals the saved root ID, or null if none does. Unlike updateConnection, it deletes
     * no live root and leaves the stored root as it is. An ID matching no registered subsystem is
     * ignored.
     */
    public void updateFromLoad(SLSubSystem slSubSystem) {
        Optional<SubSystem> subsystemOpt = getSubSystem(slSubSystem.getSubSystemID());
        if (subsystemOpt.isPresent()) {
            SubSystem subsystem = subsystemOpt.get();
            SubSystemStats connection = subsystems.get(subsystem);
            SubSystem.ConnectionStatus connectionStatus = SubSystem.ConnectionStatus.UNLOADED;
            connection.setConnectionStatus(connectionStatus);

            Collection<SignatureComponent> signatures = FacadeUtils.createSignaturesFromSLComponents(
                    slSubSystem.getComponents(),
                    slSubSystem.getSubSystemRootID(),
                    slSubSystem.getSubSystemOwnerID(),
                    world
            );

            subsystem.setSignatures(signatures);

            // the root (facade) component needs to have the same ID with the subsystem which also is in this list
            SignatureComponent rootSignature = signatures.stream()
                    .filter(sig -> sig.getID().equals(slSubSystem.getSubSystemRootID()))
                    .findFirst().orElse(null);
            subsystem.setRootSignature(rootSignature);

            // The subsystem's own status is set last, once its signatures are in place.
            subsystem.setConnStatus(connectionStatus);
        }
    }

    /**
     * For a registered subsystem the record takes the new status, and each status with a case
     * below does its extra work. A status with no case, such as EMPTY, changes only the record.
     * For an unregistered subsystem it creates the record, using the role's current component as
     * root, and sets the status without that extra work.
     */
    synchronized void updateConnection(SubSystem subsystem, SubSystem.ConnectionStatus connectionStatus) {
        if (subsystems.containsKey(subsystem)) {
            SubSystemStats connection = subsystems.get(subsystem);
            connection.setConnectionStatus(connectionStatus);

            switch (connectionStatus) {
                case UNLOADED:
                    // Signatures are taken from the current wrapper components before the root is
                    // deleted below, which is why this comes first.
                    Collection<SignatureComponent> signatures = FacadeUtils.createSignaturesFromWrapperComponents(
                            subsystem.getComponents().toArray(new WrapperComponent[0]));

                    subsystem.setSignatures(signatures);

                    // the root (facade) component needs to have the same ID with the subsystem
                    SignatureComponent rootSignature = signatures.stream()
                            .filter(sig -> sig.getID().equals(subsystem.getRoot().getID()))
                            .findFirst().orElse(null);
                    subsystem.setRootSignature(rootSignature);

                    // discard loading work done in further steps of the loading sequence
                    ((ComponentState) subsystem.getRoot().unwrap()).delete();
                    // With the root's state deleted and dropped here, a later select must load a
                    // new root through the loader.
                    connection.setRoot(null);

                    subsystem.setConnStatus(connectionStatus);
                    break;
                case DETACHED:
                    // A detached subsystem has no signatures, but its live root stays in the
                    // record.
                    subsystem.setSignatures(null);
                    subsystem.setRootSignature(null);
                    subsystem.setConnStatus(connectionStatus);
                    break;
                case INLINE:
                    subsystem.setConnStatus(connectionStatus);
                    // The load balancer is told only after the subsystem already reports INLINE.
                    loadBalancer.select(subsystem);
                    break;
            }
        } else {
            subsystems.put(subsystem, new SubSystemStats((ComponentState) subsystem.getRole().getComponentValue(), connectionStatus));
            subsystem.setConnStatus(connectionStatus);
        }
    }

    /**
     * Both queue methods only delegate to the load balancer.
     */
    public boolean isQueued(SubSystem subsystem) {
        return loadBalancer.isQueued(subsystem);
    }

    public void addToQueue(SubSystem subsystem) {
        loadBalancer.addToQueue(subsystem);
    }

    /**
     * Builds a path under the JVM temp directory that ends in the subsystem ID; no file or
     * directory is created here.
     */
    public static File generateSubsystemFilename(String subsystemId) {
        return Paths.get(System.getProperty("java.io.tmpdir"), "Northwind", "subsystems", subsystemId).toFile();
    }

    /**
     * Returns false for null or an already registered subsystem. Otherwise it goes through
     * updateConnection's unregistered branch, which creates the record with status EMPTY.
     */
    public boolean register(SubSystem subsystem) {
        if (subsystem == null) {
            logger.error("Provided subsystem was null.");
            return false;
        }
        if (subsystems.containsKey(subsystem)) {
            // subsystem is already registered.
            logger.info("Subsystem '{}' already registered.", subsystem.getID());
            return false;
        }
        logger.debug("Subsystem '{}' registered.", subsystem.getID());
        updateConnection(subsystem, SubSystem.ConnectionStatus.EMPTY);
        return true;
    }

    /**
     * Deletes the subsystem and then removes its record. Returns true even for a subsystem that
     * was never registered.
     */
    public boolean unregister(SubSystem subsystem) {
        logger.debug("Subsystem '{}' unregistered.", subsystem.getID());
        subsystem.delete();
        subsystems.remove(subsystem);
        return true;
    }

    /**
     * Does nothing for an unregistered or INLINE subsystem. An UNLOADED one is loaded first, and
     * the method stops if the loader yields no root. EMPTY and DETACHED subsystems are attached
     * directly.
     */
    public void select(SubSystem subsystem) {
        if (subsystems.containsKey(subsystem)) {
            if (subsystem.getConnStatus() == SubSystem.ConnectionStatus.INLINE) {
                return;
            }
            if (subsystem.getConnStatus() == SubSystem.ConnectionStatus.UNLOADED) {
                if (!loadSubSystem(subsystem)) {
                    return;
                }
            }
            attachSubSystem(subsystem);
        }
        // TODO raport error
    }

    /**
     * The role's current component is stored as root before the role is given the "NONE" constant
     * constraint. The unwrapped members are then removed from the world's selectables. Returns the
     * stored root.
     */
    public synchronized ComponentState detachSubSystem(SubSystem subsystem) {
        RoleVar ssRole = (RoleVar) subsystem.getRole();
        ComponentState ssRoot = (ComponentState) ssRole.getComponentValue();
        subsystems.get(subsystem).setRoot(ssRoot);
        ssRole.setConstantConstraint("NONE");

        updateConnection(subsystem, SubSystem.ConnectionStatus.DETACHED);
        Collection<Component> components = subsystem.getComponents().stream()
                .map(c -> (Component) c.unwrap())
                .collect(Collectors.toList());

        world.removeFromSelectables(components);
        return ssRoot;
    }

    /**
     * The role is bound to the stored root before the status turns INLINE, so the load balancer,
     * which updateConnection calls, sees the bound role. The subsystem must be registered, since
     * the record is read without a check.
     */
    public synchronized void attachSubSystem(SubSystem subsystem) {
        RoleVar ssRole = (RoleVar) subsystem.getRole();
        //XXX: This is a bit of a hack to prevent setting a null value to a variable constraint.
        // (NONE is a slightly reversed logic for null).
        if (ssRole.hasConstantConstraint()) {
            ssRole.setConstantConstraint(null);
        }

        SubSystemStats ssConnection = subsystems.get(subsystem);
        // The root comes from the record field set by detach or load.
        ssRole.setComponent(ssConnection.ssRoot);

        updateConnection(subsystem, SubSystem.ConnectionStatus.INLINE);

        Collection<Component> components = subsystem.getComponents().stream()
                .map(c -> (Component) c.unwrap())
                .collect(Collectors.toList());

        world.addToSelectables(components);
    }

    /**
     * An inline subsystem is detached first, so its current role component becomes the stored
     * root. The UNLOADED step then builds signatures and deletes that root.
     */
    public synchronized void unloadSubSystem(SubSystem subsystem) {
        ComponentState ssRoot = (subsystem.getConnStatus() == SubSystem.ConnectionStatus.INLINE)
                ? detachSubSystem(subsystem)
                : getRoot(subsystem);
        updateConnection(subsystem, SubSystem.ConnectionStatus.UNLOADED);
    }

    /**
     * Returns true without loading unless the status is UNLOADED. If the loader yields a root, it
     * is stored and the status becomes DETACHED. If not, the method returns false and the status
     * stays UNLOADED.
     */
    public synchronized boolean loadSubSystem(SubSystem subsystem) {
        if (subsystem.getConnStatus() != SubSystem.ConnectionStatus.UNLOADED)
            return true;
        Optional<ComponentState> optRoot = ssLoader.load(subsystem);
        optRoot.ifPresent(ssRoot -> {
            subsystems.get(subsystem).setRoot(ssRoot);
            updateConnection(subsystem, SubSystem.ConnectionStatus.DETACHED);
        });
        return optRoot.isPresent();
    }

    /**
     * Ignores any status other than 1. For each subsystem with a root, it sets the subsystem's job
     * status to READY, gives a role with no component value the "NONE" constraint, and, when
     * DETACHED or INLINE, logs an error for each unwrappable member that is not ready.
     */
    public void setLoadStatus(int status) {
        if (status != 1)
            return;
        for (SubSystem subsystem : subsystems.keySet()) {
            if (subsystem.getRoot() == null)
                continue;
            subsystem.setJobStatus(SubSystem.JobStatus.READY);

            RoleVar ssRole = (RoleVar) subsystem.getRole();
            if (ssRole.getComponentValue() == null) {
                // select special component holding not a component value
                ssRole.setConstantConstraint("NONE");
            }

            switch (subsystem.getConnStatus()) {
                case DETACHED:
                case INLINE:
                    // see if members are ready
                    Collection<? extends FacadeComponent> ssComponents = subsystem.getComponents();
                    ssComponents.stream()
                            .filter(fc -> fc.canUnwrap() && !((ComponentState) fc.unwrap()).isReady())
                            .forEach(fc -> logger.error("Component '{}' was not ready after loading subsystem '{}'.",
                                    fc.getID(), subsystem.getID()));
            }
        }
    }

    /**
     * Deletes every subsystem and resets each record to EMPTY before clearing the map, then clears
     * the load balancer.
     */
    public void deleteAll() {
        for (SubSystem subsystem : subsystems.keySet()) {
            subsystem.delete();
            SubSystemStats ssStats = subsystems.get(subsystem);
            ssStats.setConnectionStatus(SubSystem.ConnectionStatus.EMPTY);
            ssStats.setJobStatus(SubSystem.JobStatus.EMPTY);
            ssStats.ssRoot = null;
        }
        subsystems.clear();
        loadBalancer.clear();
    }

    /////////////////////////////
    // SubSystem Controllers
    /////////////////////////////

    private static SubSystemController getSubSystemController(ComponentState sscomp) {
        // Returns the first frame controller of type SUBSYSTEM, or null if the component has none.
        for (FrameController frame : sscomp.getFrameControllers()) {
            switch (frame.getFrameType()) {
                case SUBSYSTEM:
                    return (SubSystemController) frame;
            }
        }
        return null;
    }

    /**
     * @param baseComponent The baseComponent to identify
     * @param required      if true, generate an error in case the passed baseComponent is not a subsystem controller
     * @return The subsystem controller if passed in, or the subsystem controller identified by the passed-in subsystem, or null if no suitable valid subsystem controller was passed in.
     */
    private static SubSystemController getSubSystemController(BaseComponent baseComponent, boolean required) {
        // A null or non-component argument gives null, and the error is logged only when required
        // is true.
        if (baseComponent == null || !baseComponent.isComponent()) {
            if (required)
                logger.error("No component picked. Can only perform subsystemexchange for a picked component. context={}", baseComponent);
            return null;
        }

        SubSystemController ssController = getSubSystemController((ComponentState) baseComponent);

        if (ssController == null && required) {
            logger.error("Can only perform subsystemexchange for a subsystem component. Wrong frame='{}' found on {}", ssController, baseComponent);
        }

        return ssController;
    }

    /**
     * Gives a master only when a controller is found and reports isMaster; errors are logged as
     * for getSubSystemController.
     */
    public static SubSystem.Controller.Master getMaster(BaseComponent baseComponent, boolean required) {
        final SubSystemController ssController = getSubSystemController(baseComponent, required);
        return (ssController != null && ssController.isMaster())
                ? (SubSystem.Controller.Master) ssController
                : null;
    }

    /**
     * Gives a slave only when a controller is found and isMaster is false.
     */
    public static SubSystem.Controller.Slave getSlave(BaseComponent baseComponent, boolean required) {
        final SubSystemController ssController = getSubSystemController(baseComponent, required);
        return (ssController != null && !ssController.isMaster())
                ? (SubSystem.Controller.Slave) ssController
                : null;
    }
}
