/*
 * Prints timestamped marker lines to standard output for a named timeline, but only while a
 * class-wide switch is on. The switch is read once at class load from the "timelinelogger" key of
 * the "corebuild" resource bundle, can be changed later with timeloggerEnables, and is shared by
 * every instance.
 */
package com.milaren.util;

import com.milaren.util.debug.DebugController;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimelineLogger {
	private static final Logger logger = LoggerFactory.getLogger("com.milaren.util.TimelineLogger");

	/**
	 * This initializer runs before the static block below, so it does not undo a value read from
	 * the bundle.
	 */
	private static boolean timingOn = false;

	private final String timelineName;

	public static void timeloggerEnables(boolean flag) {
		timingOn=flag;
	}

	/**
	 * Resource bundle and key that enable timeline logging
	 */
	private static String PROPERTYFILE = "corebuild";
	/**
	 * These must stay above the static block: static initializers run in textual order, and
	 * initResources reads them.
	 */
	private static String PROP_ENABLED = "timelinelogger";
	static {
		initResources();
		if (timingOn ) {
			logger.trace(DebugController.MARK,"Timeline logging enabled for this release.");
		    
		}
	}

	public TimelineLogger(String timelineName) {
		this.timelineName=timelineName;

		stamp( "initializing", null );
	}

	public void startStamp(String message) {
		stamp( "start", message );
	}

	public void stopStamp(String message) {
		stamp( "stop", message );
	}

	public void infoStamp( String message ) {
		stamp( "info", message );
	}

	private void stamp( String stampType, String stampMessage ) {		

		if(!timingOn) {
			return;
		}

		// Produces e.g. TIMESTAMP [time=1000,type="start",timeline="boot",message="load"], leaving
		// out message when it is null.
		StringBuffer markDataString = new StringBuffer("[time="+System.currentTimeMillis());

		markDataString.append(",type=\""); markDataString.append(stampType+"\"");

		markDataString.append(",timeline=\""+timelineName+"\"");

		if( stampMessage != null ) {
			markDataString.append(",message=\""+stampMessage+"\"");
		}

		markDataString.append("]");

		System.out.println("TIMESTAMP "+ markDataString.toString());
	}

	private static void initResources() {
		ResourceBundle resource = null;
		try {
			resource = ResourceBundle.getBundle( PROPERTYFILE);
		} catch (MissingResourceException e) {
			// NOTE no resource file is ok, and will simply lead to no messages being printed as static-data has not been set.
			return;
		}
		readResources( resource );		
	}

	private static void  readResources( ResourceBundle resource ) {

		String  enabled = getResource( resource, PROP_ENABLED );
		if ( enabled == null )
			return;

		// Only "true" or "false", in any letter case, change the switch; other text is logged and
		// leaves it as it was.
		if( enabled.equalsIgnoreCase( "true" )) {
			timeloggerEnables( true );
		}
		else if( enabled.equalsIgnoreCase( "false" )) {
			timeloggerEnables( false );
		}
		else {
			logger.warn("unrecognized 'enable' setting : {}", enabled);

		}
	}

	private static String getResource( ResourceBundle resource, String key ) {
		if ( resource == null )
			return null;

		try {
			return resource.getString( key );
		} catch (MissingResourceException e) {
			return null;
		}
	}
}
