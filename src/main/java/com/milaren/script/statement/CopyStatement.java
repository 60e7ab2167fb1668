/*
 * Copies the player's currently selected component to the manager's clipboard. An error is logged
 * instead when nothing is selected or when the selection has id "world".
 */
package com.milaren.script.statement;

import com.milaren.core.api.BaseComponent;
import com.milaren.reader.Tag;
import com.milaren.script.ScriptPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copy the currently selected component to the clipboard (the world cannot be copied).
 */
public class CopyStatement implements ScriptStatement {

	private static final Logger	logger	= LoggerFactory.getLogger("com.milaren.script.statement.CopyStatement");

	public static final String TAGNAME = "copy";

	@Override
	public void execute(ScriptPlayer scriptPlayer) {
		if (scriptPlayer.getSelectedComponent() == null) {
			logger.error("Nothing selected for copy");
			return;
		}
		// Any id other than "world" is copied; the selection is cast to BaseComponent, so it must
		// be one.
		if (!scriptPlayer.getSelectedComponent().getID().equals("world"))
			scriptPlayer.getManager().getClipboard().copy((BaseComponent)scriptPlayer.getSelectedComponent());
			else 
				logger.error("Cannot copy world");
	}

	@Override
	public Tag toXML() {
		Tag tag = Tag.createTag(TAGNAME);
		return tag;
	}

}
