/*
 * Presents a DOM node as a read-only Tag. Navigation methods wrap related nodes in new TagDom
 * objects on each call, and iteration goes through TagDomIterator, which skips non-element
 * children. Attribute lookups rely on hasParameters, which runs node.hasAttributes() once and
 * caches both the answer and the attribute map. Mutating methods only log an error, and toXML
 * hands the tag to TagOld's static writer. After cleanup most methods throw on the null node,
 * though toString still works.
 */
package com.milaren.reader;

import com.milaren.util.VarargHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TagDom extends Tag {
	
	private static final Logger logger = LoggerFactory.getLogger(TagDom.class.getName());

	private Node node;

	/**
	 * Together with hasParameters and parameters, this is filled on the first hasParameters call
	 * and reused afterwards; parameters stays null when the node has no attributes.
	 */
	private boolean askedAboutAttributesAlready = false;
	private boolean hasParameters;
	
	NamedNodeMap parameters = null;
	
	protected TagDom(Node node) {
		this.node = node;
	}
	
	protected TagDom(Tag tag) {
		TagDom that = (TagDom)tag;
		// Deep-clones the subtree, so the copy has no parent and starts with an empty attribute
		// cache; any argument that is not a TagDom throws ClassCastException.
		node = that.node.cloneNode(true);
	}

	/**
	 * Returns the interned node name of the DOM node.
	 */
	private final String nameOf(Node node) {
		return node.getNodeName().intern();
	}

	/**
	 * Returns the interned node value of the DOM node, or null if it has none.
	 */
	private String valueOf(Node node) {
		String nodeValue = node.getNodeValue();
		return nodeValue == null ? null : nodeValue.intern();
	}
		
	public void cleanup() {
		node = null;
	}
	
	public Iterator createSubTagIterator() {
		return new TagDomIterator(node.getChildNodes());
	}

	public Iterator<Tag> iterator() {
		return new TagDomIterator(node.getChildNodes());
	}

	private boolean isEmptyTextNode(String value) {
		// Because trim strips leading whitespace, the first line of a trimmed value can only be
		// empty if the whole value is whitespace, e.g. "a\nb" gives "a" and counts as non-empty.
		return value == null || trimNodeValue(value).length() == 0;
	}

	private String trimNodeValue(String value) {
		String trimmed = value.trim();
		int newlineIndex = trimmed.indexOf("\n");
		if (newlineIndex >= 0) {
			trimmed = trimmed.substring(0, newlineIndex);
		}
		return trimmed;
	}

	@Override
	public String getContent() {
		NodeList children = node.getChildNodes();
		int count = children.getLength();
		for(int i = 0; i < count; i++) {
			Node child = children.item(i);
			// Returns the first non-blank text child untrimmed, skipping elements, so "<a>\n
			// <b/>x</a>" yields "x"; CDATA and comment children are not TEXT_NODE and are ignored.
			if (child.getNodeType() == Node.TEXT_NODE) { // 3 = Text-Node
				String nodeValue = valueOf(child);
				if (!isEmptyTextNode(nodeValue)) {
					return nodeValue;
				}
			}
		}
		return null;
	}

	@Override
	public String getName() {
		return nameOf(node);
	}

	@Override
	public boolean hasSiblings() {
		Node sibling = node.getNextSibling();
		// Text and comment siblings do not count; only an element before or after this node makes
		// the result true.
		while (sibling != null && sibling.getNodeType() != Node.ELEMENT_NODE) {
			sibling = sibling.getNextSibling();
		}
		if (sibling != null) {
			return true;
		}
		sibling = node.getPreviousSibling();
		while (sibling != null && sibling.getNodeType() != Node.ELEMENT_NODE) {
			sibling = sibling.getPreviousSibling();
		}
		return sibling != null;
	}

	@Override
	public int getNumberTags() {
		NodeList childNodes = node.getChildNodes();
		int numberOfElementChilds = 0;
		for(int i=0;i<childNodes.getLength();i++) {
			if (childNodes.item(i).getNodeType()==Node.ELEMENT_NODE) {
				numberOfElementChilds++;
			}
		}
		return numberOfElementChilds;
	}

	@Override
	public Tag getParent() {
		// Creates a fresh wrapper on every call; for the document element the parent is the
		// Document node itself.
		return new TagDom(node.getParentNode());
	}

	@Override
	public Tag getFirstChild() {
		NodeList childNodes = node.getChildNodes();
		for(int i=0;i<childNodes.getLength();i++) {
			if (childNodes.item(i).getNodeType()==Node.ELEMENT_NODE) {
				return new TagDom(childNodes.item(i));
			}
		}
		return null;
	}

	@Override
	public boolean nameIs(String tagName) {
		return nameOf(node).equalsIgnoreCase(tagName);
	}

	@Override
	public Tag getSubtag(String tagName) {
		// Walks element children only, comparing names case-insensitively, and returns the first
		// match.
		for (Tag sub : this) {
			if (sub.nameIs(tagName)) {
				return sub;
			}
		}
		return null;
	}

	@Override
	public boolean hasContent() {
		return getContent() != null;
	}

	@Override
	public Map<String, String> getParameters() {
		// Returns a new map on each call, or the immutable empty map when the node has no
		// attributes.
		if (!node.hasAttributes()) {
			return Collections.emptyMap();
		}
		HashMap<String, String> map = new HashMap<String, String>();
		NamedNodeMap params = node.getAttributes();
		for(int i = 0; i < params.getLength(); i++) {
			Node param = params.item(i);
			map.put(nameOf(param), valueOf(param));
		}
		return map;
	}
	
	@Override
	public boolean hasParameters() {
		if (askedAboutAttributesAlready) {
			return hasParameters;
		}
		askedAboutAttributesAlready = true;
		hasParameters = node.hasAttributes();
		if (hasParameters) {
			parameters = node.getAttributes();			
		}
		return hasParameters;
	}

	@Override
	public String getParameter(String parameterName, boolean required) {
		String value = null;
		if (hasParameters()) {
			// The hasParameters call on the previous line fills parameters. getNamedItem matches
			// the exact attribute name, unlike the case-insensitive nameIs.
			Node param = parameters.getNamedItem(parameterName);
			if (param != null) {
				value = valueOf(param);
			}
		}
		if (value != null) {
			return value;
		}
		if (required) {
			// The attribute names come from the cached map, which is null when the node has no
			// attributes, so an empty list is logged in that case.
			logger.error("On tag '{}': Required attribute={} not found. Available attributes={}", VarargHelper.va(getName(), parameterName, getParameterNames(parameters)));
		}
		return null;
	}
	
	private List<String> getParameterNames(NamedNodeMap attributes) {
		if (attributes == null) {
			return Collections.emptyList();
		}
		int length = attributes.getLength();
		List<String> result = new ArrayList<String>(length);
		for(int i = 0; i < length; i++) {
			result.add(attributes.item(i).getNodeName());
		}
		return result;
	}

	@Override
	public void setContent(String c) {
		logger.error("unsupported operation");
	}

	@Override
	public void setParameter(String pn, String pv) {
		logger.error("unsupported operation");				
	}

	@Override
	public void addSubTag(Tag st) {
		logger.error("unsupported operation");				
	}

	@Override
	public String tagInfo() {
		logger.error("unsupported operation");
		return toString();
	}

	@Override
	public String toUnifiedXML() {
		logger.error("unsupported operation");
		return toString();		
	}
	
	@Override
	public String toXML() {
		// The static writer sorts attributes by name, and with unify true it also sorts the
		// serialized children.
		return TagOld.toXML(this, "", true);
	}

	@Override
	public String toString() {
		// Prints "null-tag?" once cleanup has cleared the node.
		return node==null?"null-tag?":"Tag: '"+getName()+"' with id '"+getParameter("id")+"'"; 
	}

}
