/*
 * Script statement that turns the selected component by an integer amount through its mover. The
 * tag value is negated when parsed and negated again by toXML. A tag value of 90 therefore turns
 * by -90 and is written back as 90.
 */
package com.milaren.script.statement;

import com.milaren.core.ComponentMove;
import com.milaren.core.Movable;
import com.milaren.reader.Tag;
import com.milaren.script.ScriptPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RotateStatement implements ScriptStatement {
	private static final Logger logger = LoggerFactory.getLogger("com.milaren.script.statement.");

	public static final String TAGNAME = "rotate";

	private int value;

	public RotateStatement(Tag tag) {
		parse(tag);
	}
	
	/**
	 * This constructor stores the value without negation, so new RotateStatement(90) turns by 90
	 * and is written as "-90".
	 */
	public RotateStatement(int value) {
		this.value = value;
	}

	public void parse(Tag tag) {
		String str = tag.getParameter("value");
		// A missing value is logged and leaves value at 0. A value that is not an integer throws
		// NumberFormatException.
		if (str == null) {
			logger.error("parse: xval=null");
			return;
		}
		value = -Integer.parseInt(str); // parsed value is stored negated
	}

	@Override
	public void execute(ScriptPlayer scriptPlayer) {
		Movable mover = ((ComponentMove)scriptPlayer.getSelectedComponent()).getMover();
		mover.turn(value);
	}

	@Override
	public Tag toXML() {
		Tag tag = Tag.createTag(TAGNAME);
		tag.setParameter("value", "" + -value);
		return tag;
	}
}
