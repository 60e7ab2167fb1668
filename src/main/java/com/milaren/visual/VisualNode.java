package com.milaren.visual;

/**
 * getField receives "target:field" names when the handle has a target, as built by
 * VisualHandle.createField. It may return null, which that caller logs.
 */
public interface VisualNode {

	/**
	 * Creates a copy of the node.	
	 * @return a copy of this VisualNode
	 */
	public VisualNode copy();

	/**
	 * Gets the underlying viewer specific node, so it can be inserted into the
	 * scene graph.
	 * 
	 * @return the viewer specific node associated with this visual node
	 */
	public Object getNode();

	public String nodeInfo();

	/**
	 * Called from VisualHandle.release; a released node should not be used afterwards.
	 */
	public void release();

	/**
	 * Retrieves the appropriate field associated with the node from the given fieldName
	 * @param fieldName 
	 * @param fieldType 
	 * 
	 * @return the field associated with this visual node
	 */
	public VisualField getField(String fieldName, String fieldType);

	/**
	 * Connects the given node's field to this visual node. For example, say the
	 * given parameter is representing a transform node with the given field
	 * "translation". After this method invocation the translation field of this
	 * visual node is linked to the translation field of the given visual node,
	 * i.e. replaces the current one.
	 * 
	 * @param field
	 *            the node from which the field should get linked to this
	 *            node
	 */
	public void setField(VisualNode field);

	public void setFeature(VisualFeature feature);

}
