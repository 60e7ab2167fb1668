/*
 * Script statement that runs a named exporter, writing to a path resolved against the script
 * player's output location. The name and relative path come from a tag or from the constructor.
 * toXML writes them back as "name" and "path".
 */
package com.milaren.script.statement;

import com.milaren.reader.Tag;
import com.milaren.script.ScriptPlayer;

import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunExporterStatement implements ScriptStatement {
	private static final Logger logger = LoggerFactory
			.getLogger("com.milaren.script.statement.RunExporterStatement");

	public static final String TAGNAME = "runexporter";

	private String name;
	private String path; // relative path to exported file

	public RunExporterStatement(Tag tag) {
		parse(tag);
	}

	public RunExporterStatement(String exporter, String relativePath) {
		this.name = exporter;
		this.path = relativePath;
	}

	public void parse(Tag tag) {
		name = tag.getParameter("name");
		path = tag.getParameter("path");
		// Missing values are only logged, and the statement is still built.
		if(name==null || path==null)  logger.error("Exporter, path or filename not specified");
	}

	@Override
	public void execute(ScriptPlayer scriptPlayer) {
		
		URL url = scriptPlayer.createAbsoluteOutputURL(path);
		// If no absolute URL can be made, the exporter is not run.
		if(url==null) return;

		scriptPlayer.getManager().getExporterController().runExporter(name, url);
	}

	@Override
	public Tag toXML() {
		Tag tag = Tag.createTag(TAGNAME);
		tag.setParameter("name", name);
		tag.setParameter("path", path);
		return tag;
	}
}
