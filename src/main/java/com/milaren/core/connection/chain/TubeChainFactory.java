/*
 * Builds IN-direction chains from a tube controller to a plug reached through a role path, owned
 * by a given component, and registers each one under its role. The from argument is stored as the
 * chain data's refvar. createChainLogic pairs the controller with a RemotePlugChainEnd for that
 * role and id.
 */
package com.milaren.core.connection.chain;

import com.milaren.core.ComponentState;
import com.milaren.core.connection.plug.Plug;
import com.milaren.core.frame.TubeController;
import com.milaren.core.proto.ProtoId;
import com.milaren.core.state.RoleVar;
import com.milaren.util.debug.DebugController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TubeChainFactory
extends BaseChainFactory {

    private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.connection.chain.TubeChainFactory");

    private final TubeController tubeController;

    private final ComponentState chainOwner;

    public TubeChainFactory(TubeController tubeController, ComponentState chainOwner) {
        this.tubeController = tubeController;
        this.chainOwner = chainOwner;
    }

    public void createAndAdd(String path, String from, String to) {
        int indexColon = path.indexOf(':');
        // The role id is the path before its first colon, or the whole path when it has no colon
        // after the first character.
        String roleId = indexColon > 0 ? path.substring(0, indexColon) : path;

        RoleVar role = (RoleVar) chainOwner.getStateVector().getRole(roleId);
        // A missing role is logged and the call returns without adding anything.
        if (role == null) {
            logger.error("Could not find role on Tube Controller path='{}' id='{}'", path, tubeController.getID());
            return;
        }

        // For example, path 'r:a' with to 't' chains 'a:t', while path 'r' chains just 't'.
        String chained = indexColon > 0 ? path.substring(indexColon + 1, path.length()) + ":" + to : to;

        ChainData chainData = new ChainData();
        // The id embeds the controller's string form rather than its id, followed by the path and
        // the target.
        String chainId = "tubechain_" + tubeController + "[" + path + ", " + to + "]";
        logger.debug(DebugController.MODEL, "added id={} on component={}", chainId, chainOwner.getID());

        chainData.setProtoId(new ProtoId.Builder(chainId).build());
        chainData.setDirection("IN");
        chainData.refvar = from;
        chainData.setChained(chained);
        Chain<?, ?> chain = createChain(role, chainData);
        chainOwner.getChainHandler().addChainTo(role.getID(), chain);

        // Attaching waits while the role is unset, but the chain is already registered with the
        // handler.
        if (!role.isNone())
            chain.attach();
    }

    @Override
    protected final ChainLogic<?, ?> createChainLogic(ChainData data, RoleVar role, String otherId) {
        LocalChainEnd<TubeController> local = newLocalChainEnd(tubeController);
        RemoteChainEnd<Plug> remote = new RemotePlugChainEnd(role, otherId);
        return new TubeChainLogic(local, remote, data.getDirection());
    }
}
