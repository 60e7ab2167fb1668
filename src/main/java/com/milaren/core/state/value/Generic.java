/*
 * Base for named state values that carry an integer type code, an id, a display name and a
 * description. Equality and hashing are keyed on the id, and number values are routed to SvNumber
 * equality.
 */
package com.milaren.core.state.value;

import com.milaren.core.api.StateValue;

public abstract class Generic implements StateValue{
	private final int    type;
	private final String id, name, description;
	
	/**
	 * The shorter constructors fill the gaps: the name falls back to the id, and the description
	 * falls back to the name.
	 */
	public Generic(int type, String id){
		this.type = type;
		this.id   = id;
		this.name = id;
		this.description = id;
	}
	
	public Generic(int type, String id, String name){
		this.type = type;
		this.id   = id;
		this.name = name;
		this.description = name;
	}
	
	public Generic(int type, String id, String name, String description){
		this.type = type;
		this.id   = id;
		this.name = name;
		this.description = description;
	}
	
	@Override
	public final String getName(){
		return name;
	}
	@Override
	public final String getID(){
		return id;
	}
	@Override
	public final String getDescription(){
		return description;
	}
	
	public final int getSelectableType(){
		return type;
	}
	
	@Override
	public String toString(){
		// Prints the id alone when it equals the name; otherwise id 3 with name three gives "3
		// (three)".
		return id.equals(name) ? id : String.format("%s (%s)", id, name);
	}
	
	@Override
	public int hashCode(){
		return getID().hashCode();
	}
	
	@Override
	public boolean equals(Object o){
	    if (!(o instanceof Generic))
	        return super.equals(o);
	    else
	        return equals((Generic)o);
	}
	
	/**
	 * A number argument is compared through SvNumber equality. Otherwise values with different
	 * type codes never match, and values of the same type compare the hash codes of their ids.
	 */
	public boolean equals(Generic sel){
		if (StateValueUtils.isNumber(sel)){
			return equals((SvNumber)sel);
		}else if (sel.getSelectableType() != type){
			return false;
		}else{
			return sel.hashCode() == hashCode();
		}
	}

	public boolean equals(SvNumber sel){		
		if (!StateValueUtils.isNumber(this)){
			return false;
		}else{
			return ((SvNumber)this).equals(sel);
		}
	}

}
