/*
 * Makes the player's selected component the world's current component, refusing with a logged
 * error when nothing is selected or when the selection's id is "world".
 */
package com.milaren.script.statement;

import com.milaren.core.ComponentState;
import com.milaren.reader.Tag;
import com.milaren.script.ScriptPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetCurrentStatement implements ScriptStatement {

	private static final Logger logger = LoggerFactory.getLogger(SetCurrentStatement.class);

	public static final String TAGNAME = "setcurrent";

	@Override
	public void execute(ScriptPlayer scriptPlayer) {
		if (scriptPlayer.getSelectedComponent() == null) {
			logger.error("Nothing selected for setcurrent");
			return;
		}
		if (!scriptPlayer.getSelectedComponent().getID().equals("world")) {
			// The cast requires the selected component to be a ComponentState.
			scriptPlayer.getManager().getWorld().setCurrentComponent((ComponentState) scriptPlayer.getSelectedComponent());
		} else {
			logger.error("Cannot set world as current");
		}
	}

	@Override
	public Tag toXML() {
		Tag tag = Tag.createTag(TAGNAME);
		// The statement carries no attributes, so only the tag name is written.
		return tag;
	}
}
