/*
 * Turns a role's ChainData into a Chain and leaves the concrete ChainLogic to subclasses through
 * createChainLogic. The chained field is parsed as a StateID path. Without further elements it
 * gives a plain chain under the data's own id. With further elements, the logic built for the
 * remainder is wrapped in a ScopeChainLogic that names the first element as the remote role.
 * Subclasses also get shared helpers for building LocalChainEnd values.
 */
package com.milaren.core.connection.chain;

import com.milaren.core.state.RoleVar;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.StateID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseChainFactory {

    private static final Logger logger = LoggerFactory.getLogger(BaseChainFactory.class);

    protected abstract ChainLogic<?, ?> createChainLogic(ChainData data, RoleVar role, String otherId);

    /**
     * Example: if getCurrent() is r and getRemainder() is x, the chain id becomes "scopechain(r,x)
     * for " followed by the data id.
     */
    final Chain<?, ?> createChain(RoleVar role, ChainData data) {
        String otherId = data.getChained();
        StateID scope = StateID.valueOf(otherId);
        // For a subsystem role with a path, this only logs; creation continues along the scoped
        // branch below.
        if (role.getVarType() == StateConstants.VarType.SUBSYSTEM && scope.hasMore()) {
            logger.error("No scoping supported for subsystem roles.");
        }
        if (!scope.hasMore()) {
            ChainLogic<?, ?> logic = createChainLogic(data, role, otherId);
            String id = data.getID();
            return newChain(id, logic);
        }
        // There is scoping / chain nesting: meaning there is a path in the chained field of the chain.
        String id = "scopechain(" + scope.getCurrent() + "," + scope.getRemainder() + ") for " + data.getID();
        ChainLogic<?, ?> logic = createScopedLogic(data, role, scope);
        return newChain(id, logic);
    }

    private ChainLogic<?, ?> createScopedLogic(ChainData data, RoleVar var, StateID scope) {
        // Current and remainder are read before advance(), so the remote role is the first path
        // element and the inner logic is built against the rest of the path.
        String nextRoleId = scope.getCurrent();
        String nextChainedId = scope.getRemainder();
        scope.advance();
        ChainLogic<?, ?> nextLogic = createChainLogic(data, var, nextChainedId);
        ChainLogic<?, ?> logic = newScopeChainLogic(data.getID(), nextRoleId, new StateID(scope), nextLogic);
        return logic;
    }

    private static <S, T> ChainLogic<S, T> newScopeChainLogic(String chainDataId, String remoteRoleId, StateID scope, ChainLogic<S, T> logic) {
        return new ScopeChainLogic<S, T>(chainDataId, remoteRoleId, scope, logic);
    }

    private Chain<?, ?> createNormalChain(ChainData data, RoleVar role, String otherId) {
        return newChain(data.getID(), createChainLogic(data, role, otherId));
    }

    private <S, T> Chain<S, T> newChain(String id, ChainLogic<S, T> logic) {
        return new Chain<S, T>(id, logic);
    }

    protected static final <S> LocalChainEnd<S> newLocalChainEnd(S value) {
        return new LocalChainEnd<S>(value);
    }

    protected static final <S> LocalChainEnd<S> newLocalChainEnd(S value, String constant) {
        return new LocalChainEnd<S>(value, constant);
    }

}
