package com.milaren.core.proto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates an instance of a class named at runtime, by reflection, on first use and keeps it. After
 * one failed attempt it never tries again, so later calls return null without logging again.
 */
public class ProtoCustomClass  {
	private static final Logger logger = LoggerFactory.getLogger(ProtoCustomClass.class.getName());

	private final String customClassName;
	private Object customClassInstance = null;
	private boolean failed = false;
	
	private static final ProtoCustomClass NULLCUSTOMCLASS = new ProtoCustomClass();
	private ProtoCustomClass() {
		customClassName = null;
		customClassInstance = null;
	}

	public ProtoCustomClass(String cname) {
		customClassName = cname;
	}
	
	public String getCustomClassName() {
		return customClassName;
	}

	/**
	 * 
	 * @return may return null if a previous attempt to create the custom instance has failed
	 */
	public Object getCustomInstance() {
		// The failed flag keeps a missing or broken class from being looked up and logged again on
		// every call.
		if (customClassInstance == null && !failed) {
			customClassInstance = createCustomClassInstance(customClassName);
			if (customClassInstance == null) {
				failed = true;
			}
		}
		return customClassInstance;
	}

	/**
	 * Instantiates a class based on a class name. Silences most exceptions and signalls the user by logging.
	 * Instantiation is done by Reflection.
	 * @param className the class name to instantiate. Deprecated "defacto." prefixes are replaced by their current package
	 * @return null if not possible to instantiate class
	 */
	private Object createCustomClassInstance(String className) {
		// A null name yields null without logging, so the instance made by the private constructor
		// always ends up marked failed.
		if(className == null) { return null;
		} else {
			String fullName = className;

			//Warning the sequence of the below matters, as e.g. defacto.milaren.complete will also match the check for
			//  "startsWith("defacto.")", so the more specific prefixes must be tested first

			if(className.startsWith("defacto.milaren.exporter")) {
				fullName=className.replace("defacto.milaren.exporter", "com.milaren.exporter");
				logger.warn("DEPRECATED: {} Should be defined as exportertype and not custom", className);
			}else if (className.startsWith("defacto.milaren.complete")) {
				fullName = className.replace("defacto.milaren.complete", "com.milaren.core.complete");
				logger.warn("DEPRECATED: {} Should be defined as type and not as custom'",className);
			} else if (className.startsWith("defacto.milaren.state")) {
				fullName = className.replace("defacto.milaren.state", "com.milaren.core.state");
				logger.warn("DEPRECATED: {} is deprecated. Use short name instead eg. '{}'", className,className.substring(className.lastIndexOf(".")+1));
			}else if (className.startsWith("defacto.")) {
				fullName = className.replace("defacto.", "com.milaren.");
				logger.warn("DEPRECATED: {} is deprecated. Use short name instead eg. '{}'", className,className.substring(className.lastIndexOf(".")+1));
			}

			try {
				Class<?> customClass;
				customClass = Class.forName(fullName);
				// This needs an accessible no-argument constructor. Any failure is logged and
				// turns into null rather than an exception.
				return customClass.newInstance();
			} catch (java.lang.ClassNotFoundException cnfe ) {
				logger.error("getCustomInstance - could not locate class "+customClassName,cnfe );
			} catch (InstantiationException e) {
				logger.error("getCustomInstance - could not instatiate class "+this,e );
			} catch (IllegalAccessException e) {
				logger.error("getCustomInstance - "+this,e );
			}catch (Exception e) {
				logger.error("Could not intantiate custom class: "+fullName,e );
			}
			return null;
		}
	}
}
