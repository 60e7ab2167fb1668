/*
 * Builds chains that link a static measurement to a plug reached through a role path, owned by a
 * given component. createAndAdd resolves the role from the path prefix, builds the chain data and
 * has the base factory create the chain. It then registers the chain under the role and attaches
 * it at once only when the role is set. createChainLogic supplies the logic that pairs the
 * measurement with a RemotePlugChainEnd for that role.
 */
package com.milaren.core.connection.chain;

import com.milaren.core.ComponentState;
import com.milaren.core.connection.plug.Plug;
import com.milaren.core.proto.ProtoId;
import com.milaren.core.state.RoleVar;
import com.milaren.core.state.measurement.StaticMeasurement;
import com.milaren.util.debug.DebugController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StaticMeasurementChainFactory
extends BaseChainFactory {

    private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.connection.chain.StaticMeasurementChainFactory");
    
    private final StaticMeasurement staticMeasurement;
    
    private final ComponentState chainOwner;
    
    public StaticMeasurementChainFactory(StaticMeasurement staticMeasurement, ComponentState chainOwner) {
        this.staticMeasurement = staticMeasurement;
        this.chainOwner = chainOwner;
    }

    public void createAndAdd(String path, String to, String direction) {
        // Only the part before the first colon names the role, so 'r1:p:q' gives role 'r1'. A path
        // with no colon, or one starting with a colon, is used whole as the role id.
        int indexColon = path.indexOf(':');
        String roleId = indexColon > 0 ? path.substring(0, indexColon) : path;

        RoleVar role = (RoleVar) chainOwner.getStateVector().getRole(roleId);
        // A missing role is logged and the call returns without adding a chain, rather than
        // throwing.
        if (role == null) {
            logger.error("Could not find role on Static Measurement path='{}' id='{}'", path, staticMeasurement.getID());
            return;
        }

        ChainData chainData = createChainData(path, to, direction, indexColon);
        Chain<?, ?> chain = createChain(role, chainData);
        chainOwner.getChainHandler().addChainTo(role.getID(), chain);

        // When the role is unset, attaching is deferred, but the chain stays registered with the
        // handler.
        if (!role.isNone())
            chain.attach();
    }

    private ChainData createChainData(String path, String to, String direction, int indexColon) {
        ChainData chainData = new ChainData();
        String chainId = "staticmeasurementchain_" + staticMeasurement.getID() + "[" + path + ", " + to + "]";
        logger.debug(DebugController.MODEL, "added id={} on component={}", chainId, chainOwner.getID());

        chainData.setProtoId(new ProtoId.Builder(chainId).build());
        chainData.setDirection(direction);

        // The rest of the path after the role, joined to the target, becomes the chained value.
        // For example, 'r1:p' with to 'x' gives 'p:x', while a path with no usable colon gives
        // just 'x'.
        String chained = indexColon > 0 ? path.substring(indexColon + 1, path.length()) + ":" + to : to;
        chainData.setChained(chained);
        return chainData;
    }

    @Override
    protected final ChainLogic<?, ?> createChainLogic(ChainData data, RoleVar role, String otherId) {
        LocalChainEnd<StaticMeasurement> local = newLocalChainEnd(staticMeasurement);
        RemoteChainEnd<Plug> remote = new RemotePlugChainEnd(role, otherId);
        return new StaticMeasurementChainLogic(local, remote, data.getDirection());
    }
}
