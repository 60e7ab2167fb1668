/*
 * Renders a message collection as text, either as a per-type count overview plus one line per
 * message, or narrowed through filter. The overview and filter go through getMessagesByType, so
 * their order follows HashMap iteration and is unspecified.
 */
package com.milaren.core.messagesystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StdMessageReport implements MessageReport {
	/** TODO: move somewhere else **/
	protected final static String NL = System.getProperty("line.separator");

	protected MessageCollection messages;

	public StdMessageReport(MessageCollection _msgCollection) {
		this.messages = _msgCollection;
	}

	@Override
	public boolean hasMessages() {
		return !this.messages.isEmpty();
	}

	@Override
	public String getReport() {
		StringBuffer result = new StringBuffer();

		result.append("MESSAGE OVERVIEW (messagetype : nr of occurences):").append(NL);
		result.append(getOverview()).append(NL);
		result.append("LIST OF MESSAGES:").append(NL);
		result.append(getMessages());

		return result.toString();
	}

	@Override
	public String getOverview() {
		StringBuffer result = new StringBuffer();
		Map<String, MessageCollection> ht = this.messages.getMessagesByType();

        for (Map.Entry<String, MessageCollection> entry : ht.entrySet()) {
            String msgType = entry.getKey();
            int nrOfMsgs = entry.getValue().size();
            // Two messages of type Parse and one of type Other give the lines Parse: 2 and Other:
            // 1, in no fixed order.
            result.append(msgType).append(": ").append(nrOfMsgs).append(NL);
        }

		return result.toString();
	}

	@Override
	public String getMessages() {
		StringBuffer result = new StringBuffer();

		for (Message msg : this.messages) {
			String level = msg.getLevel().toString();
			String type = msg.getType();
			// Each line reads level: type. text, where text is the message's toString; for
			// StdMessage that is the description, or the type when the description is null.
			result.append(level).
					append(": ").append(type).append(". ").
					append(msg).append(NL);
		}

		return result.toString();
	}

	@Override
	public MessageReport filter(String messageType) {
		List<Message> filtered = new ArrayList<Message>();

		Map<String, MessageCollection> byType = messages.getMessagesByType();

        for (Map.Entry<String, MessageCollection> entry : byType.entrySet()) {
            // The group whose type equals messageType is skipped, so the result holds every other
            // type; messageType must not be null.
            if (messageType.equals(entry.getKey())) continue;
            filtered.addAll(entry.getValue().asList());
        }

		return new StdMessageReport(new StdMessageCollection(filtered));
	}
};
