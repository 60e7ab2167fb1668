/*
 * The statement is built from a tag with a required id and an optional timer in milliseconds;
 * execute then loops on the player's lock check, and toXML writes both values.
 */
package com.milaren.script.statement;

import com.milaren.reader.Tag;
import com.milaren.script.ScriptPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WaitForStatement is a script statement that halts the script player while
 * the lock with the given id is held, polling every timer milliseconds.
 */
public class WaitForStatement implements ScriptStatement {

	private static final Logger logger = LoggerFactory.getLogger(WaitForStatement.class);

	public static final String TAGNAME = "waitfor";

	private String id;
	private int timerValue;

	public WaitForStatement(Tag tag) {
		parse(tag);
	}

	private void parse(Tag tag) {
		id = tag.getParameter("id", null);
		// The 500 ms default is set before the id check, so it holds on every early return and
		// whenever the timer is absent or invalid.
		timerValue = 500;

		if (id == null) {
			logger.error("id not supplied in waitfor-tag: {}", tag);
			return;
		}

		try {
			String timer = tag.getParameter("timer", null);
			if (timer != null) {
				// For example, timer="200" polls every 200 ms, while "abc" throws and is caught
				// below, keeping 500.
				timerValue = Integer.parseInt(timer);
			}
		} catch (Exception e) {
			logger.error("The timer is not an interger value (using default value: 500) in tag: " + tag, e);
		}
	}

	@Override
	public void execute(ScriptPlayer scriptPlayer) {

		// If the lock is not held at entry, execute returns at once without sleeping.
		while (scriptPlayer.hasLock(id)) {
			try {
				Thread.sleep(timerValue);
			} catch (InterruptedException e) {
				e.printStackTrace();
				// An interrupt ends the wait early, so the script moves on even if the lock is
				// still held.
				return;
			}
		}
	}

	@Override
	public Tag toXML() {
		Tag tag = Tag.createTag(TAGNAME);
		tag.setParameter("id", id);
		tag.setParameter("timerValue", ""+timerValue);
		return tag;
	}

}
