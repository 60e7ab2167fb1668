/*
 * Walks a chain through a scope of nested roles, one hop for each instance. On attach it finds the
 * next role on the remote component, builds a child Chain and registers it under that role with
 * the component's chain handler. While the scope has more steps, the child's logic is another
 * ScopeChainLogic whose scope is one step further on. At the last step, the child's logic is the
 * wrapped logic aimed at the final remote end. Detach undoes attach and clears nextChain and
 * nextRole, so it needs a prior attach.
 */
package com.milaren.core.connection.chain;

import com.milaren.core.ComponentState;
import com.milaren.core.StateVectorForComponent;
import com.milaren.core.state.RoleVar;
import com.milaren.core.state.StateID;
import com.milaren.util.debug.DebugController;

import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScopeChainLogic<S, T> extends ChainLogicState<S, T> {

    private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.connection.chain.ScopeChainLogic");

    private final String nextRoleId;

    private final StateID scope;

    private final ChainLogic<S, T> logic;

    /**
     * Set by attach and cleared by detach, so it is null while this logic is detached.
     */
    private Chain<S, T> nextChain;

    /**
     * The role resolved from nextRoleId on the remote component during attach, and cleared again
     * by detach.
     */
    private RoleVar nextRole;

    private final String chainDataId;

    public ScopeChainLogic(String chainDataId, String remoteRoleId, StateID scope, ChainLogic<S, T> logic) {
        super(logic);

        this.chainDataId = chainDataId;
        this.nextRoleId = remoteRoleId;
        this.scope = scope;
        this.logic = logic;
    }

    @Override
    public void attach() {
        ComponentState component = remote.getComponent();

        logger.debug("looking for role={} on component={}", nextRoleId, component.getID());
        findRemoteRole(component);
        createChain();
        logger.debug("adding chain={}", nextChain.getId());
        // The child is registered under the next role before any attach, so the handler holds it
        // even when attaching is deferred.
        component.getChainHandler().addChainTo(nextRole.getID(), nextChain);

        // if the role is not set, attaching the chain is deferred until the
        // role is set
        if (!nextRole.isNone()) {
            logger.debug(DebugController.SUBIN, "attaching chain: {} (currently {})", nextChain.getId(), nextChain.isAttached() ? "attached" : "detached");
            nextChain.attach();
            logger.debug(DebugController.SUBOUT, "attached chain: {} (now {})", nextChain.getId(), nextChain.isAttached() ? "attached" : "detached");
        }
    }

    @Override
    public void detach() {
        // The child is detached first, then removed from the handler by its id, and only then are
        // both references dropped.
        nextChain.detach();
        ComponentState component = remote.getComponent();
        component.getChainHandler().removeChainFrom(nextRole.getID(), nextChain.getId());
        nextChain = null;
        nextRole  = null;
    }

    private void findRemoteRole(ComponentState component) {
        final StateVectorForComponent stateVector = (StateVectorForComponent) component.getStateVector();
        // The cast assumes the role found under nextRoleId is a RoleVar, and a null lookup becomes
        // a NoSuchElementException.
        nextRole = (RoleVar) stateVector.getRole(nextRoleId);
        if (nextRole == null)
            throw new NoSuchElementException("Cannot find role=" + nextRoleId + " on " + component);
    }

    private void createChain() {
        // When hasMore is true, the child gets another ScopeChainLogic one step deeper. When it is
        // false, the child gets the wrapped logic aimed at scope.getObject() on nextRole.
        ChainLogic<S, T> nextLogic = scope.hasMore() ? create(null) : createNextLogic();
        String nextChainId = createId();
        logger.debug("Creating chain with id={}", nextChainId);
        this.nextChain = new Chain<S, T>(nextChainId, nextLogic);
    }

    private ChainLogic<S, T> createNextLogic() {
        RemoteChainEnd<T> nextRemote = remote.create(nextRole, scope.getObject());
        return logic.create(nextRemote);
    }

    @Override
    public ScopeChainLogic<S, T> create(RemoteChainEnd<T> ignore) {
        ChainLogic<S, T> nextLogic = createNextLogic();
        // The scope is copied before advancing, so this instance's own scope stays unchanged for
        // createId and for later attaches.
        StateID nextScope = new StateID(scope);
        nextScope.advance();
        // The current scope step becomes the role id that the child looks up. The argument is
        // ignored because the remote end comes from createNextLogic.
        return new ScopeChainLogic<S, T>(this.chainDataId, scope.getCurrent(), nextScope, nextLogic);
    }

    private String createId() {
        // Ids read scopechain(current,remainder) for the chain data id at an inner step, or
        // scopechain(final) at the last step, so the id shows the level of the walk.
        StringBuilder sb = new StringBuilder("scopechain(");
        if (scope.hasMore()) {
            sb.append(scope.getCurrent())
              .append(",")
              .append(scope.getRemainder());
        }
        else
            sb.append("final");
        sb.append(") for ").append(chainDataId);
        return sb.toString();
    }
}
