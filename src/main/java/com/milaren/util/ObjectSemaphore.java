/*
 * Hands one object between threads: registerObject stores it and wakes waiters, and getObject
 * returns it or waits for it.
 */
package com.milaren.util;

public class ObjectSemaphore{
	
	private Object object = null;
	private final int maxWaitingTime;
	
	public ObjectSemaphore(){
		maxWaitingTime = 0;
	}
	
	
	public ObjectSemaphore(int _maxWaitingTime){
		maxWaitingTime = _maxWaitingTime;
	}
	
	public synchronized void registerObject(Object _object){
		object = _object;
		notifyAll(); // if somebody is listening its time to wake up.
	}
	
	public synchronized void removeObject(){
		object = null;
	}
	
	public synchronized boolean objectPresent(){
		return object != null ;
	}
	
	public synchronized Object getObject() throws Exception{
		if (object != null) {
			return object;
		}
		// Waits once, for at most maxWaitingTime milliseconds, or without limit when that is 0. It
		// then throws if nothing was registered.
		try{wait(maxWaitingTime);}catch(Exception e){}
		if (object == null) {
			throw new Exception("Could not retrieve object due to timeout.");
		}
		return object;
	}
}
