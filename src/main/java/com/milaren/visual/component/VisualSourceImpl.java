/*
 * Resolves the named handles of one visual on demand and keeps them in a cache. getHandle serves
 * cached handles first, then builds a new handle from the matching HandleData: it finds or creates
 * the scene-graph node according to the find-by type, and may recursively resolve a parent or
 * relative handle on the way. The root handle's node is what gets attached to parentNode;
 * addToNode, show, hide and removeFromParentNode keep parentNode and the isVisual flag in step.
 * cleanUp releases every cached handle.
 */
package com.milaren.visual.component;

import com.milaren.core.proto.HandleData;
import com.milaren.core.proto.VisualData;
import com.milaren.util.debug.DebugController;
import com.milaren.util.geometry.CoordSys;
import com.milaren.util.geometry.VBCoordSys;
import com.milaren.visual.GroupingNode;
import com.milaren.visual.TransformNode;
import com.milaren.visual.VisualController;
import com.milaren.visual.VisualHandle;
import com.milaren.visual.VisualNode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class VisualSourceImpl implements VisualSource {
	
	private static final Logger			logger			= LoggerFactory.getLogger("com.milaren.visual.component.VisualSourceImpl");
	
	private final VisualNode			mainNode;
	private final VisualHandle			mainHandle;
	
	private final VisualController		visualController;
	private final VisualData			data;
	private final String				name;
	private GroupingNode				parentNode		= null;
	/**
	 * Keyed by handle ID and seeded with the main handle. Every handle that getHandle builds stays
	 * cached until cleanUp, even one whose node could not be found, so later lookups return it
	 * without trying again.
	 */
	private final Map<String, VisualHandle>	handles			= new HashMap<String, VisualHandle>();
	
	// top-property of node.visible field
	private boolean						isVisual		= true;
	
	private final String				ownerId;
	private final String				visualId;
	
	VisualSourceImpl(VisualNode mainNode, VisualController vizctr, VisualData data, String ownerId) {
		this.mainNode = mainNode;
		this.visualController = vizctr;
		this.data = data;
		this.ownerId = ownerId;
		this.visualId = data.getID();
		// name is used only by toString, while getName returns ownerId alone.
		this.name = ownerId + ":" + visualId;
		this.mainHandle = new VisualHandle(visualController, mainNode, "node");
		cacheHandle(mainHandle);
	}
	
	/**
	 * Resolving each auto handle with required set to true builds and caches it at once; an ID
	 * that has no HandleData is logged.
	 */
	protected void createAuto(Iterable<HandleData> autos) {
		for (HandleData handleData : autos) {
			getHandle(handleData.getID(), true);
		}
	}
	
	public VisualController getVisualController() {
		return visualController;
	}
	
	final VisualHandle getMainHandle() {
		return mainHandle;
	}
	
	@Override
	public VisualHandle getRootHandle() {
		return getMainHandle();
	}
	
	protected final void cacheHandle(VisualHandle handle) {
		handles.put(handle.getID(), handle);
	}
	
	private final VisualHandle getCachedHandle(String id) {
		return handles.get(id);
	}
	
	@Override
	public VisualHandle getHandle(String id, boolean required) {
		VisualHandle handle = getCachedHandle(id);
		if (handle != null) {
			return handle;
		}
		// Reached only when "node" is not cached under that ID; the main handle is returned either
		// way.
		if (id.equals("node")) {
			return getMainHandle();
		}
		// The required flag is not passed on: data is always queried with false, and the flag here
		// only decides whether a missing handle is logged before null is returned.
		HandleData h = data.getHandle(id, false);
		if (h == null) {
			if (required) {
				logger.error("no handle named: {} on: {}", id, this);
			}
			return null;
		}
		handle = createHandle(h);
		cacheHandle(handle);
		return handle;
	}
	
	private VisualHandle createHandle(HandleData h) {
		logger.trace(DebugController.MARK, "createHandle : {}", h.getID());
		VisualHandle handle = new VisualHandle(visualController, h);
		VisualNode hNode = null;
		
		// The find-by type chooses how the node is located. Whatever hNode holds after the switch,
		// including null after an error, is set on the handle, and the handle is still returned
		// and cached.
		switch (h.getFindbyType()) {
			case 1: // path
				int[] path = h.getPath();
				logger.trace(DebugController.MARK, "createHandle: type=stPATH, path={}", Arrays.toString(path));
				if (path != null) {
					// An empty path means the main node itself; a longer path is resolved from the
					// main node, which must then be a GroupingNode.
					if (path.length == 0) {
						hNode = mainNode;
					} else {
						// Any failure of the lookup, including the cast, is logged and leaves
						// hNode null.
						try {
							hNode = ((GroupingNode) mainNode).getChild(path);
						} catch (Exception ex) {
							logger.error("invalid handledata", ex);
						}
					}
				} else {
					logger.error("Path - No path specified: {}", h.getID());
				}
				break;
			case 4: // create
				logger.trace(DebugController.MARK, "createHandle : type=stCREATE");
				hNode = createNewNode(h);
				// A null relative ID means the root handle. When the relative handle is found, its
				// node must be a GroupingNode to become the owner; when it is not found, the new
				// node is still set on the handle at the end but has no owner.
				VisualHandle relhan = getRelativeHandle(h.getRelativeHandle());
				if (relhan == null) {
					logger.error("relative node not found. Node not inserted in scenegraph : {}", h);
				} else {
					logger.trace(DebugController.MARK, "inserting '{}' relative to : {}", h.getID(), relhan.getID());
					handle.setNode(hNode);
					handle.setOwner((GroupingNode) relhan.getNode());
				}
				break;
			case 5: // internal field
				// The parent is looked up by its absolute ID and may be created recursively here;
				// this handle then shares the parent's node, which is null if the parent's node is
				// missing.
				VisualHandle ph = getHandle(h.getParentHandle().getAbsoluteID(), true);
				if (ph.getNode() == null) {
					logger.error("createHandle.internalfield - parent node not ready yet");
				}
				hNode = ph.getNode();
				break;
			case 6: // special
				logger.trace(DebugController.MARK, "createHandle : type=stSPECIAL");
				// Handle type 0 falls back to the main node; type 1 and every other type leave
				// hNode null.
				if (h.getHandleType() == 0) {
					logger.warn("Special case OwnerNode, should be handled in VisualComponent : " + h.getID());
					hNode = mainNode;
				} else {
					if (h.getHandleType() == 1) {
						logger.error("Special case OwnerTransform, should be handled in VisualComponent : " + h.getID());
					} else {
						logger.error("neither node nor transform : {}", h.getHandleType());
					}
				}
				break;
			case 7: // named sub node of the parent handle
				// The parent must resolve and be ready before its named sub node is searched
				// within the parent's node.
				VisualHandle ownernode = getRelativeHandle(h.getParentHandle().getID());
				if (ownernode == null) {
					logger.error("Parent node not found '{}'. The subnode '{}' cannot be found", h.getParentHandle(), h);
				} else {
					if (!ownernode.isReady()) {
						logger.error("Parent handle found, but the node has not been created yet '{}'. The subnode '{}' cannot be found", h.getParentHandle(), h);
					} else {
						logger.trace(DebugController.MARK, "inserting {} relative to : {}", h.getID(), ownernode.getID());
						hNode = visualController.findNamedSubNode(h.getVisualId(), ownernode.getNode());
					}
				}
				break;
			case 0: // named node
				// Looks the name up through the visual controller, not under mainNode.
				hNode = visualController.getNamedNode(h.getVisualId());
				break;
			default:
				logger.error("unknown structure type : {}", h.getFindbyType());
		}
		
		handle.setNode(hNode);
		return handle;
	}
	
	/**
	 * Only handle types 3 and 4 build a node; any other type returns null, so a create-type handle
	 * ends up without a node.
	 */
	private VisualNode createNewNode(HandleData hdata) {
		switch (hdata.getHandleType()) {
			case 3:
			case 4:
				return createGeneralNode(hdata);
			default:
				logger.error("unhandled handletype : {}/{}", hdata, hdata.getHandleType());
				return null;
		}
	}
	
	private VisualNode createGeneralNode(HandleData handleData) {
		String nodetype = handleData.getNodeType();
		// With ownerId "World" and handle ID "lamp", the owner label is "World:createnode(lamp)".
		String owner = getName() + ":createnode(" + handleData.getID() + ")";
		return visualController.getNodeFactory().createNodeType(nodetype, handleData, owner);
	}
	
	@SuppressWarnings("unused")
	private TransformNode createTransformNode(HandleData hdata) {
		return visualController.getNodeFactory().createTransform(hdata.getCoordSys(), getName() + ":createnode(" + hdata.getID() + ")");
	}
	
	private VisualHandle getRelativeHandle(String relid) {
		VisualHandle relhan;
		if (relid == null) {
			relhan = getRootHandle();
		} else {
			relhan = getHandle(relid, true);
		}
		return relhan;
	}
	
	@Override
	public void setCoordinates(CoordSys coord) {
		logger.warn("not implemented : {}", this);
	}
	
	@Override
	public CoordSys getCoord(String id) {
		// "transform" and "node" never consult data and always map to the default coordinates;
		// other IDs use HandleData's own coordinates when set, fall back to the default otherwise,
		// and return null when no HandleData exists.
		if (id.equals("transform") || id.equals("node")) {
			return VBCoordSys.DEFAULT_COORDINATES;
		} else {
			HandleData h = data.getHandle(id, true);
			if (h != null) {
				if (h.getCoordSys() != null) {
					return h.getCoordSys();
				}
				return VBCoordSys.DEFAULT_COORDINATES;
			} else {
				logger.error("no coord definition of that name : {}", id);
				return null;
			}
		}
	}
	
	public boolean isVisual() {
		// True only when the flag is set and the root node has a parent to be attached to.
		return isVisual && (parentNode != null);
	}
	
	public void show(boolean flag) {
		if (isVisual == flag) {
			return;
		}
		// Without a parent nothing is attached or detached, and isVisual keeps its old value.
		if (parentNode == null) {
			return;
		}
		VisualNode mynode = getRootHandle().getNode();
		if (flag) {
			parentNode.addChild(mynode);
		} else {
			parentNode.removeChild(mynode);
		}
		isVisual = flag;
	}
	
	public void show() {
		if (isVisual) {
			return;
		}
		if (parentNode == null) {
			return;
		}
		VisualNode mynode = getRootHandle().getNode();
		parentNode.addChild(mynode);
		isVisual = true;
	}
	
	public void hide() {
		if (!isVisual) {
			return;
		}
		if (parentNode == null) {
			return;
		}
		VisualNode mynode = getRootHandle().getNode();
		parentNode.removeChild(mynode);
		isVisual = false;
	}
	
	/**
	 * Changes only the flag; no node is added to or removed from parentNode.
	 */
	public void externalSetVisible(boolean flag) {
		if (isVisual == flag) {
			return;
		}
		isVisual = flag;
	}
	
	public void addToNode(VisualHandle parentHandle) {
		addToNode((GroupingNode) parentHandle.getNode());
	}
	
	private final void addToNode(GroupingNode parentnode) {
		// Attaching to the current parent again is only logged, so the root node is never added
		// twice to the same parent.
		if (parentNode == parentnode) {
			logger.warn("same parentnode again : {}", visualId);
			return;
		}
		if (parentNode != null) {
			parentNode.removeChild(getRootHandle().getNode());
		}
		// Moving the root node to a new parent always makes it visible, whatever the flag was
		// before.
		isVisual = true;
		parentNode = parentnode;
		parentNode.addChild(getRootHandle().getNode());
	}
	
	public void removeFromParentNode() {
		if (parentNode == null) {
			return;
		}
		parentNode.removeChild(getRootHandle().getNode());
		parentNode = null;
		isVisual = false;
	}
	
	public void cleanUp() {
		// Releases every cached handle, including the main one, and forgets parentNode; the root
		// node is not removed from that parent here.
		for (VisualHandle handle : handles.values()) {
			handle.release();
		}
		handles.clear();
		parentNode = null;
	}
	
	
	public String getName() {
		return ownerId;
	}
	
	@Override
	public String toString() {
		return name;
	}
	
}
