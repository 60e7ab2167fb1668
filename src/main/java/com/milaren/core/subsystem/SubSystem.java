/*
 * Defines a subsystem attached to an owning component, along with its default implementation. The
 * implementation tracks the connection status (EMPTY, INLINE, DETACHED or UNLOADED), a job status
 * and a dirty flag. SubSystemImpl listens on the owner's subsystem role. When a component is
 * assigned while the status is EMPTY, it asks the SubSystemManager to connect INLINE, stores the
 * root wrapper and marks itself dirty. Marking dirty sets PENDING and then either runs the
 * master/slave request-response exchange at once (INLINE) or, under AUTOMATIC mode, queues the
 * subsystem with the manager (DETACHED or UNLOADED). Job status changes are reported to the
 * manager and to an optional state variable, and READY clears the dirty flag.
 */
package com.milaren.core.subsystem;

import com.milaren.core.ComponentState;
import com.milaren.core.GenericComponent;
import com.milaren.core.api.BaseComponent;
import com.milaren.core.api.Component;
import com.milaren.core.api.Role;
import com.milaren.core.facade.FacadeComponent;
import com.milaren.core.facade.FacadeUtils;
import com.milaren.core.facade.signature.SignatureComponent;
import com.milaren.core.state.StateListener;
import com.milaren.core.state.StateVar;
import com.milaren.util.Selectable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface SubSystem {

    Component getOwner();

    FacadeComponent getRoot();

    Role getRole();

    Collection<? extends FacadeComponent> getComponents();

    Collection<SignatureComponent> getSignatures();

    void setSignatures(Collection<SignatureComponent> signatures);

    SignatureComponent getRootSignature();

    void setRootSignature(SignatureComponent rootSignature);

    boolean isDirty();

    void update();

    SubSystem.JobStatus getJobStatus();

    void setJobStatus(SubSystem.JobStatus state);

    SubSystem.ConnectionStatus getConnStatus();

    void setConnStatus(SubSystem.ConnectionStatus state);

    String getID();

    String getUUID();

    boolean isBusy();

    void setBusy(boolean b);

    void setIsDirty(boolean b);

    void delete();

    /**
     * setIsDirty calls update only under AUTOMATIC, and delete resets the mode to NA.
     */
    enum UpdateMode {NA, AUTOMATIC, MANUAL}

    /**
     * getRoot and getComponents choose where the root and the components come from by switching on
     * this value.
     */
    enum ConnectionStatus {EMPTY, INLINE, DETACHED, UNLOADED}

    enum JobStatus {
        EMPTY, PROCESSING, PENDING, FINISHED, READY;

        /**
         * Gives the lower-case name, e.g. PENDING becomes "pending"; this text is written to the
         * job status variable, and the master controller's finish upper-cases it again to parse it
         * with valueOf, so both sides must stay in step.
         */
        public String toString() {
            return this.name().toLowerCase();
        }
    }

    /**
     * The two ends of the exchange: the master creates requests and handles responses, while the
     * slave handles requests and creates responses.
     */
    interface Controller {

        boolean isMaster();

        Component getOwner();

        interface Master<RQ, RS> extends Controller {

            SubSystem getSubSystem();

            void handleResponse(RS response);

            RQ createRequest();
        }

        interface Slave<RQ, RS> extends Controller {

            void handleRequest(RQ request);

            RS createResponse();
        }
    }

    class SubSystemImpl implements SubSystem {

        protected static final Logger logger = LoggerFactory.getLogger(SubSystem.class);

        /**
         * While this is EMPTY, setIsDirty returns at once, so nothing is updated.
         */
        private SubSystem.ConnectionStatus connStatus = ConnectionStatus.EMPTY;
        private UpdateMode updateMode;
        private JobStatus jobStatus = JobStatus.EMPTY;
        /**
         * Empty when the parsed job status variable id resolves to no variable; setJobStatus then
         * skips mirroring.
         */
        private final Optional<StateVar> jobStatusVariable;

        /**
         * Package-private, so the master controller can restore the job status from this variable
         * after loading.
         */
        Optional<StateVar> getJobStatusVariable() {
            return jobStatusVariable;
        }

        /**
         * Starts as an empty list; delete sets it to null, after which getSignatures, and
         * getComponents under UNLOADED, return null.
         */
        private Collection<SignatureComponent> signatures = new ArrayList<>();
        private SignatureComponent rootSignature = null;

        private final ComponentState owner;
        private final Role ssRole;
        private final String id;
        private boolean isDirty = false;
        /**
         * The owner id plus a random UUID, so two subsystems on the same owner get distinct values
         * while getID stays the owner's id.
         */
        private final String ssID;
        private final SubSystemManager ssManager;
        /**
         * Set and cleared by the role listener and by delete; setConnStatus(UNLOADED) drops it
         * when it can unwrap.
         */
        private FacadeComponent ssRoot;

        @Override
        public void setIsDirty(boolean flag) {
            if (getConnStatus() == ConnectionStatus.EMPTY)
                return;
            // OR-ing means a false argument never clears an existing dirty flag; only
            // setJobStatus(READY) does. Example: isDirty is true and the flag is false, so it
            // stays true and the update below still runs.
            isDirty |= flag;
            if (isDirty) {
                setJobStatus(JobStatus.PENDING);
            } else {
                return;
            }
            // INLINE runs the exchange synchronously here; any other status goes through update
            // only in AUTOMATIC mode, and update queues only DETACHED or UNLOADED.
            if (connStatus == ConnectionStatus.INLINE)
                updateInline();
            else if (updateMode == UpdateMode.AUTOMATIC)
                update();
        }

        @Override
        public boolean isDirty() {
            return isDirty;
        }

        @Override
        public void update() {
            // A clean subsystem is never queued.
            if (!isDirty) return;
            // INLINE and EMPTY are not queued, because INLINE is handled directly in setIsDirty.
            switch (connStatus) {
                case UNLOADED:
                case DETACHED:
                    ssManager.addToQueue(this);
                    break;
                default:
                    break;
            }
        }

        /**
         * The manager comes from the owner's world. initSSRole also registers the role listener,
         * so role changes are seen from construction on.
         */
        SubSystemImpl(ComponentState anOwner, SubSystemParser parser) {
            owner = anOwner;
            ssManager = anOwner.getWorld().getSubSystemManager();
            id = owner.getID();
            ssID = id + "." + generateSalt();
            updateMode = parser.parseUpdateMode();
            String ssRoleID = parser.parseRoleID();
            ssRole = initSSRole(ssRoleID);
            jobStatusVariable = SubSystemParser.lookupVariable(owner, parser.parseJobStatusVarID());
        }

        @Override
        public String getUUID() {
            return ssID;
        }

        private static String generateSalt() {
            return UUID.randomUUID().toString();
        }

        @Override
        public Component getOwner() {
            return owner;
        }

        @Override
        public synchronized FacadeComponent getRoot() {
            switch (connStatus) {
                case UNLOADED:
                    return rootSignature;
                case DETACHED:
                    return ssManager.getRoot(this).getWrapperComponent();
                case INLINE:
                    // Assumes the role's component value is a GenericComponent.
                    return ((GenericComponent) getRole().getComponentValue()).getWrapperComponent();
                default:
                    return null;
            }
        }

        // runs the request/response exchange directly between the owner and the inline subsystem root
        private <RQ, RS> void updateInline() {
            // ssRole is null when the role was not found at construction.
            if (ssRole == null) return;
            BaseComponent ssRoot = getRoot().unwrap();
            if (ssRoot == null) return;

            // Only the slave is null-checked; the master is used unchecked below.
            Controller.Master<RQ, RS> master = SubSystemManager.getMaster(owner, false);
            Controller.Slave<RQ, RS> slave = SubSystemManager.getSlave(ssRoot, false);
            if (slave == null)
                return;

            // The order matters: the slave must handle the request before it creates its response,
            // which is then passed back to the master.
            RQ request = master.createRequest();
            slave.handleRequest(request);

            RS response = slave.createResponse();
            master.handleResponse(response);
        }

        /**
         * Falls back to the role id "subsystem" when none was parsed. If the owner has no such
         * role, it logs an error and returns null, and no listener is attached.
         */
        private Role initSSRole(String ssRoleID) {
            ssRoleID = (ssRoleID != null) ? ssRoleID : "subsystem";
            Role role = owner.getStateVector().getRole(ssRoleID);
            if (role == null) {
                logger.error("No subsystem role '{}' found on {}", ssRoleID, owner);
                return null;
            }
            StateListener ssRoleListener = new StateListener() {
                @Override
                public boolean stateValueChanged(Selectable source) {
                    switch (getConnStatus()) {
                        // The DETACHED branch caches the root wrapper only once, the first time a
                        // component value is present.
                        case DETACHED:
                            if (ssRoot == null)
                                if (role.getComponentValue() != null)
                                    ssRoot = ((GenericComponent) role.getComponentValue()).getWrapperComponent();
                            break;
                        case INLINE:
                            // When the owner itself is being deleted, only the root is dropped and
                            // the statuses are left as they are.
                            if (owner.isDeleting()) {
                                ssRoot = null;
                                return true;
                            } else if (ssRoot != null && ssRoot.canUnwrap() && ((ComponentState) ssRoot.unwrap()).isDeleting()) {
                                ssRoot = null;
                                setConnStatus(ConnectionStatus.EMPTY);
                                setJobStatus(JobStatus.EMPTY);
                                return true;
                            }
                            break;
                        case EMPTY:
                            if (role.getComponentValue() != null) {
                                // setIsDirty does nothing while the status reads EMPTY, so marking
                                // dirty below relies on this manager call having changed the
                                // status first.
                                ssManager.updateConnection(SubSystemImpl.this, ConnectionStatus.INLINE);
                                ssRoot = ((GenericComponent) role.getComponentValue()).getWrapperComponent();
                                setIsDirty(true);
                            }
                            break;
                        default:
                            break;
                    }
                    // The listener returns true on every path.
                    return true;
                }

                @Override
                public String getID() {
                    return SubSystemImpl.this.getID();
                }
            };
            role.addStateListener(ssRoleListener);
            return role;
        }

        @Override
        public Role getRole() {
            return ssRole;
        }

        @Override
        public Collection<SignatureComponent> getSignatures() {
            return signatures;
        }

        @Override
        public void setSignatures(Collection<SignatureComponent> signatures) {
            this.signatures = signatures;
        }

        @Override
        public SignatureComponent getRootSignature() {
            return rootSignature;
        }

        @Override
        public void setRootSignature(SignatureComponent rootSignature) {
            this.rootSignature = rootSignature;
        }

        /**
         * UNLOADED returns the stored signatures, and DETACHED returns the root's descendants plus
         * the root itself. INLINE returns the owner's descendants as wrappers, and EMPTY returns a
         * fresh empty list.
         */
        @Override
        public synchronized Collection<? extends FacadeComponent> getComponents() {

            switch (connStatus) {
                case UNLOADED:
                    return getSignatures();
                case DETACHED:
                    // The descendants are copied into a new list so the root can be appended.
                    List<FacadeComponent> comps = new ArrayList<>(getRoot().getDescendants());
                    comps.add(getRoot());
                    return comps;
                case INLINE:
                    return FacadeUtils.getWrappersFromBaseComponents(owner.getDescendants());
                default:
                    ArrayList<FacadeComponent> comp = new ArrayList<>();
                    return comp;
            }
        }

        @Override
        public JobStatus getJobStatus() {
            return jobStatus;
        }

        @Override
        public synchronized void setJobStatus(JobStatus jobStatus) {
            // The field is set first, then the manager and the variable are told. READY is the
            // only status that clears the dirty flag.
            this.jobStatus = jobStatus;
            ssManager.setJobStatus(this, jobStatus);
            jobStatusVariable.ifPresent(js -> js.setValue(this.jobStatus.toString()));
            if (this.jobStatus == JobStatus.READY)
                isDirty = false;
        }

        @Override
        public synchronized ConnectionStatus getConnStatus() {
            return connStatus;
        }

        @Override
        public synchronized void setConnStatus(ConnectionStatus connStatus) {
            this.connStatus = connStatus;
            // For UNLOADED the root wrapper is dropped if it can unwrap, and getRoot then serves
            // the root signature instead. The fall-through into default has no effect.
            switch (connStatus) {
                case UNLOADED:
                    if (ssRoot != null && ssRoot.canUnwrap()) {
                        ssRoot = null;
                    }
                default:
                    break;
            }
        }

        @Override
        public String getID() {
            return id;
        }

        /**
         * Only read and written through the synchronized accessors below.
         */
        private boolean isBusy = false;

        @Override
        public synchronized boolean isBusy() {
            return isBusy;
        }

        @Override
        public synchronized void setBusy(boolean busyFlag) {
            isBusy = busyFlag;
        }

        @Override
        public void delete() {
            // Only a DETACHED subsystem deletes its components: each facade that can unwrap
            // deletes its underlying ComponentState.
            switch (getConnStatus()) {
                case DETACHED:
                    Collection<? extends FacadeComponent> ssComponents = getComponents();
                    ssComponents.stream().forEach(fc -> fc.canUnwrap(c -> ((ComponentState) c).delete()));
                    break;
                default:
                    break;
            }

            // These fields are assigned directly rather than through setConnStatus or
            // setJobStatus, so neither the manager nor the job status variable is told of the
            // reset.
            ssRoot = null;
            setRootSignature(null);
            setSignatures(null);
            connStatus = ConnectionStatus.EMPTY;
            jobStatus = JobStatus.EMPTY;
            updateMode = UpdateMode.NA;

        }

    }


}
