package com.milaren.util;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple class where text can be input associated by id's, 
 * and then filled with values and retrieved later based on 
 * id's.
 * */
public class MessageHandler {

	private static final Logger logger = LoggerFactory.getLogger("com.milaren.util.MessageHandler");
	private final HashMap templates;
	
	
	public MessageHandler(){
		templates = new HashMap();
	}
	

	/**
	 * Adds a template. this one can be used later for creating a message
	 * */
	public String addTemplate(String id, String message){
		if (id==null){
			logger.error("id is null");
			return null;
		}	
		if (message==null){
			logger.error("Message {} has no text content",id);
			return null;
		} 
		// Returns the template previously stored under id, or null. A null id or text is logged
		// and refused with null.
		return (String)templates.put(id,message);
	}
	
	
	/**
	 * @param	msgid		id of the message wanted
	 * @param	values		the values that should be placed in the string at [$1] [$2] [$3]...
	 * @param	defaultTemplate	a default message text to be used if no message found in stored templates
	 * */
	public String getMessage(String msgid, String[] values, String defaultTemplate){
		String tmpMessage = null;
		// A stored template always wins over defaultTemplate.
		if (templates.containsKey(msgid)){
			tmpMessage = (String)templates.get(msgid);
		}else{
			if (defaultTemplate == null){ // no message sent and none with this id found in templates
				return null;
			}else{ // use the default message provided
				tmpMessage  = defaultTemplate;
			} 
		}
		return fillTemplate(tmpMessage,values);
	}
	
	
	private String fillTemplate(String template, String[] values){
		if (values==null)
			return template;
		
		// Placeholders are 1-based, so values[0] fills [$1]. [$1] does not match inside [$10]
		// because of the closing bracket.
		for (int i=0;i<values.length;i++){
			template = StringUtils.replaceInString( template,"[$"+(i+1)+"]",values[i]);
		}
		return template;
	}
	
}
