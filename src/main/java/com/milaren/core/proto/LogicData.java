/*
 * Holds a logic constraint set's type string and how it resolves conflicts; setResolution turns a
 * name into a ResolutionType and autoResolution reports whether that is AUTO.
 */
package com.milaren.core.proto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogicData extends ConstraintSetData {

	private static final Logger logger = LoggerFactory.getLogger(LogicData.class);

	public static final int LOGIC_ARRAY = 1;
	public static final int LOGIC_BAAN = 2;
	public static final int LOGIC_CONFIGIT = 3;

	private String logicType = null;
	
    enum ResolutionType { 	
    	AUTO,	 
    	INTERACTIVE
    }
    
    private ResolutionType resolution;
    
	
	/**
	 * Uppercases the name before valueOf, e.g. "interactive" gives INTERACTIVE. An unknown name,
	 * or null (its NullPointerException is also caught), is logged and falls back to AUTO.
	 */
	public void setResolution(String rollbackName){
		try{
			resolution=ResolutionType.valueOf(rollbackName.toUpperCase());
		}
		catch (Exception e){
			logger.error( "Unknown resolutiontype '{}' on '{}'. Setting to 'AUTO'", rollbackName, this.getID());
			resolution=ResolutionType.AUTO;
		}		
	}
	
	/**
	 * Before setResolution is called resolution is null, so this returns false.
	 */
	public boolean autoResolution(){
		return resolution==ResolutionType.AUTO;
		
	}
	
	public LogicData() {
		super(1);	
	}

	public void setLogicType(String type) {
		logicType=type;
		
	}

	public String getLogicType() {
		return logicType;
	}
	
}
