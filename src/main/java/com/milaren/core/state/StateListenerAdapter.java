package com.milaren.core.state;

import com.milaren.util.Selectable;

/**
 * An adapter class: a named StateListener that does nothing on state changes.
 */
public class StateListenerAdapter  implements StateListener {

    /**
     * Used when no name is given. A null name passed in is kept, and getID() then returns null.
     */
    private static final String DEFAULT_NAME = "Anonymous StateListener";

    public StateListenerAdapter() {
		super();
	}
	
	public StateListenerAdapter(String name) {
        this.name = name;
    }
	
	/**
	 * the listener name
	 */
	private String name = DEFAULT_NAME;
	
    public void setName(String name) {
        this.name=name;
    }

	/**
	 * Always reports the notice as handled.
	 */
	@Override
    public boolean stateValueChanged(Selectable selectable) {
    	// do nothing
        return true;
	}

	@Override
    public String getID() {
		return name;
	}

    @Override
    public String toString() {
        return name;
    }
	
}
