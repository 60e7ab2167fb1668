package com.milaren.reader;

import java.util.Iterator;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An Iterator for the DOM Tag
 * 
 * @see TagDom
 */
public class TagDomIterator implements Iterator<Tag> {

	/**
	 * Iterates only the element nodes of the list. The next element is looked up one step ahead.
	 */
	private final NodeList childNodes;
	private final int length;
	private int i;
	private Node next;
	
	/**
	 * Creates an iterator over the element nodes of the given child list.
	 * @param childNodes the child nodes to iterate
	 */
	public TagDomIterator(NodeList childNodes) {
		this.childNodes = childNodes;
		// The length is read once, at construction.
		this.length = childNodes.getLength();
		// Pre-fetching the first element lets hasNext be a plain null check.
		next = nextElement();
	}

	@Override
	public boolean hasNext() {
		return next != null;
	}

	@Override
	public Tag next() {
		Node returnNode = next;
		next = nextElement();
		return new TagDom(returnNode);
	}
	
	/**
	 * Returns the next element node, or null if none is left.
	 */
	private Node nextElement() {
		while(i < length) {
			// The index moves past every item, element or not, so no node is looked at twice.
			Node item = childNodes.item(i++);
			if (item.getNodeType() == Node.ELEMENT_NODE) {
				return item;
			}
		}
		return null;
	}
	
	@Override
	public void remove() {
		throw new UnsupportedOperationException();		
	}

}
