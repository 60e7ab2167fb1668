package com.milaren.visual;

import com.milaren.util.debug.DebugController;
import com.milaren.visual.invisible.InvisibleConnector;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The VisualRegistry class is a registry for the initialized visual connectors.
 */
public class VisualRegistry {

	private static final Logger logger = LoggerFactory
			.getLogger("com.milaren.visual.VisualRegistry");
	private final Map<String, VisualConnector> connectors = new HashMap<String, VisualConnector>();
	private static final VisualRegistry singleton = new VisualRegistry();
	/**
	 * Maps viewer ids to connector class names. Classes are loaded reflectively, so only the
	 * chosen viewer's classes are needed at runtime.
	 */
	private static final Map<String, String> VISUALCONNECTORS = new HashMap<String, String>() {
		{
			put("invisible", "com.milaren.visual.invisible.InvisibleConnector");
			put("cortonaj3d", "com.milaren.visual.cortonaj3d.Connector");
			put("piccolo", "com.milaren.visual.piccolo2d.PiccoloConnector");
			put("batik", "com.milaren.visual.batik.BatikConnector");
		}
	};

	/**
	 * Loads the connector for the given id into the registry.
	 * logs an error if there is somehow an exception.
	 * @param connectorid - visual rendering engine
	 * @return true if the registry contains a connector for the id afterwards
	 */
	public static boolean loadVisualConnector(String connectorid) {
		// An id that is already registered counts as success, and the existing connector is kept.
		if(singleton.connectors.containsKey(connectorid)){
			logger.error("registry already contains a connector for : {}", connectorid);
			return true;
		}
		try {
			// An unknown id yields an InvisibleConnector stored under that id. Later lookups then
			// return it without a new error.
			VisualConnector connector = createConnector(connectorid);
			if(connector == null){
				logger.error("unable to create connector for : {}", connectorid);
				return false;
			}
 
			singleton.connectors.put(connectorid, connector);
			return true;
		} catch (Throwable th) {
			logger.error("Unable to load the visual connector '"	+ connectorid + "'", th);
			return false;
		}
	}
	
	/**
	 * Retrieves the loaded connector for a given viewer 
	 * @param connectorid the type of the viewer which corresponds to the connector identity
	 * @return the loaded connector or null if none could be loaded.
	 */
	public static VisualConnector getVisualConnector(String connectorid) {
		// Loaded on first use. When loading fails nothing is stored, so null is returned and the
		// next call tries again.
		if (!singleton.connectors.containsKey(connectorid)) {
			// load it on first use
			loadVisualConnector(connectorid);
		}

		VisualConnector connector = singleton.connectors.get(connectorid);
		return connector;
	}

	/**
	 * Instantiates the connector for the given viewer, or an InvisibleConnector
	 * if the viewer is unknown.
	 * 
	 * @param viewer
	 *            type of viewer.
	 * @return the connector, or null if it could not be instantiated.
	 */
	private static VisualConnector createConnector(String viewer) {
		Class<VisualConnector> cl = findConnectorClass(viewer);
		if (cl == null) {
			return new InvisibleConnector();
		}

		VisualConnector conn = null;
		try {
			// Needs a public no-argument constructor. An UnsatisfiedLinkError from a missing
			// native library returns null, not the invisible fallback.
			conn = cl.newInstance();
			logger.debug(DebugController.NOTE, "instantiated visualconnector: {}", viewer);
		} catch (IllegalAccessException e) {
			logger.error("createConnector", e);
		} catch (InstantiationException e) {
			logger.error("createConnector", e);
		} catch (UnsatisfiedLinkError e) {
			logger.error("createConnector", e);
		}

		return conn;
	}

	private static Class<VisualConnector> findConnectorClass(String viewer) {
		// The retired id is resolved to "cortonaj3d". The connector is still registered under the
		// id the caller passed.
		if ("cortonajcw".equalsIgnoreCase(viewer)) {
			logger.error("DEPRECATED - The cortona JCW based 3D viewer has been fully replaced by the java based 'cortonaj3d'. Please specify this instead");
			viewer = "cortonaj3d";
		}
		String classname = VISUALCONNECTORS.get(viewer);
		if(classname == null){
			logger.error("unknown viewertype: {}", viewer);
			return null;
		}

		try {
			return (Class<VisualConnector>) Class.forName(classname);
		} catch (ClassNotFoundException e) {
			logger.error("findConnectorClass", e);
			return null;
		}
	}

}
