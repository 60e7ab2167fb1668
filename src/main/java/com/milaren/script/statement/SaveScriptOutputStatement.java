/*
 * Script statement that writes the text collected in the script player's output to a file relative
 * to its output location, through the local IO interface.
 */
package com.milaren.script.statement;

import com.milaren.reader.Tag;
import com.milaren.script.ScriptPlayer;

import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SaveScriptOutputStatement implements ScriptStatement {
	private static final Logger logger = LoggerFactory
			.getLogger("com.milaren.script.statement.SaveScriptOutputStatement");

	public static final String TAGNAME = "scriptoutput";

	private String name; // relative path to saved file

	public SaveScriptOutputStatement(Tag tag) {
		parse(tag);
	}

	public SaveScriptOutputStatement(String relativePath) {
		this.name = relativePath;
	}

	public void parse(Tag tag) {
		name = tag.getParameter("name");
		// A missing name is only logged, and the statement is still built.
		if(name==null) {
			logger.error("Script output filename not specified");
			return;
		}
	}

	@Override
	public void execute(ScriptPlayer scriptPlayer) {
		URL url = scriptPlayer.createAbsoluteOutputURL(name);
		// A null URL skips writing.
		if(url==null) return;

		// The output is read when this statement runs, so it holds only what earlier statements
		// produced.
		String output = scriptPlayer.getScriptOutput();
		try {
			// use local filesystem interface for saving the script output
			scriptPlayer.getRuntimeEnvironment().getLocalIO().save(url, output);
		} catch (Exception e) {
			// Only the name is logged, not the exception.
			logger.error("Error creating url: {}",name);
		}
	}

	@Override
	public Tag toXML() {
		Tag tag = Tag.createTag(TAGNAME);
		tag.setParameter("name", name);
		return tag;
	}
}
