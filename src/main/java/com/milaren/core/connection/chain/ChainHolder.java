/*
 * Gives access to a map from role id to chain id to Chain, such as the one ChainFactory.create
 * returns, and attaches or detaches all chains of a role. The map passed in is stored by
 * reference, so changes made through addChainTo and removeChainFrom are shared with anyone else
 * holding it. Looking up an unknown role gives null or an empty collection rather than an error.
 */
package com.milaren.core.connection.chain;

import com.milaren.core.state.RoleVar;
import com.milaren.util.debug.DebugController;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ChainHolder {

    private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.state.ChainHolder");

    @SuppressWarnings("unchecked")
    private final Map<String, Map<String, Chain<?, ?>>> chainMap;

    @SuppressWarnings("unchecked")
    public ChainHolder(Map<String, Map<String, Chain<?, ?>>> map) {
        chainMap = map;
    }

    @SuppressWarnings("unchecked")
    public <S, T> Chain<S, T> getChain(String roleid, String chainid) {
        Map<String, Chain<?, ?>> chains = chainMap.get(roleid);
        return chains == null ? null : (Chain<S, T>) chains.get(chainid);
    }

    @SuppressWarnings("unchecked")
    public Collection<Chain<?, ?>> getChainsFor(RoleVar role) {
        Map<String, Chain<?, ?>> chains = chainMap.get(role.getID());
        if (chains == null) {
            return Collections.emptyList();
        }
        // This is the inner HashMap's live values view, so it reflects later additions and
        // removals for that role.
        return chains.values();
    }

    @SuppressWarnings("unchecked")
    public void addChainTo(String roleId, Chain<?, ?> chain) {
        Map<String, Chain<?, ?>> chains = chainMap.get(roleId);
        if (chains == null) {
            chains = new HashMap<String, Chain<?, ?>>();
            chainMap.put(roleId, chains);
        }
        // Same rule as in ChainFactory: a duplicate id replaces the earlier chain and is only
        // logged.
        Chain<?, ?> old = chains.put(chain.getId(), chain);
        if (old != null) {
            logger.error("chains with duplicate id={} detected on role={}.", chain.getId(), roleId);
        }
    }

    @SuppressWarnings("unchecked")
    public void removeChainFrom(String roleId, String chainId) {
        Map<String, Chain<?, ?>> chains = chainMap.get(roleId);
        if (chains == null) {
            return;
        }
        chains.remove(chainId);
    }

    public void attachChainsFor(RoleVar role) {
        // Example: holder id h and role id r give "h:r", which is used only in the debug messages.
        String fullroleid = role.getHolder().getID() + ":" + role.getID();
        Collection<Chain<?, ?>> chains = getChainsFor(role);
        if (chains.isEmpty()) {
            return;
        }

        logger.debug(DebugController.SUBIN, "attachChains for role: {}", fullroleid);

        for (Chain<?, ?> chain : chains) {
            // Attached chains are skipped. A chain whose attach fails stays detached and is tried
            // again on the next call.
            if (chain.isAttached()) {
                continue;
            }
            logger.debug(DebugController.SUBIN, "attaching chain: {} (currently {})", chain.getId(), chain.isAttached() ? "attached" : "detached");
            chain.attach();
            logger.debug(DebugController.SUBOUT, "attached chain: {} (now {})", chain.getId(), chain.isAttached() ? "attached" : "detached");
        }
        logger.debug(DebugController.SUBOUT, "attachChains for role: {}", fullroleid);
    }

    public void detachChainsFor(RoleVar role) {
        String fullroleid = role.getHolder().getID() + ":" + role.getID();
        Collection<Chain<?, ?>> chains = getChainsFor(role);
        if (chains.isEmpty()) {
            return;
        }

        logger.debug(DebugController.SUBIN, "detachChains for role: {}", fullroleid);

        for (Chain<?, ?> chain : chains) {
            // Only attached chains are detached, mirroring the attach loop.
            if (!chain.isAttached()) {
                continue;
            }
            logger.debug(DebugController.SUBIN, "detaching chain: {} (currently {})", chain.getId(), chain.isAttached() ? "attached" : "detached");
            chain.detach();
            logger.debug(DebugController.SUBOUT, "detached chain: {} (now {})", chain.getId(), chain.isAttached() ? "attached" : "detached");
        }
        logger.debug(DebugController.SUBOUT, "detachChains for role: {}", fullroleid);
    }

}
