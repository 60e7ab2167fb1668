/*
 * Script statement that writes the manager's current save data to a file relative to the script
 * output location, through the local IO interface. The relative name comes from a tag or from the
 * constructor and is written back as "name".
 */
package com.milaren.script.statement;

import com.milaren.reader.Tag;
import com.milaren.script.ScriptPlayer;

import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SaveConfigurationStatement implements ScriptStatement {
	private static final Logger logger = LoggerFactory.getLogger("com.milaren.script.statement.");

	public static final String TAGNAME = "saveconfig";
	private static final String PARAM_FILENAME = "name";
	private String name; // relative path to saved file

	public SaveConfigurationStatement(Tag tag) {
		parse(tag);
	}

	public SaveConfigurationStatement(String relativePath) {
		this.name = relativePath;
	}

	private void parse(Tag tag) {
		name = tag.getParameter(PARAM_FILENAME);
		// A missing name is only logged, and the statement is still built.
		if(name==null) {
			logger.error("Configuration filename not specified");
			return;
		}
	}

	@Override
	public void execute(ScriptPlayer scriptPlayer) {
		// The save data is built before the URL is checked, so it is produced even when the URL
		// turns out null.
		String config = scriptPlayer.getManager().getSaveLoadManager().getSaveData();

		URL url = scriptPlayer.createAbsoluteOutputURL(name);
		if (url == null)
			return;

		try {
			// use local filesystem interface for saving the configuration
			scriptPlayer.getRuntimeEnvironment().getLocalIO().save(url, config);
		} catch (Exception e) {
			// The save failure is logged together with its exception.
			logger.error("Error creating url: {}", name, e);
		}
		// Reached whether or not the save succeeded.
		logger.trace("Configuration saved");
	}

	@Override
	public Tag toXML() {
		Tag tag = Tag.createTag(TAGNAME);
		tag.setParameter(PARAM_FILENAME, name);
		return tag;
	}
}
