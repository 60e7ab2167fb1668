package com.milaren.core.messagesystem;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Represents a collection of Messages
 * Can be used as container for errors found and to pass information back to an
 * 'upperlevel' MessageHandler  
 */
public interface MessageCollection extends Iterable<Message> {
	
	/**
	 * Implementations may drop a message below their minimum level, so size need not grow after
	 * add.
	 */
	public void add(Message msg);
	
	public boolean isEmpty();
	
	public int  size();
	
	/**
	 * Returns an iterator to allow iteration over all messages in this collection. 
	 * @see java.util.Iterator
	 */
	public Iterator<Message> iterator();

	/**
	 * StdMessageCollection returns its backing list here, so changes made through it change the
	 * collection.
	 */
	public List<Message> asList();
	
	/**
	 * Returns only those may wrapped in this MessageCollection that are of type msgType into a new StdMessageCollection
	 */
	public MessageCollection includeType(String msgType);

	/**
	 * Returns only those may wrapped in this MessageCollection that are of on level msgLevel into a new StdMessageCollection
	 */
	public MessageCollection includeLevel(MsgLevel msgLevel);
	
	/**
	 * Returns only those may wrapped in this MessageCollection that are greayer or equal to level
	 * msgLevel into a new StdMessageCollection
	 */
	public MessageCollection includeLevelGE(MsgLevel msgLevel);

	/**
	 * Returns the keys in the hashtable are the messagetypes and the values
	 * are StdMessageCollections for each type of msg.
	 */
	public Map<String, MessageCollection> getMessagesByType();

	/**
	 * Returns the keys in the hashtable are the message levels and the values
	 * are StdMessageCollections for each level of msg.
	 */
	public Map<MsgLevel, MessageCollection> getMessagesByLevel();
	
	/**
	 * Counts the messages whose level matches msgLevel. Messages at other levels, higher or lower,
	 * are not counted.
	 */
	public int count(MsgLevel msgLevel);
};
