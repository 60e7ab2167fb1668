package com.milaren.core.saveload;

import com.milaren.reader.Tag;
import com.milaren.script.ScriptPlayer;
import com.milaren.script.statement.ScriptStatement;

/**
 * Script statement for the tests, played through {@code <custom customclass=... action="save|load"/>}:
 * {@code save} prints SaveLoadManager.saveClip() and keeps it, {@code load} puts the kept clip back with loadClip(String).
 */
public class ClipStatement implements ScriptStatement {

	/**
	 * Static so that the "save" statement and the later "load" statement, which are separate
	 * instances, share the clip; it also lasts across tests in the same JVM.
	 */
	private static String savedClip;

	private final String action;

	public ClipStatement(Tag tag) {
		action = tag.getParameter("action");
	}

	@Override
	public void execute(ScriptPlayer scriptPlayer) {
		SaveLoadManager saveLoadManager = scriptPlayer.getManager().getSaveLoadManager();
		if ("save".equals(action)) {
			savedClip = saveLoadManager.saveClip();
			scriptPlayer.firePrintEvent(savedClip);
		} else {
			saveLoadManager.loadClip(savedClip);
		}
	}

	@Override
	public Tag toXML() {
		Tag tag = Tag.createTag("custom");
		tag.setParameter("customclass", ClipStatement.class.getName());
		tag.setParameter("action", action);
		return tag;
	}
}
