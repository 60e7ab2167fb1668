package com.milaren.core.messagesystem;

/**
 * A MessageCollection handler can be used to handle a messagecollection.
 * A typical example is to log a message collection
 */
public interface MessageHandler {
	/**
	 * Receives the whole collection in one call; StdMessageHandler treats an empty one as success.
	 */
	public void handleMessages(MessageCollection collection);
};
