package com.milaren.core.messagesystem;

/**
 * Represents a MessageReport. Use to easily print messages 
 */
public interface MessageReport {
	public boolean hasMessages();
	public String getReport();
	public String getOverview();
	public String getMessages();
	/**
	 * Returns a new report; StdMessageReport leaves out the messages of messageType.
	 */
	public MessageReport filter( String messageType );
};
