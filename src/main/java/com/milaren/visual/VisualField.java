package com.milaren.visual;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hides functionality of setting fields in visual nodes. Field listening is
 * left to the viewer specific implementations.
 */
public abstract class VisualField {
	private static final Logger logger = LoggerFactory
			.getLogger(VisualField.class);

	private final VisualNode node;

	private final String fieldName;
	
	private String path;

	/**
	 * A name of the form "path:name" is split at the first colon, e.g. "t1:translation" gives path
	 * "t1" and name "translation". Without a colon, or for a null name, the path stays null.
	 */
	protected VisualField(VisualNode node, String fieldName) {
		this.node = node;		
		if (fieldName != null) {
			int index = fieldName.indexOf(":");
			if (index < 0) {
				this.fieldName = fieldName;
			} else {
				this.fieldName = fieldName.substring(index+1);
				path = fieldName.substring(0, index);
			}
		} else {
			this.fieldName = null;
			this.path = null;
		}
	}

	public String getName() {
		return fieldName;
	}
	
	public String getPath() {
		return path;
	}

	protected VisualNode getOwner() {
		return node;
	}

	/**
	 * Implement this for the specific types of parameters that can be set.
	 * 
	 * @param obj
	 *            Object to set to the field.
	 */
	public abstract void setValue(Object obj);

	/**
	 * Implement this for a return value that is as recognizable as possible for
	 * error handling.
	 * 
	 * @return Object from the field.
	 */
	public String getValue() {
		logger
				.error("Field listening has not been implemented for this Viewer");
		// The fixed "dummy" lets a caller tell an unimplemented viewer apart from a real value
		// without a null check.
		return "dummy";
	}

	/**
	 * Registers a VisualChangeListener to run code once this field gets
	 * changed.
	 * 
	 * @param listener
	 *            the listener to notify on change
	 */
	public void listenForChange(final VisualChangeListener listener) {
		logger
				.error("Field listening has not been implemented for this Viewer");
	}

	public void removeListening() {
		logger
				.error("Field listening has not been implemented for this Viewer");
	}
}
