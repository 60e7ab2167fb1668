package com.milaren.core.messagesystem;

/**
 * Represents exactly one message. The message can have a type describing the
 * subject of the message and an errorlevel belonging to the type of the message
 * Can be used as add a single error, to be logged by a MessageHandler, to a
 * MessageCollection.
 */
public interface Message {
	
	public String getType();
	public boolean isType(String msgType);

	public MsgLevel getLevel();
	public boolean levelIsGreaterOrEqualTo(MsgLevel msgLevel);

	/**
	 * quick way to get a number of standard message types.
	 */
	public interface Types {
		/** for all unmatched message types */
		public final static String OTHER = "Other";
	};
	
	/**
	 * Levels are ordered by their number, MESSAGE lowest at 0 and CRITICAL highest at 3.
	 * Greater-or-equal checks compare these numbers, not the names.
	 */
	public interface Levels {
		public final static MsgLevel MESSAGE = new MsgLevel(0, "Message");
		public final static MsgLevel WARNING = new MsgLevel(1, "Warning");
		public final static MsgLevel ERROR = new MsgLevel(2, "Error");
		public final static MsgLevel CRITICAL = new MsgLevel(3, "Critical Error");
	};
};
