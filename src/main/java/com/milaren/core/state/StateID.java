package com.milaren.core.state;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A reference to an object in a state, made of a path and an object name separated by ":".
 * Based on dotpath, ie other extension of Scope
 *
 */
public class StateID extends Scope {

    private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.state.StateID");
	/**
	 * the "object" part behind the ":", ie the last string of the whole string 
	 */
	private final String object;
	
	public StateID(String path, String object) {
		super(path);
		this.object = object;
	}    

	public StateID(String path, String object, String separator)   {
		super(path, separator);
		this.object = object;
	}	
	
	/** copy constructor */
	public StateID(StateID other) {
		super(other);
		this.object = other.object;
	}	

	/**
	 * static constructor, splits by the last ":"
	 */
	public static final StateID valueOf(String str) {
        if (str==null) {
          logger.error("called with str == null");
          return null;
        }
		// Splits at the last ":": "a:b:c" gives path "a:b" and object "c". "a:" gives an empty
		// object, which hasObject() treats as none.
		int pos = str.lastIndexOf(":");
		String path,obj;
		if (pos==-1) {
			// With no ":" the whole string is the object and there is no path.
			path = null;
			obj = str;
		}
		else {
			path = str.substring(0,pos);
			obj = str.substring(pos+1);
		}
		return new StateID(path, obj);
	}
	
	/**
	 * tells if there is such a thing that actually refers to an object (necessary for the naming, as ":" will be omitted if not)
	 * @return 
	 */
	public boolean hasObject() {
		// An empty object counts as no object.
		return object!=null && !object.equals("");
	}
	
	/**
	 * the part behind the ":" that actually refers to the named object
	 * @return the object if any or null
	 */
	public String getObject() {
		return object;		
	}

  /**
   * the whole rest of the id: the rest of the path and the :object
   * @return 
   */
  public String getRemainder() {
    // The path remainder and the object are joined by ":" only when both are present. If neither
    // is present the result is "".
    String result="";
    String pathRemainder = super.getRemainder();
    if (pathRemainder!=null) {
      result=pathRemainder;
    }
    if (hasObject()) {
      if (result.length() > 0) {
        result += ":" + object;
      }
      else {
        result = object;
      }
    }
    return result;
  }
  
	public String toString() {
        return super.toString()+(hasObject()?" object: "+object:"");
	}    
	
}
