/*
 * Implements the shared parts of a visual controller. init stores the connector and reader, then
 * calls the subclass's connect, reporting any failure as false instead of throwing. getVisualNode
 * dispatches on the data's creation type to a cached predefined node, VRML code, a file, or an
 * identity transform, and marks the data in error when nothing is produced. VRML code for DIRECT
 * data is read from its file on first use and stored back into the data for reuse. cleanUp drops
 * the reader and releases every cached predefined node; most other features are no-op defaults or
 * return null.
 */
package com.milaren.visual;

import com.milaren.core.IVisualMeasurementController;
import com.milaren.core.api.Configuration;
import com.milaren.core.api.ViewpointController;
import com.milaren.core.proto.Viewpoint;
import com.milaren.core.proto.VisualData;
import com.milaren.core.proto.VisualDataType;
import com.milaren.util.geometry.CoordSys;
import com.milaren.visual.debug.VisualGeoUnitFactory;
import com.milaren.visual.debug.VisualMotionSensorFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for common functionality of implementations
 */
public abstract class AbstractVisualController implements VisualController {
    private static final Logger logger = LoggerFactory.getLogger("com.milaren.visual.AbstractVisualController");

    protected VisualReader visualReader;
    /**
     * Cache of predefined nodes keyed by visual id. getPredefinedNode fills it, and cleanUp
     * releases and empties it.
     */
    private final Map<String, VisualNode> predefinedNodes = new HashMap<String, VisualNode>();
    private VisualConnector connector;
    protected IVisualMeasurementController measurementController;

    @Override
    public boolean init(VisualConnector connector, VisualReader reader) {
        this.connector = connector;
        visualReader = reader;
        try {
            connect();
            return true;
        } catch (Exception e) {
            logger.error("Failed connecting to the viewer", e);
            return false;
        }
    }

    protected final VisualConnector getConnector() {
        return connector;
    }

    protected abstract void connect() throws Exception;

    @Override
    public final VisualNode createNode(String vrmlCode, String owner) {
        return createNode0(vrmlCode, owner);
    }

    public abstract VisualNode createNode0(String vrmlCode, String owner);

    @Override
    public final VisualNode getVisualNode(VisualData data, String owner) {
        VisualNode result = null;
        switch (data.getVisualType()) {
        case PREDEFINED:
            result = getPredefinedNode(data);
            break;
        case DIRECT:
            result = createNode(getVrmlCode(data), data.getPart(), owner);
            break;
        case FILE:
            result = getNodeFromFile(data.getFile(), data.getPart());
            break;
        case NONE:
        case ASSEMBLY:
            result = getNodeFactory().createTransform(CoordSys.IDENTITY, owner);
            break;
        default:
            logger.error("unknown creation method");
            break;
        }

        if (result == null) {
            data.markError();
        }
        return result;
    }

    /**
     * Failed lookups are not cached, so a missing id is searched again through getNamedNode and
     * logs an error on every call.
     */
    private final VisualNode getPredefinedNode(VisualData data) {
        String vrmlId = data.getVisualId();
        VisualNode node = predefinedNodes.get(vrmlId);
        if (node != null)
            return node;
        
        node = getNamedNode(vrmlId);
        if (node == null) {
            logger.error("{} not found in World", vrmlId);
        } else {
            predefinedNodes.put(vrmlId, node);
        }
        return node;
    }

    private final String getVrmlCode(VisualData data) {
        VisualDataType type = data.getVisualType();
        if (type != VisualDataType.DIRECT) {
            logger.error("getVrmlCode called for wrong type : {}/{}",
                data.getID(), type);
            return null;
        }
        String code = data.getVrmlCode();
        // The code is read lazily from the data's file and written back, so a successful read
        // happens once per data object. A null result is also stored, so the read is retried on
        // the next call.
        if (code == null) {
            code = createVrmlCode(data);
            data.setVrmlCode(code);
        }
        if (code == null)
            logger.error("getVrmlCode called - return null : {}",
                data.getID());
        return code;
    }

    private final String createVrmlCode(VisualData data) {
        String file = data.getFile();
        if (file == null) {
            logger.error("no file to read in the empty VrmlCode from");
            return null;
        }

        return readStringFromFile(file);
    }

    @Override
    public ViewpointNode getViewpoint(Viewpoint viewpointData, String owner) {
        // The owner gets ":mainnode" appended. The cast throws ClassCastException if the produced
        // node is not a ViewpointNode, while a null result passes through.
        return (ViewpointNode) getVisualNode(viewpointData, owner + ":mainnode");
    }

    @Override
    public String readStringFromFile(String filename) {
        // Needs init to have set the reader first; after cleanUp the reader is null and this call
        // throws NullPointerException.
        String relative = visualReader.getRelativePath(filename);
        return visualReader.readAndFix(relative);
    }

    @Override
    public void cleanUp() {
        visualReader = null;

        // Each cached node is released before the map is cleared, so no released node stays
        // reachable through the cache.
        Collection<VisualNode> nodes = predefinedNodes.values();
        for (VisualNode vnode : nodes) {
            vnode.release();
        }
        predefinedNodes.clear();
    }

    @Override
    public void injectViewpointController(ViewpointController viewpointController) {

    }

    @Override
    public void injectMeasurementController(IVisualMeasurementController measurementController) {
        this.measurementController = measurementController;
    }

    @Override
    public VisualFormatter getVisualFormatter() {
        // No formatter by default.
        return null;
    }

    @Override
    public VisualMotionSensorFactory getVisualMotionSensorFactory() {
        logger.warn("no implementation found for VisualMotionSensorFactory");
        return null;
    }

    @Override
    public VisualGeoUnitFactory getVisualGeoUnitFactory() {
        logger.warn("no implementation found for VisualGeoUnitFactory");
        return null;
    }

    @Override
    public void fit(List<VisualHandle> include, List<VisualHandle> exclude) {
        // do nothing
    }

    @Override
    public List<byte[]> generate(String xmlDescription, Configuration config) {
        return new ArrayList<byte[]>();
    }

    /**
     * Returns a new no-op transformer on every call; its zoom level always reads as 1, and setting
     * it only logs a warning.
     */
    @Override
    public VisualTransformer getVisualTransformer() {
        // default transformer that does not transform anything
        return new VisualTransformer() {
            @Override
            public void fitRoot() {
                // do nothing
            }
            @Override
            public void fit(List<VisualHandle> include, List<VisualHandle> exclude) {
                // do nothing
            }
            @Override
            public double getZoomLevel() {
                logger.warn("Getting zoom level is not implemented");
                return 1;
            }
            @Override
            public void setZoomLevel(double scale) {
                logger.warn("Setting zoom level is not implemented");
            }
            @Override
            public void addVisualTransformListener(VisualTransformListener listener) {
                // do nothing
            }
            @Override
            public void removeVisualTransformListener(VisualTransformListener listener) {
                // do nothing
            }
        };
    }

    @Override
    public void dragBegin(DragAndDropVisualContext context) {
        logger.warn("no implementation found.");
    }

    @Override
    public void dragEnd(DragAndDropVisualContext context) {
        logger.warn("no implementation found.");
    }
}
