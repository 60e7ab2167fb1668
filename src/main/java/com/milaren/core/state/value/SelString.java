/*
 * Wraps a string as a state value whose equality and hash depend only on the id, so
 * SelString("a","A") equals SelString("a","B").
 */
package com.milaren.core.state.value;

public class SelString extends Generic {
	public SelString(String str){
		this(str, str);
	}
	
	public SelString(String str, String name){
		super(StateValueFactory.SEL_STRING, str, name);
	}
	
	@Override
	public boolean equals(Object s) {
		if (!(s instanceof SelString)) 
			return false;
		SelString selString = (SelString) s;
		return this.getID().equals(selString.getID());
	}
	
	@Override
	public int hashCode() {		
		return getID().hashCode();
	}
}
