/*
 * Contract shared by every script statement: execute runs it against a ScriptPlayer, and toXML
 * gives the tag it is written back as.
 */
package com.milaren.script.statement;

import com.milaren.reader.Tag;
import com.milaren.script.ScriptPlayer;

public interface ScriptStatement {
	Tag toXML();
	void execute(ScriptPlayer scriptPlayer);
}
