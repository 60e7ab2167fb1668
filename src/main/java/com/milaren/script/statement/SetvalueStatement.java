/*
 * Assigns the parsed string value to the player's selected control and logs an error when setValue
 * reports failure; the script then carries on either way.
 */
package com.milaren.script.statement;

import com.milaren.reader.Tag;
import com.milaren.script.ScriptPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetvalueStatement implements ScriptStatement {

	private static final Logger logger = LoggerFactory.getLogger(SetvalueStatement.class);

	public static final String TAGNAME = "setvalue";

	private String value;
	/**
	 * Only the two-argument constructor sets this, and parse never reads it; execute ignores it,
	 * so it only affects the tag that toXML writes.
	 */
	private String type = null;

	public SetvalueStatement(Tag tag) {
		parse(tag);
	}

	public SetvalueStatement(String type, String value) {
		this.type = type;
		this.value = value;
	}

	private void parse(Tag tag) {
		value = tag.getParameter("value");
		if (value == null) {
			logger.error("parse: value=null");
			return;
		}
	}

	@Override
	public void execute(ScriptPlayer scriptPlayer) {

		// Both a component and a control must be selected, which normally means a component select
		// followed by a control or role select.
		if (scriptPlayer.getSelectedComponent() == null ||
			scriptPlayer.getSelectedControl() == null) {
				logger.error("No control selected");
				return;
		}

		boolean success = scriptPlayer.getSelectedControl().setValue(value);
		if (!success) {
			logger.error("Value not set");
		}
	}

	@Override
	public Tag toXML() {
		Tag tag = Tag.createTag(TAGNAME);
		if (type != null) {
			tag.setParameter("type", type);
		}
		tag.setParameter("value", value);
		return tag;
	}
}
