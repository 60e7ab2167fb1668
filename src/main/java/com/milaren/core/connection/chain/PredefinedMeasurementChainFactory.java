/*
 * Builds measurement chains for the predefined measurements in the owning component's data. Each
 * measurement gets a numeric id, an IN chain on the role of its from path and an OUT chain on the
 * role of its to path. These chains are registered with the component's chain handler and attached
 * when the role is connected. Both chains for one id share one MeasurementChainHandler, created
 * lazily when createChainLogic is asked for their logic, so that handler sees both ends.
 */
package com.milaren.core.connection.chain;

import com.milaren.core.ComponentState;
import com.milaren.core.api.BaseComponent;
import com.milaren.core.proto.GenericComponentData;
import com.milaren.core.proto.PredefinedMeasurementData;
import com.milaren.core.proto.ProtoId;
import com.milaren.core.state.Direction;
import com.milaren.core.state.RoleVar;
import com.milaren.core.state.measurement.MeasurementPoint;
import com.milaren.util.debug.DebugController;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PredefinedMeasurementChainFactory extends BaseChainFactory {
    
    private static final Logger logger = LoggerFactory.getLogger(PredefinedMeasurementChainFactory.class);
    
    /**
     * Predefined measurement data keyed by the generated id; the handler for an id reads its data
     * from here.
     */
    private final Map<String, PredefinedMeasurementData> predefinedMeasurementsMap;    
    /**
     * One handler per measurement id, shared by its from and to chains.
     */
    private final Map<String, MeasurementChainHandler> mchMap = new HashMap<String, MeasurementChainHandler>();
    private final ComponentState chainOwner;
    
    public PredefinedMeasurementChainFactory(ComponentState chainOwner) {
        this.chainOwner = chainOwner;
        this.predefinedMeasurementsMap = new HashMap<String, PredefinedMeasurementData>();
    }
    
    public void createPredefinedMeaurements() {        
        GenericComponentData compdata = chainOwner.getData();
        
        int predefCounter = 0;
        for (PredefinedMeasurementData data : compdata.getPredefinedMeasurements()) {
            // Ids are the list positions as strings ("0", "1" and so on), restarting at 0 on each
            // call.
            String uuid = Integer.toString(predefCounter++);
            predefinedMeasurementsMap.put(uuid, data);
            createPredefinedMeasurementChains(uuid, data);
        }
    }
    
    private void createPredefinedMeasurementChains(String uuid, PredefinedMeasurementData data) {
        RoleVar fromrole = getChainRole(data.getFromPath().getId());
        RoleVar torole = getChainRole(data.getToPath().getId());
        
        ChainData fromChainData = createChainDataObject(uuid, data.getFromPath().getId(), data.getFromPoint().getId(), "IN");
        ChainData toChainData = createChainDataObject(uuid, data.getToPath().getId(), data.getToPoint().getId(), "OUT");
        
        // A role that cannot be found has been logged and comes back null, so only that end's
        // chain is skipped and the other end may still be created.
        if (fromrole != null) {
            createChainFor(fromrole, fromChainData);
        }
        
        if (torole != null) {
            createChainFor(torole, toChainData);
        }
    }
    
    private RoleVar getChainRole(String path) {
        int indexColon = path.indexOf(':');
        // Only the text before the first colon names the role: "arm:joint" gives "arm", while
        // "arm" or ":joint" (colon at index 0) is used whole.
        String roleId = indexColon > 0 ? path.substring(0, indexColon) : path;
        
        RoleVar role = (RoleVar) chainOwner.getStateVector().getRole(roleId);
        
        if (role == null) {
            logger.error("Could not find role={} from path={} on {}", new Object[]{roleId, path, chainOwner.getID()});
            return null;
        }
        
        return role;
    }
    
    private ChainData createChainDataObject(String id, String path, String point, String direction) {
        int indexColon = path.indexOf(':');
        // The rest of the path is put in front of the point: path "arm:joint" with point "p1"
        // gives "joint:p1", and path "arm" gives just "p1".
        String chained = indexColon > 0 ? path.substring(indexColon + 1, path.length()) + ":" + point : point;
        ChainData chaindata = new ChainData();
        String chainId = "measurementchain" + id + "[" + path + ", " + point + ", " + direction + "]";
        logger.debug(DebugController.MODEL, "added id={} on component={}", chainId, chainOwner.getID());
        chaindata.setProtoId(new ProtoId.Builder(chainId).build());
                
        chaindata.setChainType(ChainType.MEASUREMENT);
        chaindata.setDirection(direction);
        // refvar carries the measurement id, which createMeasurementChainLogic uses to find the
        // shared handler.
        chaindata.refvar = id;
        chaindata.setChained(chained);        
        return chaindata;
    }
    
    private void createChainFor(RoleVar role, ChainData data) {
        try {
            Chain<?, ?> chain = createChain(role, data);

            chainOwner.getChainHandler().addChainTo(role.getID(), chain);

            // chains on unconnected roles are not attached
            if (!role.isNone()) {
                chain.attach();
            }
        } catch (Exception e) {
            // Any exception from creating, registering or attaching the chain is logged and not
            // rethrown, so the remaining chains are still built.
            logger.error("could not create chain: " + data.getID() + " for role: " + role, e);
        }
    }
    
    @Override
    @SuppressWarnings("unchecked")
    protected final ChainLogic<?, ?> createChainLogic(ChainData data, RoleVar role, String otherId) {
        ChainType type = data.getChainType();
        // Only MEASUREMENT chains are handled here; any other type is logged and gives null logic.
        if (type != ChainType.MEASUREMENT) {
            logger.error(DebugController.DEV, "createChainLogic - only handling predefined measurements here. Unexpected type {}", type);
            return null;
        }
        
        return createMeasurementChainLogic(data, role, otherId);
    }
    
    private MeasurementChainLogic createMeasurementChainLogic(ChainData data, RoleVar role, String otherId) {
        Direction direction = data.getDirection();
        MeasurementChainHandler value = getMeasurementChainHandler(data.refvar, role.getHolder());
        LocalChainEnd<MeasurementChainHandler> local = newLocalChainEnd(value);
        RemoteChainEnd<MeasurementPoint> remote = new RemoteMeasurementPointChainEnd(role, otherId);
        return new MeasurementChainLogic(local, remote, direction);
    }
    
    private MeasurementChainHandler getMeasurementChainHandler(String id, BaseComponent component) {
        // The first chain for an id creates the handler with that id's data and role holder; the
        // second chain reuses it and keeps the first holder.
        if (!mchMap.containsKey(id)) {
            mchMap.put(id, new MeasurementChainHandler(predefinedMeasurementsMap.get(id), component));
        }
        return mchMap.get(id);
    }
}
