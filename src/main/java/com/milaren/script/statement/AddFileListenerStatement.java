/*
 * Registers a wait for a file to appear in the script's output location. The tag's id and file
 * attributes are read at construction. When executed, the file path is resolved to an absolute
 * output URL, turned into a File and passed with the id to the player's waitForFile.
 */
package com.milaren.script.statement;

import com.milaren.reader.Tag;
import com.milaren.script.ScriptPlayer;

import java.io.File;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Script statement for waiting on the creation of a file.
 * 
 * The statement looks like this:
 * <!-- id is the identifier of a listener. -->
 *	<addfilelistener id="waitfor_compile" file="myfile.txt"/>
 *
 */
public class AddFileListenerStatement implements ScriptStatement {
	private static final Logger	logger	= LoggerFactory.getLogger("com.milaren.script.statement.AddFileListenerStatement");

	public static final String TAGNAME="addfilelistener";
	
	private String id;
	private String path;
	
	public AddFileListenerStatement(Tag tag) {
		parse(tag);		
	}
	
	public void parse(Tag tag) {
		id = tag.getParameter("id");
		path = tag.getParameter("file");
		if(id==null) {
			logger.error("Tried to add listener with no id in tag: {}",tag);
			return;
		}
	}
	
	@Override
	public void execute(ScriptPlayer scriptPlayer) {
		URL url = null;
		url = scriptPlayer.createAbsoluteOutputURL(path);
		if(url == null) {
			logger.error("Could not add a listener on {}",path);
			return;
		}
		File file;
		try {
			// toURI fails for URLs that are not valid URIs, and the File(URI) constructor rejects
			// URIs that are not file URIs; in either case the raw path part of the URL is used
			// instead.
			file = new File(url.toURI());
		} catch (Exception e) {
			file = new File(url.getFile());
		}
		scriptPlayer.waitForFile(file,id);
	}

	@Override
	public Tag toXML() {
		Tag tag = Tag.createTag(TAGNAME);
		tag.setParameter("id", id);
		tag.setParameter("file", path);
		return tag;
	}

}
