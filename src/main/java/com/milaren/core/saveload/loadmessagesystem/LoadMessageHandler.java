/*
 * Message handler for loading that overrides report generation, so collected messages are
 * formatted by LoadMessageReport instead of the standard report.
 */
package com.milaren.core.saveload.loadmessagesystem;

import com.milaren.core.messagesystem.MessageCollection;
import com.milaren.core.messagesystem.MessageReport;
import com.milaren.core.messagesystem.StdMessageHandler;

public class LoadMessageHandler extends StdMessageHandler {

	@Override
	protected MessageReport generateReport(MessageCollection messages) {
		return new LoadMessageReport(messages);
	}

}
