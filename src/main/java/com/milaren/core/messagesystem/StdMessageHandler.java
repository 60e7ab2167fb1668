/*
 * Logs a message collection: an empty one gives a single trace entry, a non-empty one an error
 * line followed by a bannered report whose text comes from generateReport.
 */
package com.milaren.core.messagesystem;

import com.milaren.util.debug.DebugController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StdMessageHandler implements MessageHandler {
	private final static Logger logger = LoggerFactory.getLogger(StdMessageHandler.class);


	/**
	 * TODO: move somewhere else
	 */
	private final static String NL = System.getProperty("line.separator");

	@Override
    public void handleMessages(MessageCollection messages) {
		if (messages.isEmpty()) {
			logger.trace(DebugController.MARK, "loading completed succesfully");
		} else {
			MessageReport report = generateReport(messages);

			logger.error("errors were found while loading: ");
			// Each banner row ends with the platform line separator.
			String seperator = "**************************************************************************" + NL;
			logger.error(NL + seperator
					+ "********************          ERROR REPORT            ********************" + NL  
					+ seperator
					+ report.getReport() + NL
					+ seperator);
		}
	}

	/**
	 * Subclasses can override this to supply another MessageReport; handleMessages uses only its
	 * getReport text.
	 */
	protected MessageReport generateReport(MessageCollection messages) {
		return new StdMessageReport(messages);
	}
};
