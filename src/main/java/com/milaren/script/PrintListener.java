package com.milaren.script;

import java.util.EventListener;

/**
 * Listener interface for getting text messages sent via a 
 * <code>PrintEvent</code>.
 */
public interface PrintListener extends EventListener {

	/**
 *  Receieve a text message sent via a <code>PrintEvent</code>.
 *
 *@param  event  PrintEvent event object    
 */
	public void print(PrintEvent event);
}
