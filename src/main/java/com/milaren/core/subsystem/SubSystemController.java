/*
 * A frame controller for one side of a subsystem exchange, built from SubSystemControllerData as
 * either a master or a slave. The factory returns null when the parser is not ready. The
 * constructor resolves an optional frame completer named in the extra data and passes it to a
 * SubSystemExchanger, which performs the request and response work. The master creates and
 * registers a SubSystemImpl for its owner, gathers environment data from an EnvironmentGenerator
 * into requests, and applies responses while stepping the job status. The slave only forwards
 * requests and responses to its exchanger with debug logging.
 */
package com.milaren.core.subsystem;

import com.milaren.core.ComponentState;
import com.milaren.core.api.Component;
import com.milaren.core.api.Dataset;
import com.milaren.core.complete.Complete;
import com.milaren.core.connection.chain.ChainData;
import com.milaren.core.facade.FacadeUtils;
import com.milaren.core.facade.signature.SignatureComponent;
import com.milaren.core.frame.FrameComplete;
import com.milaren.core.frame.FrameController;
import com.milaren.core.frame.FrameControllerData;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.custom.TOAGroupVar;
import com.milaren.util.debug.DebugController;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SubSystemController extends FrameController implements SubSystem.Controller {
    protected static final Logger logger = LoggerFactory.getLogger(SubSystemController.class);
    /**
     * The key looked up among the extra-data constants to find the completer id.
     */
    private static final String CONSTANT_COMPLETER = "completer";

    /**
     * Stays null when there is no extra data, no completer constant, or no matching FrameComplete.
     */
    private FrameComplete completer = null;
    protected final SubSystemManager ssManager;
    protected final SubSystemExchanger exchanger;
    protected final String id;
    protected final SubSystemDebugInfoProvider debugInfoProvider;
    final ComponentState owner;

    /**
     * Returns null when the parser is not ready; otherwise the parsed is_master flag picks the
     * subclass.
     */
    public static SubSystemController createSubSystemController(ComponentState owner, SubSystemControllerData data) {
        final SubSystemParser parser = new SubSystemParser(data);
        if (!parser.isReady) return null;
        boolean isMaster = parser.parseIsMaster();
        return isMaster ? new SubSystemMasterController(owner, parser) : new SubSystemSlaveController(owner, parser);
    }

    /**
     * Private, so only the nested master and slave classes can extend it. The completer must be
     * resolved before the exchanger is built, because the exchanger receives it.
     */
    private SubSystemController(ComponentState anOwner, SubSystemParser parser) {
        owner = anOwner;
        ssManager = anOwner.getWorld().getSubSystemManager();
        id = parser.data.getID();
        initAutoConfigureCompleter(parser);
        exchanger = new SubSystemExchanger(owner, completer);
        debugInfoProvider = new SubSystemDebugInfoProvider(this);
    }



    private void initAutoConfigureCompleter(SubSystemParser parser) {
        if (!parser.data.hasSupData())
            return;
        Dataset dataset = parser.data.getSupData();
        // check for an entry 'completer'
        if (dataset.existConstant(CONSTANT_COMPLETER)) {
            String cid = dataset.getConstantValue(CONSTANT_COMPLETER);
            completer = getFrameCompleter(cid);
        }
    }

    /**
     * Searches all do-completers in order and returns the first one whose id matches and that is a
     * FrameComplete. A match of another type is logged and the search continues. If nothing fits,
     * "not found" is also logged and null is returned.
     */
    private FrameComplete getFrameCompleter(String id) {
        List<Complete> list = owner.getWorld().getManager().getCompleteController().getAllDoCompleters();
        for (Complete complete : list) {
            if (complete.getID().equals(id)) {
                if (complete instanceof FrameComplete)
                    return (FrameComplete) complete;
                else
                    logger.error("Found completer '{}', but it is not a framecompleter. Its class is '{}' ", id, complete.getClass());
            }
        }
        logger.error("Completer '{}' not found", id);
        return null;
    }

    public abstract boolean isMaster();

    /**
     * The owner's descendants; the master turns these into signatures.
     */
    public Collection<Component> getComponents() {
        return owner.getDescendants();
    }

    @Override
    public final Component getOwner() {
        return owner;
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public FrameControllerData.FrameControllerType getFrameType() {
        return FrameControllerData.FrameControllerType.SUBSYSTEM;
    }

    /**
     * Nothing to update for a subsystem frame.
     */
    @Override
    public void updateFrameComponent() { }

    @Override
    public boolean finish() {
        return true;
    }

    public static class SubSystemSlaveController extends SubSystemController implements
            SubSystem.Controller.Slave<ExchangeData, ExchangeData> {


        private SubSystemSlaveController(ComponentState anOwner, SubSystemParser parser) {
            super(anOwner, parser);
        }

        @Override
        public boolean isMaster() {
            return false;
        }

        @Override
        public void handleRequest(ExchangeData request) {
            logger.debug(DebugController.SUBIN, "Handle Request for subsystem '{}' - STARTED.", getID());
            exchanger.handleRequest(request);
            logger.debug(DebugController.SUBOUT, "Handle Request for subsystem '{}' - FINISHED.", getID());
        }

        @Override
        public ExchangeData createResponse() {
            logger.debug(DebugController.SUBIN, "Create Response for subsystem '{}' - STARTED.", getID());
            ExchangeData response = exchanger.createResponse();
            logger.debug(DebugController.SUBOUT, "Create Response for subsystem '{}' - FINISHED.", getID());
            return response;
        }
    }

    public static class SubSystemMasterController extends SubSystemController implements
            SubSystem.Controller.Master<ExchangeData, ExchangeData> {

        private final EnvironmentGenerator environmentGenerator;
        private final SubSystem subsystem;


        /**
         * The SubSystemImpl must exist before the EnvironmentGenerator, which receives it.
         * Registering with the manager comes before the first setJobStatus, because that call
         * reports to the manager.
         */
        private SubSystemMasterController(ComponentState anOwner, SubSystemParser parser) {
            super(anOwner, parser);
            subsystem = new SubSystem.SubSystemImpl(anOwner, parser);
            environmentGenerator = new EnvironmentGenerator(subsystem, parser);
            register();
            subsystem.setJobStatus(SubSystem.JobStatus.EMPTY);
        }

        @Override
        public boolean isMaster() {
            return true;
        }

        @Override
        public boolean finish() {
            // Only while post-loading is the job status restored, e.g. the variable value
            // "pending" becomes PENDING. valueOf throws IllegalArgumentException if the value is
            // not an enum name. Without a variable, the status becomes PENDING.
            if (owner.isPostLoading()) {
                Optional<StateVar> optJobStatusVar = ((SubSystem.SubSystemImpl) getSubSystem()).getJobStatusVariable();
                if (optJobStatusVar.isPresent()) {
                    String jobStatusValue = optJobStatusVar.get().getValue().getName().toUpperCase();
                    SubSystem.JobStatus jobStatus = SubSystem.JobStatus.valueOf(jobStatusValue);
                    getSubSystem().setJobStatus(jobStatus);
                } else
                    getSubSystem().setJobStatus(SubSystem.JobStatus.PENDING);
            }
            return true;
        }

        @Override
        public SubSystem getSubSystem() {
            return subsystem;
        }

        @Override
        public ExchangeData createRequest() {
            logger.debug(DebugController.SUBIN, "Create Request for subsystem '{}' - STARTED.", getID());
            // The other TOA variables are added into the collection returned for the world group,
            // so that collection is modified in place.
            Collection<TOAGroupVar> toaVars = environmentGenerator.getWorldGroupToaVars();
            toaVars.addAll(environmentGenerator.getClusterToaVars());
            toaVars.addAll(environmentGenerator.getTypicalsToaVars());
            Collection<ChainData> chains = environmentGenerator.getChains();
            Set<String> holderIDs = environmentGenerator.getToaHolderIDs();
            ExchangeData request = exchanger.createRequest(chains, toaVars, holderIDs);
            logger.debug(DebugController.SUBOUT, "Create Request for subsystem '{}'. FINISHED", getID());
            return request;
        }

        public Collection<SignatureComponent> getSignatureComponents() {
            return FacadeUtils.createSignaturesFromBaseComponents(getComponents());
        }


        @Override
        public synchronized void handleResponse(ExchangeData response) {
            // If the subsystem has been queued again, this response belongs to an older job, so it
            // is dropped and the job status is left unchanged.
            if (ssManager.isQueued(subsystem)) {
                logger.debug("Handle Response on subsystem '{}' - SKIPPED, new job queued.", getID());
                return;
            }
            logger.debug(DebugController.SUBIN, "Handle Response on subsystem '{}' - STARTED.", getID());
            // The status steps through PROCESSING, FINISHED and READY, each reported to the
            // manager and the variable; READY also clears the subsystem's dirty flag.
            subsystem.setJobStatus(SubSystem.JobStatus.PROCESSING);
            exchanger.handleResponse(response);
            subsystem.setJobStatus(SubSystem.JobStatus.FINISHED);
            subsystem.setJobStatus(SubSystem.JobStatus.READY);
            logger.debug(DebugController.SUBOUT, "Handle Response on subsystem '{}'. FINISHED", getID());
        }

        private void register() {
            ssManager.register(subsystem);
        }

        private void unregister() {
            ssManager.unregister(subsystem);
        }

        /**
         * The environment generator is cleaned up before the subsystem is unregistered from the
         * manager.
         */
        @Override
        public void cleanUp() {
            super.cleanUp();
            environmentGenerator.cleanUp();
            unregister();
        }

        @Override
        public String toString() {
            return getID();
        }
    }

    public String getNativeSaveInfo() {
        return debugInfoProvider.getNativeSaveInfo();
    }

    public List<List<String>> getDebugStateInfo() {
        return debugInfoProvider.getDebugStateInfo();
    }

    public String getDebugStateFormatString() {
        return SubSystemDebugInfoProvider.getDebugStateFormatString();
    }

}
