/*
 * Adapts the handle source to the world visual. The constructor caches an extra "root" handle on
 * the main node, resolves the auto handles, hangs the main node under a named scene-graph node for
 * the other visual types, and builds the viewpoint group. Because getRootHandle returns the "root"
 * handle, the inherited show, hide and parent methods work through it; visibility is fixed to
 * true, and show(flag) and moving the world are refused with an error.
 */
package com.milaren.visual.component;

import com.milaren.core.World;
import com.milaren.core.proto.Viewpoint;
import com.milaren.core.proto.VisualData;
import com.milaren.core.proto.VisualDataType;
import com.milaren.util.geometry.CoordSys;
import com.milaren.visual.GroupingNode;
import com.milaren.visual.ViewpointGroup;
import com.milaren.visual.VisualController;
import com.milaren.visual.VisualHandle;
import com.milaren.visual.VisualNode;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VisualWorld extends VisualSourceImpl {
	
	private static final Logger	logger		= LoggerFactory.getLogger("com.milaren.visual.component.VisualWorld");
	private World				owner;
	private VisualHandle		rootHandle	= null;
	private final ViewpointGroup	viewPoints;
	
	
	/**
	 * The order matters: the "root" handle must be cached before createAuto, because auto handles
	 * may resolve relative to the root, and fixRootNode reads the main handle the base constructor
	 * created.
	 */
	public VisualWorld(World owner, VisualNode main, VisualController visualController, VisualData data, String init_vp_deprecated) {
		super(main, visualController, data, "World");
		this.owner = owner;
		initHandles(main, visualController);
		createAuto(data.getAutoHandles());
		fixRootNode(data);
		this.viewPoints = initViewpoints(data.getViewpoints(), init_vp_deprecated);
	}
	
	
	private void fixRootNode(VisualData data) {
		// NONE and PREDEFINED visuals skip this step, as does a main handle without a node; the
		// other types need a GroupingNode registered under data's visual ID to hold the main node.
		if (data.getVisualType() == VisualDataType.NONE || data.getVisualType() == VisualDataType.PREDEFINED) {
			return;
		}
		VisualNode node = super.getMainHandle().getNode();
		if (node == null) {
			return;
		}
		GroupingNode root = (GroupingNode) getVisualController().getNamedNode(data.getVisualId());
		if (root == null) {
			logger.error("create - no 'root' found");
		} else {
			root.addChild(node);
		}
	}
	
	
	@Override
	public String toString() {
		return "World";
	}
	
	
	private void initHandles(VisualNode main, VisualController visualController) {
		rootHandle = new VisualHandle(visualController, main, "root");
		cacheHandle(rootHandle);
	}
	
	
	@Override
	public VisualHandle getHandle(String id, boolean required) {
		// "root" is answered by the overridden getRootHandle, so it resolves to the cached root
		// handle even when that handle is not in the cache.
		if (id.equals("root")) {
			return getRootHandle();
		} else {
			return super.getHandle(id, required);
		}
	}
	
	
	@Override
	public VisualHandle getRootHandle() {
		if (rootHandle == null) {
			logger.error("surprisingly not created : {}", this);
		}
		return rootHandle;
	}
	
	
	/**
	 * Always true, whether or not the world has a parent node or was hidden.
	 */
	@Override
	public boolean isVisual() {
		return true;
	}
	
	
	@Override
	public void show(boolean flag) {
		logger.error("not possible on world");
	}
	
	
	@Override
	public final void setCoordinates(CoordSys c) {
		// status 0: world not active yet
		if (owner.getStatus() == 0) {
			return;
		}
		logger.error("not possible on world.");
	}
	
	
	private ViewpointGroup initViewpoints(List<Viewpoint> vps, String init_vp_deprecated) {
		return new ViewpointGroup(vps, init_vp_deprecated, getVisualController());
	}
	
	
	public ViewpointGroup getViewpoints() {
		if (viewPoints == null) {
			logger.error("no viewpoints defined in this model");
		}
		return viewPoints;
	}
	
	
	@Override
	public void cleanUp() {
		// Clears the World reference and root handle before the base class releases all cached
		// handles, the root handle among them.
		this.owner = null;
		rootHandle = null;
		super.cleanUp();
	}
}
