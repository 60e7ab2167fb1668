/*
 * Formats messages collected during loading into one text report: a status line, a count per
 * message type, an optional block of compatibility messages, then the full message list. The
 * status comes from the collection: empty means success, any CRITICAL-level message means aborted,
 * and anything else means loaded with mismatches.
 */
package com.milaren.core.saveload.loadmessagesystem;

import com.milaren.core.messagesystem.Message;
import com.milaren.core.messagesystem.MessageCollection;
import com.milaren.core.messagesystem.StdMessageReport;

public class LoadMessageReport extends StdMessageReport {

	public LoadMessageReport(MessageCollection _msgCollection) {
		super(_msgCollection);
	}

	@Override
	public String getReport() {
		String statusStr = getLoadStatus();
		String errorOverview = getOverview();
		String errorsString = getMessages();
		// The user-message section, heading included, is left out when the collection holds no
		// COMPATIBILITY_MESSAGE entries.
		String userMessages = noCompatebilityMessages() ? "" : "USERMESSAGE:"+NL+getUserMessagesString()+NL;

		String res = "STATUS: " + NL
				+ statusStr + NL
				+ NL
				+ "MESSAGE OVERVIEW (msgtype : occurences):" + NL
				+ errorOverview + NL
				+ userMessages
				+ "LIST OF MESSAGES:" + NL
				+ errorsString;
		return res;
	}

	private String getUserMessagesString() {
		if (noCompatebilityMessages())
			return "There where no compatebility messages" + NL;

		StringBuilder res = new StringBuilder();
		for (Message msg : getCompatebilityMessages()) {
			res.append(msg).append(NL);
		}

		return res.toString();
	}

	private String getLoadStatus() {
		Message criticalError = getCriticalError();
		String statusStr;
		// Emptiness is tested before critical errors. For example, one CRITICAL plus two WARNING
		// messages gives the aborted status.
		if (messages.isEmpty()) {
			statusStr = "Loading completed successfully. No errors found";
		} else if (criticalError != null) {
			statusStr = "Loading aborted because of a critical error" + NL
					+ "Critical error:" + criticalError;
		} else {
			statusStr = "Loading completed but there where mismatch between productmodel and saved file.";
		}
		return statusStr;
	}

	private Message getCriticalError() {
		MessageCollection critical = messages.includeLevel(Message.Levels.CRITICAL);
		if (critical.isEmpty())
			return null;
		// When several critical messages exist, only the first one returned by the iterator is
		// reported.
		return critical.iterator().next();
	}

	private boolean noCompatebilityMessages() {
		MessageCollection compaMsg = messages.includeType(LoadMessageTypes.COMPATIBILITY_MESSAGE);
		return compaMsg.isEmpty();
	}

	private Iterable<Message> getCompatebilityMessages() {
		return messages.includeType(LoadMessageTypes.COMPATIBILITY_MESSAGE);
	}

}
