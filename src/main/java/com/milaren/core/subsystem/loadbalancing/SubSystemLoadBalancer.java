package com.milaren.core.subsystem.loadbalancing;

import com.milaren.core.ComponentState;
import com.milaren.core.subsystem.SubSystem;
import com.milaren.core.subsystem.SubSystemManager;
import com.milaren.core.system.concurrent.Worker;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the request/response exchange of detached and unloaded subsystems in the background, on the
 * manager's {@link Worker}. An unloaded subsystem is loaded for the exchange and unloaded again.
 * A subsystem has at most one waiting job: a newer one replaces it, and while one waits the results
 * of the job being run are dropped (see {@link #isQueued(SubSystem)}).
 */
public class SubSystemLoadBalancer {
    private static final Logger logger = LoggerFactory.getLogger(SubSystemLoadBalancer.class);

    private final SubSystemManager ssManager;

    // subsystem uuid -> the job waiting to be run for it
    private final Map<String, ExchangeJob> waiting = new ConcurrentHashMap<>();

    public SubSystemLoadBalancer(SubSystemManager ssManager) {
        this.ssManager = ssManager;
    }

    /**
     * Queues an exchange for the subsystem, replacing the one still waiting for it.
     */
    public void addToQueue(SubSystem subsystem) {
        ExchangeJob job = new ExchangeJob(subsystem);
        // Put replaces the job waiting for the same uuid. The replaced job stays in the worker
        // queue but returns at once in handle.
        waiting.put(job.getID(), job);
        // Submitted even when replacing, so the worker may hold stale jobs. Only the one still
        // mapped does any work.
        ssManager.getWorld().getManager().getWorker().submitToQueue(job);
    }

    /**
     * @return whether a job for the subsystem waits to be run; the job being run does not count
     */
    public boolean isQueued(SubSystem subsystem) {
        return waiting.containsKey(subsystem.getUUID());
    }

    /**
     * The subsystem has become inline and exchanges directly from now on: its waiting job is dropped.
     */
    public void select(SubSystem subsystem) {
        // The job stays in the worker queue; handle finds it unmapped and returns. The same holds
        // after clear.
        waiting.remove(subsystem.getUUID());
    }

    /**
     * Drops all waiting jobs.
     */
    public void clear() {
        waiting.clear();
    }

    private class ExchangeJob extends Worker.Job {
        private final SubSystem subsystem;
        private final String id;

        private ExchangeJob(SubSystem subsystem) {
            this.subsystem = subsystem;
            this.id = subsystem.getUUID();
        }

        @Override
        public String getID() {
            return id;
        }

        @Override
        public void handle() {
            // The two-argument remove is atomic and only succeeds while this very job is mapped,
            // so of all submitted jobs for a uuid at most one runs.
            if (!waiting.remove(id, this))
                return; // replaced, selected or cleared in the meantime
            subsystem.setBusy(true);
            try {
                exchange(subsystem);
            } finally {
                // Busy is reset in finally, so an exception in the exchange does not leave the
                // subsystem marked busy.
                subsystem.setBusy(false);
            }
        }
    }

    private <RQ, RS> void exchange(SubSystem subsystem) {
        // Taken before loading, because loading changes the status. It decides whether to unload
        // afterwards.
        boolean wasUnloaded = subsystem.getConnStatus() == SubSystem.ConnectionStatus.UNLOADED;
        // Loading only happens for an unloaded subsystem; if it fails, there is no exchange and
        // nothing to unload.
        if (wasUnloaded && !ssManager.loadSubSystem(subsystem)) {
            logger.error("Could not load subsystem '{}' for its exchange.", subsystem.getID());
            return;
        }
        // Only a detached subsystem exchanges.
        if (subsystem.getConnStatus() != SubSystem.ConnectionStatus.DETACHED)
            return;

        ComponentState ssRoot = ssManager.getRoot(subsystem);
        SubSystem.Controller.Master<RQ, RS> master = SubSystemManager.getMaster(subsystem.getOwner(), true);
        SubSystem.Controller.Slave<RQ, RS> slave = SubSystemManager.getSlave(ssRoot, true);
        // With either controller missing there is no exchange, but a subsystem loaded for it is
        // still unloaded.
        if (master != null && slave != null) {
            // Order matters: the master's request goes to the slave, and the slave's response goes
            // back to the master.
            RQ request = master.createRequest();
            slave.handleRequest(request);
            master.handleResponse(slave.createResponse());
        }

        if (wasUnloaded)
            ssManager.unloadSubSystem(subsystem);
    }
}
