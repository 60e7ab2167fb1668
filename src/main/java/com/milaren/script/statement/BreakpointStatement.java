/*
 * Asks the script player to set a breakpoint when executed. The tag carries no attributes, so
 * parsing reads nothing and toXML writes an empty breakpoint tag.
 */
package com.milaren.script.statement;

import com.milaren.reader.Tag;
import com.milaren.script.ScriptPlayer;

/**
 * A statement in a script to halt execution.
 *
 */
public class BreakpointStatement implements ScriptStatement {
	public static final String TAGNAME = "breakpoint";

	public BreakpointStatement(Tag tag) {
		parse(tag);
	}

	public BreakpointStatement() { }

	private void parse(Tag tag) {
	}

	@Override
	public void execute(ScriptPlayer scriptPlayer) {
		scriptPlayer.setBreakpoint();
	}

	@Override
	public Tag toXML() {
		Tag tag = Tag.createTag(TAGNAME);
		return tag;
	}

}
