/*
 * Builds the chains of a set of roles against one StateVectorRules and collects them in a map
 * keyed by role id, then by chain id. For each ChainData of a role, the inherited createChain
 * calls back into createChainLogic, which picks a logic class by ChainType. Each builder rejects
 * Direction.BOTH. It resolves the local value from the factory's statevector, or from the role's
 * own state vector for controls. It then pairs that value with a remote end pointing at the
 * chained id. A chain that fails to build is logged and left out, so one bad entry does not stop
 * the others.
 */
package com.milaren.core.connection.chain;

import com.milaren.core.state.BaseControl;
import com.milaren.core.state.Constraint;
import com.milaren.core.state.Direction;
import com.milaren.core.state.RoleVar;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.StateVectorImpl;
import com.milaren.core.state.StateVectorRules;
import com.milaren.core.state.logic.LogicConstraint;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ChainFactory extends BaseChainFactory {

    private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.connection.chain.ChainFactory");

    /**
     * Filled by addChain and returned by create; the same instance is returned on every call, so
     * its contents accumulate across calls.
     */
    private final Map<String, Map<String, Chain<?, ?>>> chainMap = new HashMap<String, Map<String, Chain<?, ?>>>();
    private StateVectorRules statevector;

    public ChainFactory(StateVectorRules statevector) {
        this.statevector = statevector;
    }

    /**
     * Roles are handled in the collection's iteration order; the returned map is the factory's own
     * field, not a copy.
     */
    public Map<String, Map<String, Chain<?, ?>>> create(Collection<RoleVar> roleVariables) {
        for (RoleVar each : roleVariables) {
            createChainsFor(each);
        }

        return chainMap;
    }

    private void createChainsFor(RoleVar role) {
        if (role.getVarType() == StateConstants.VarType.SUBSYSTEM) {
        }
        for (ChainData data : role.getData().getChains()) {
            createChainFor(role, data);
        }
    }

    private void createChainFor(RoleVar role, ChainData data) {
        // Catching Exception turns the IllegalArgumentException and NullPointerException thrown by
        // the builders into a logged error, and no chain is added for that data.
        try {
            Chain<?, ?> chain = createChain(role, data);
            addChain(role, chain);
        } catch (Exception e) {
            logger.error("could not create chain: " + data.getID() + " for role: " + role, e);
        }
    }

    @Override
    protected final ChainLogic<?, ?> createChainLogic(ChainData data, RoleVar role, String otherId) {
        // Subsystem roles are dispatched before the chain type is examined, so which types they
        // allow is decided only in createChainLogicForSubsystem.
        if (role.getVarType() == StateConstants.VarType.SUBSYSTEM) {
            return createChainLogicForSubsystem(data, role, otherId);
        }

        ChainType type = data.getChainType();
        // A null chain type makes this switch throw NullPointerException. MEASUREMENT, after
        // logging, and UNKNOWN, which has no case, both reach the IllegalArgumentException below.
        switch (type) {
            case CONSTANT:
                return createConstantChainLogic(data, role, otherId);
            case CONTROL:
                return createControlChainLogic(data, role, otherId);
            case PUSHCONTROL:
                return createPushControlChainLogic(data, role, otherId);
            case LOGIC:
                return createLogicChainLogic(data, role, otherId);
            case MIRROR:
                return createMirrorChainLogic(data, role, otherId);
            case SUBVAR:
                return createSubvarChainLogic(data, role, otherId);
            case MEASUREMENT:
                logger.error("Unexpectedly creating predefined measurementchain in the standard chainfactory");
                break;
        }
        throw new IllegalArgumentException("SHOULD NOT HAPPEN - unknown chaintype: " + type);
    }

    private final ChainLogic<?, ?> createChainLogicForSubsystem(ChainData data, RoleVar role, String otherId) {
        ChainType type = data.getChainType();
        // For a subsystem role only MIRROR is built, and as a SubSystemChainLogic rather than a
        // MirrorChainLogic. Every other type, including PUSHCONTROL and UNKNOWN, which have no
        // case here, ends at the IllegalArgumentException.
        switch (type) {
            case CONSTANT:
                logger.error("Constant chain not supported by the subsystem role");
                break;
            case CONTROL:
                logger.error("Control chain not supported by the subsystem role");
                break;
            case LOGIC:
                logger.error("Logic chain not supported by the subsystem role");
                break;
            case MIRROR:
                return createSubSystemChainLogic(data, role, otherId);
            case SUBVAR:
                logger.error("Subvar chain not supported by the subsystem role");
                break;
            case MEASUREMENT:
                logger.error("Unexpectedly creating predefined measurementchain in the standard chainfactory");
                break;
        }
        throw new IllegalArgumentException("chaintype not supported by the subsystem role: " + type);
    }

    private ControlChainLogic createControlChainLogic(ChainData data, RoleVar role, String otherId) {
        Direction direction = data.getDirection();
        if (direction == Direction.BOTH) {
            throw new IllegalArgumentException("ControlChain does not support Direction.BOTH");
        }

        // The control is looked up on the role's own state vector, not on the factory's
        // statevector; the remote end is a RemoteComponentChainEnd.
        BaseControl value = getControl(role, data.refvar);
        LocalChainEnd<BaseControl> local = newLocalChainEnd(value);
        RemoteComponentChainEnd remote = new RemoteComponentChainEnd(role, otherId);
        return new ControlChainLogic(local, remote, direction);
    }

    private PushControlChainLogic<?, ?> createPushControlChainLogic(ChainData data, RoleVar role, String otherId) {
        Direction direction = data.getDirection();
        if (direction == Direction.BOTH) {
            throw new IllegalArgumentException("ControlChain does not support Direction.BOTH");
        }

        // Same lookup as a control chain; only the remote end differs, a RemoteControlChainEnd.
        BaseControl value = getControl(role, data.refvar);
        LocalChainEnd<BaseControl> local = newLocalChainEnd(value);
        RemoteControlChainEnd remote = new RemoteControlChainEnd(role, otherId);
        return new PushControlChainLogic<>(local, remote, direction);
    }

    private LogicChainLogic createLogicChainLogic(ChainData data, RoleVar role, String otherId) {
        Direction direction = data.getDirection();
        if (direction == Direction.BOTH) {
            throw new IllegalArgumentException("LogicChain does not support Direction.BOTH");
        }

        LogicConstraint value = getLogicConstraint(data.getLogicId());
        LocalChainEnd<LogicConstraint> local = newLocalChainEnd(value);
        RemoteDualChainEnd<LogicConstraint> remote = new RemoteDualChainEnd<LogicConstraint>(role, otherId);
        return new LogicChainLogic(local, remote, direction);
    }

    private SubSystemChainLogic createSubSystemChainLogic(ChainData data, RoleVar role, String otherId) {
        Direction direction = data.getDirection();
        if (direction == Direction.BOTH) {
            throw new IllegalArgumentException("MirrorChain does not support Direction.BOTH");
        }

        // initId becomes the local end's constant, stored next to the StateVar named by refvar.
        String constant = data.initId;
        StateVar value = getStateVar(data.refvar);
        LocalChainEnd<StateVar> local = newLocalChainEnd(value, constant);
        RemoteChainEnd<StateVar> remote = new RemoteVarChainEnd(role, otherId);
        return new SubSystemChainLogic(local, remote, direction, data);
    }

    private MirrorChainLogic createMirrorChainLogic(ChainData data, RoleVar role, String otherId) {
        Direction direction = data.getDirection();
        if (direction == Direction.BOTH) {
            throw new IllegalArgumentException("MirrorChain does not support Direction.BOTH");
        }

        String constant = data.initId;
        StateVar value = getStateVar(data.refvar);
        LocalChainEnd<StateVar> local = newLocalChainEnd(value, constant);
        RemoteChainEnd<StateVar> remote = new RemoteVarChainEnd(role, otherId);
        return new MirrorChainLogic(local, remote, direction, data);
    }

    private ChainLogic<?, ?> createConstantChainLogic(ChainData data, RoleVar role, String otherId) {
        Direction direction = data.getDirection();
        if (direction == Direction.BOTH) {
            throw new IllegalArgumentException("ConstantChain does not support Direction.BOTH");
        }

        LocalChainEnd<?> local = null;
        RemoteChainEnd<?> remote = null;
        // For OUT, the local end carries the initId string and the remote end is a
        // RemoteVarChainEnd. For IN, the local end carries the StateVar named by refvar and the
        // remote end is a RemoteDualChainEnd. ConstantChainLogic relies on this pairing to read
        // the string from the source and the StateVar from the destination.
        if (direction == Direction.OUT) {
            String value = data.initId;
            local = newLocalChainEnd(value);
            remote = new RemoteVarChainEnd(role, otherId);
        } else {
            StateVar value = getStateVar(data.refvar);
            local = newLocalChainEnd(value);
            remote = new RemoteDualChainEnd<StateVar>(role, otherId);
        }
        return newConstantChainLogic(local, remote, direction);
    }

    private <S, T> ChainLogic<S, T> newConstantChainLogic(LocalChainEnd<S> local, RemoteChainEnd<T> remote, Direction direction) {
        return new ConstantChainLogic<S, T>(local, remote, direction);
    }

    private ChainLogic<?, ?> createSubvarChainLogic(ChainData data, RoleVar role, String otherId) {
        Direction direction = data.getDirection();
        if (direction == Direction.BOTH) {
            throw new IllegalArgumentException("SubvarChain does not support Direction.BOTH");
        }

        LocalChainEnd<?> local = null;
        RemoteChainEnd<?> remote = null;
        // Same split as the constant chain: OUT exposes a Constraint from getConstraint locally,
        // while IN holds the local StateVar and a remote dual end typed for Constraint.
        if (direction == Direction.OUT) {
            Constraint value = getConstraint(data);
            local = newLocalChainEnd(value);
            remote = new RemoteVarChainEnd(role, otherId);
        } else {
            StateVar value = getStateVar(data.refvar);
            local = newLocalChainEnd(value);
            remote = new RemoteDualChainEnd<Constraint>(role, otherId);
        }
        return newSubvarChainLogic(local, remote, direction);
    }

    private <S, T> ChainLogic<S, T> newSubvarChainLogic(LocalChainEnd<S> local, RemoteChainEnd<T> remote, Direction direction) {
        return new SubvarChainLogic<S, T>(local, remote, direction);
    }

    private StateVar getStateVar(String id) {
        // A missing variable throws with the component id in the message, so the chain fails here
        // instead of inside the logic.
        if (!statevector.existVar(id)) {
            throw new IllegalArgumentException("Cannot find specified variable: '" + id + "' on component " + statevector.getID());
        }

        return statevector.getVar(id);
    }

    private BaseControl getControl(RoleVar role, String id) {
        // The cast requires the role's state vector to be a StateVectorImpl; any other type throws
        // ClassCastException, which createChainFor logs.
        StateVectorImpl stateVector = (StateVectorImpl) role.getStateVector();
        // An id that exists only as a variable still passes this check, and the result then comes
        // from getControlInternal.
        if (!stateVector.existControl(id) && !stateVector.existVar(id)) {
            throw new IllegalArgumentException("Cannot find specified control: " + id);
        }

        return stateVector.getControlInternal(id);
    }

    private Constraint getConstraint(ChainData data) {
        // A logic id takes precedence. The reference constraint id is used only when no logic id
        // is set, and if both are missing a NullPointerException is thrown.
        String logicId = data.getLogicId();
        if (logicId != null) {
            return getLogicConstraint(logicId);
        }

        String conid = data.getReferenceConstraint();
        if (conid == null) {
            throw new NullPointerException("conid and lid must not both be null on a subvar chain");
        }
        // Looked up with 0 here and with 1 in getLogicConstraint; a null result from either
        // becomes an IllegalArgumentException naming the id.
        Constraint constraint = statevector.getConstraint(conid, 0);
        if (constraint == null) {
            throw new IllegalArgumentException("Specified constraint not found: " + conid);
        }

        return constraint;
    }

    private LogicConstraint getLogicConstraint(String id) {
        if (id == null) {
            throw new NullPointerException("lid must not be null on a logic chain");
        }
        Constraint result = statevector.getConstraint(id, 1);
        if (result == null) {
            throw new IllegalArgumentException("Specified logic constraint not found: " + id);
        }
        // If the constraint found under this id is not a LogicConstraint, this cast throws
        // ClassCastException.
        return (LogicConstraint) result;
    }

    private void addChain(RoleVar role, Chain<?, ?> chain) {
        Map<String, Chain<?, ?>> chains = chainMap.get(role.getID());
        if (chains == null) {
            chains = new HashMap<String, Chain<?, ?>>();
            chainMap.put(role.getID(), chains);
        }
        // A later chain with the same id replaces the earlier one in the map; the duplicate is
        // only logged.
        Chain<?, ?> old = chains.put(chain.getId(), chain);
        if (old != null) {
            logger.error("chains with duplicate id={} detected on role={}.", chain.getId(), role.getID());
        }
    }

}
