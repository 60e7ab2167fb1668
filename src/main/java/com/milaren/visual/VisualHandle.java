package com.milaren.visual;

import com.milaren.core.proto.HandleData;
import com.milaren.util.debug.DebugController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VisualHandle is the representation of a visual element in the scene. Can be a
 * visual node handle or a visual field handle.
 * 
 * When the VisualHandle is generated from a HandleData object, the handle can
 * be incomplete, for example, if the HandleData is a field, and the owner node
 * has not yet been created. In that case the handle is created without
 * the corresponding node and ID'd with the HandleData's ID field. From there,
 * any "isReady()" checks can be made and the missing node can be set by
 * {@link #setNode(VisualNode)}.
 */
public class VisualHandle {
	
	private static final Logger logger = LoggerFactory.getLogger("com.milaren.visual.VisualHandle");

	/**
	 * VisualController that knows how to create VisualFields and VisualNodes.
	 */
	private final VisualController vizctr;
	/**
	 * The node represented by the VisualHandle. Is not final, because in the
	 * HandleData case it can be set later.
	 */
	private VisualNode node = null;
	/**
	 * The ID of the corresponding HandleData to this VisualHandle.
	 */
	private final String id;

	private VisualField field = null;

	/**
	 * Tells whether this handle is a field on the scene or a node.
	 */
	private final boolean isField;

	/**
	 * Name of the field that contains this information.
	 */
	private final String fieldName;

	private final String target;

	private final String fieldType;

	/**
	 * A handle associated with a visual node.
	 * 
	 * @param node
	 *            Node handle to the visual element that represents this.
	 */
	public VisualHandle(VisualController vizctr, VisualNode node, String id) {
		this(vizctr, node, null, id);
	}

	/**
	 * A handle associated with a HandleData. The HandleData data is needed to
	 * be able to create a field from the parameters contained there. See note
	 * at {@link VisualHandle}, that the node can be null in this case.
	 */
	public VisualHandle(VisualController vizctr, HandleData data) {
		this(vizctr, null, data, data.getID());
	}

	/**
	 * Node handles get an empty target so createField can call target.isEmpty() directly.
	 * HandleData handles copy the target, field name and type once, and these never change.
	 */
	private VisualHandle(VisualController vizctr, VisualNode node, HandleData data, String id) {
		this.vizctr = vizctr;
		this.node = node;
		this.id = id;
		if (null == data) {
			this.fieldName = null;
			this.target = "";
			this.fieldType = null;
			this.isField = false;
		} else {
			this.fieldName = data.getFieldName();
			this.target = data.getTarget();
			this.fieldType = data.getFieldType();
			this.isField = data.isField();
			if (fieldName == null) {
			}
		}
	}

	public final String getID() {
		return id;
	}

	/**
	 * @return True if this is a handle to a field, false if it is a handle to a node.
	 */
	public final boolean isField() {
		return isField;
	}

	/**
	 * @return The name of the field this VisualHandle represents.
	 */
	public final String getFieldName() {
		// Only logs; a node handle still returns its field name, which is null when it was built
		// without HandleData.
		if (!isField) {
			logger.error("No fieldname assigned node-handle : " + this);
		}
		return fieldName;
	}

	public final String getTarget() {
		return target;
	}

	/**
	 * Adds the node of this handle as a child of the given node.
	 * 
	 * @param visualNode
	 *            Node that shall be the parent of this node.
	 */
	public final void setOwner(GroupingNode visualNode) {
		// A null parent is ignored. The child added is getNode(), which is still null for a
		// HandleData handle whose node has not been set.
		if (visualNode != null) {
			visualNode.addChild(getNode());
		}
	}
	
	/**
	 * May create and cache the field as a side effect. A field handle is ready only once its node
	 * is set and the field lookup succeeded.
	 */
	public boolean isReady() {
		if (node == null) {
			return false;
		}
		if (isField()) {
			return null != getField();
		} 
		return true;
	}

	/**
	 * A field created earlier stays cached and keeps pointing at the previous node. Set the node
	 * before the first successful getField.
	 */
	public final void setNode(VisualNode node) {
		this.node = node;
	}

	public final VisualNode getNode() {
		return node;
	}

	public final VisualController getController() {
		return vizctr;
	}

	/**
	 * The field is created lazily on the first call after the node exists. Null from createField
	 * is not cached, so the lookup is retried on the next call.
	 */
	public final VisualField getField() {
		if (!isField) {
			logger.error("this is not a field type : {}", id);
		}
		if (field == null) { // ensure that the field is created
			if (node == null) { // if the node is not ready do not proceed...
				logger.trace(DebugController.TEST, "node not ready, so waiting for that");
				return null;
			}
			field = createField();
		}
		return field;
	}
	
	private VisualField createField() {

		// The target is joined with a colon, matching the split in VisualField: target "t1" and
		// field "translation" give "t1:translation".
		String f = this.fieldName;
		if (!target.isEmpty()) {
			f = target + ":" + f;
		}
		VisualField hField = node.getField(f, fieldType);
		if (null == hField) {
			logger.error("could not find a field : {}", node);
		}
		return hField;
	}

	@Override
	public String toString() {
		return "VisualHandle[id=" + id + "]";
	}

	/**
	 * Forwards to the node only; a handle whose node is not set does nothing.
	 */
	public void release() {
		if (node != null) {
			node.release();
		}
	}
}
