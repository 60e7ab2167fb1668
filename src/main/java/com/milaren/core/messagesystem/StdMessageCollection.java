/*
 * Keeps messages in insertion order in a list and offers filtered views by type, by exact level
 * and by level at or above a threshold, plus grouped maps and per-level counts. Each filter and
 * grouping copies matching message references into new collections, so adding to a result leaves
 * this one untouched. Messages enter through add, which drops anything below minMsgLevel, or
 * through the list constructor.
 */
package com.milaren.core.messagesystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StdMessageCollection implements MessageCollection {
	private final List<Message> messages;

	// TODO: this one should be a variable
	private final MsgLevel minMsgLevel = Message.Levels.MESSAGE;

	public StdMessageCollection() {
		this.messages = new ArrayList<Message>();
	}

	public StdMessageCollection(List<Message> messages) {
		// The caller's list is adopted as is, not copied, so later changes by the caller show up
		// here and messages already in it bypass the level check in add.
		this.messages = messages;
	}

	@Override
	public void add(Message msg) {
		// check if message level is above min
		if (!msg.levelIsGreaterOrEqualTo(this.minMsgLevel)) return;
		this.messages.add(msg);
	}

	@Override
	public boolean isEmpty() {
		return this.messages.isEmpty();
	}

	@Override
	public int size() {
		return this.messages.size();
	}

	@Override
	public Iterator<Message> iterator() {
		return this.messages.iterator();
	}

	@Override
	public MessageCollection includeType(String msgType) {
		List<Message> res = new ArrayList<Message>();

		for (Message msg : this.messages) {
			if (msg.isType(msgType)) {
				res.add(msg);
			}
		}

		return new StdMessageCollection(res);
	}

	@Override
	public MessageCollection includeLevel(MsgLevel msgLevel) {
		List<Message> res = new ArrayList<Message>();

		for (Message msg : this.messages) {
			// This is a reference comparison: only a message holding the very same MsgLevel
			// instance matches, not another instance with an equal number.
			if (msg.getLevel() == msgLevel) {
				res.add(msg);
			}
		}

		return new StdMessageCollection(res);
	}

	@Override
	public MessageCollection includeLevelGE(MsgLevel msgLevel) {
		List<Message> res = new ArrayList<Message>();

		for (Message msg : this.messages) {
			if (msg.levelIsGreaterOrEqualTo(msgLevel)) {
				res.add(msg);
			}
		}

		return new StdMessageCollection(res);
	}

	@Override
	public Map<String, MessageCollection> getMessagesByType() {
		Map<String, MessageCollection> res = new HashMap<String, MessageCollection>();

		for (Message msg : this.messages) {
			String type = msg.getType();
			// The cast holds because only StdMessageCollection instances are put into this map
			// below.
			StdMessageCollection msgCollection = (StdMessageCollection)res.get(type);

			if (msgCollection == null) {
				msgCollection = new StdMessageCollection();
				res.put(type, msgCollection);
			}

			msgCollection.add(msg);
		}

		return res;
	}

	@Override
	public Map<MsgLevel, MessageCollection> getMessagesByLevel() {
		// MsgLevel overrides neither equals nor hashCode, so keys hash by identity and separate
		// instances with the same number form separate groups.
		Map<MsgLevel, MessageCollection> res = new HashMap<MsgLevel, MessageCollection>();

		for (Message msg : this.messages) {
			MsgLevel level = msg.getLevel();
			StdMessageCollection msgCollection = (StdMessageCollection)res.get(level);

			if (msgCollection == null) {
				msgCollection = new StdMessageCollection();
				res.put(level, msgCollection);
			}

			msgCollection.add(msg);
		}

		return res;
	}

	@Override
	public int count(MsgLevel msgLevel) {
		int count = 0;
		Iterator<Message> iterator = this.iterator();

		while (iterator.hasNext()) {
			Message message = iterator.next();
			if (message.getLevel().equals(msgLevel)) {
				count ++;
			}
		}

		return count;
	}

	@Override
	public List<Message> asList() {
		// This returns the backing list itself, so changes made through it alter this collection.
		return this.messages;
	}
};
