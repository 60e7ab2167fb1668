/*
 * Turns a saved scene or clipboard text into its loaded form. Both public entry points wrap the
 * text in a reader, run it through DFParser and accept the result only if the root tag is named
 * savedscene; SLReader then builds an SLConfiguration or an SLClip from that tag. Null input, a
 * parse IOException or a wrong root tag all yield null, and the last two also add a CRITICAL
 * message to the shared log.
 */
package com.milaren.core.saveload;

import com.milaren.core.messagesystem.Message;
import com.milaren.core.messagesystem.MessageCollection;
import com.milaren.core.messagesystem.StdMessage;
import com.milaren.core.saveload.clipboard.SLClip;
import com.milaren.reader.DFParser;
import com.milaren.reader.Tag;
import com.milaren.util.debug.DebugController;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SceneParser {

	private static final Logger logger = LoggerFactory.getLogger(SceneParser.class);

	/**
	 * Root tag name required for both scenes and clips.
	 */
	private static final String SAVED_SCENE_TAG_NAME = "savedscene";

	private final MessageCollection messageLog;

	public SceneParser(MessageCollection messageLog) {
		this.messageLog = messageLog;
	}

	public SLConfiguration parseScene(String scene) {
		if (scene == null) {
			logger.error("scene is null");
			return null;
		}

		Reader reader = new StringReader(scene);

		Tag sceneTag = parseScene(reader);
		if (sceneTag == null) {
			return null;
		}

		SLConfiguration sceneSL = tagToSL(sceneTag);
		return sceneSL;
	}

	/**
	 * The name passed to DFParser labels this parser; on any failure the caller gets null and the
	 * reason is in the message log.
	 */
	private Tag parseScene(Reader reader) {
		logger.debug(DebugController.SUBIN, "parseScene");
		Tag result = null;
		try {
			DFParser parser = new DFParser(reader, "SceneLoader");
			result = parser.parse();
		} catch (IOException e) {
			Message error = new StdMessage("Structure error in the sourcefile", e.getMessage(), Message.Levels.CRITICAL);
			messageLog.add(error);
			logger.debug(DebugController.SUBOUT, "unsuccesful");
			return null;
		}
		if (!result.nameIs(SAVED_SCENE_TAG_NAME)) {
			Message error = new StdMessage("Structure error in the sourcefile", "Loadfile were not a 3df-file", Message.Levels.CRITICAL);
			messageLog.add(error);
			logger.debug(DebugController.SUBOUT, "unsuccesful");

			return null;
		}
		logger.debug(DebugController.SUBOUT, "succesful");
		return result;
	}

	/**
	 * The tag tree is cleaned up only after SLReader has built the configuration from it.
	 */
	private SLConfiguration tagToSL(Tag scene) {
		SLConfiguration result = new SLReader().parseConfiguration(scene);
		scene.cleanup();
		return result;
	}

	/**
	 * Uses normalize false.
	 */
	public SLClip parseClip(String clip) {
		return parseClip(clip, false);
	}

	public SLClip parseClip(String clip, boolean normalize) {

		if (clip == null) {
			logger.error("scene is null");
			return null;
		}

		Reader reader = new StringReader(clip);

		Tag sceneTag = parseScene(reader);
		if (sceneTag == null) {
			return null;
		}

		SLClip sceneSL = tagToClip(sceneTag, normalize);
		return sceneSL;
	}

	/**
	 * Unlike tagToSL, the tag is not cleaned up after the clip is read.
	 */
	private SLClip tagToClip(Tag clip, boolean normalize) {
		SLClip result = new SLReader().parseClip(clip, normalize);
		return result;
	}
}
