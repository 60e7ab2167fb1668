/*
 * Moves the selected control one step: "up" calls shift(1) and "down" calls shift(-1), on controls
 * that implement ShiftControl.
 */
package com.milaren.script.statement;

import com.milaren.core.state.ShiftControl;
import com.milaren.reader.Tag;
import com.milaren.script.ScriptPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShiftValueStatement implements ScriptStatement {

	private static final Logger logger = LoggerFactory.getLogger(ShiftValueStatement.class);

	public static final String TAGNAME = "shiftvalue";

	private String direction;

	public ShiftValueStatement(Tag tag) {
		parse(tag);
	}

	public ShiftValueStatement(String dir) {
		direction = dir;
	}

	private void parse(Tag tag) {
		direction = tag.getParameter("direction");
	}

	@Override
	public void execute(ScriptPlayer scriptPlayer) {
		int shiftValue = 0;

		// The comparison ignores case, so "Up" and "UP" also give +1; any other word logs an error
		// and shifts nothing.
		if (direction.equalsIgnoreCase("down"))
			shiftValue = -1;
		else if (direction.equalsIgnoreCase("up"))
			shiftValue = 1;
		else {
			logger.error("incorrect direction: {}", direction);
			return;
		}

		// Failures are logged instead of propagated so the script continues: no control selected
		// surfaces as NullPointerException, and a control that is not a ShiftControl surfaces as
		// ClassCastException.
		try {
			((ShiftControl)scriptPlayer.getSelectedControl()).shift(shiftValue);
		} catch (ClassCastException e) {
			logger.error("" + scriptPlayer.getSelectedControl() + " is not a shift control", e);
		} catch (NullPointerException e) {
			logger.error("No control selected", e);
		} catch (Exception e) {
			logger.error("unknown exception", e);
		}

	}

	@Override
	public Tag toXML() {
		Tag tag = Tag.createTag(TAGNAME);
		// Written under the same attribute name that parse reads, so the tag round-trips.
		tag.setParameter("direction", direction);
		return tag;
	}
}
