package com.milaren.core.state;

import com.milaren.core.GenericComponent;
import com.milaren.core.api.StateValue;
import com.milaren.core.event.StateEvent;
import com.milaren.core.proto.StateData;
import com.milaren.core.state.StateConstants.ElementType;
import com.milaren.core.state.StateConstants.ValueType;
import com.milaren.util.debug.DebugController;

import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract StateElement : the main component of a StateVector. Something + value. A condition of the state can be represented with a StateVector, that "holds" these elements.
 * StateElements are: variables(visual or behavioural), controls(user input), agents(computing engine)
 */
public abstract class StateElement  implements StateValue {

  private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.state.StateElement");
    
	/** The StateVector holding this element */
	private final StateVector state;
    
    /** The data object from the static model that provides exclusively the static information about us */
    private final StateData data;
    
	/**
	 * This name can be used for some introspection between the components...
	 * it can be made more strict if we wish, for now its anything... eg in feature graph could be "position"
	 * it should NOT use any spaces nor : or ; which are used for structuring purposes
	 */
	private final String id;
	private final String name;
    private final String description;
	private final String fullid;
	
	/** the valuetype, resolved in the constructor */
	private ValueType valueType = ValueType.NOT_SET;
    
	/**
	 * id, name and description are read from data once, here.
	 */
	public StateElement(StateVector state, StateData data) {
		this.state=state;
		this.data=data;
		
		id=data.getID();
		name=data.getName();
        description=data.getDescription();
		
		// For example, holder "car" and id "color" give "car:color". With no holder the full id is
		// just the id.
		this.fullid=state.getHolder()==null?id:state.getHolder().getID()+":"+this.id;
		
		// This calls overridable getFixedValueType and getDefaultValueType during construction,
		// before subclass fields are set. Overrides must not rely on subclass instance state.
		this.initValueType();
	}
	
	/**
     * Resolves the valuetype: the fixed valuetype if any, otherwise the one from the model data,
     * otherwise the default valuetype.
     */
    private void initValueType() {
        
        // Precedence is the fixed type, then the model data type, then the default type. A fixed
        // VAL_NOT_APPLICABLE is treated like no fixed type.
        if (this.getFixedValueType()==ValueType.NOT_SET || this.getFixedValueType()==ValueType.VAL_NOT_APPLICABLE) {
            // set on data
            this.valueType = data.valueType;
            if (this.valueType==ValueType.NOT_SET) {
                this.valueType = this.getDefaultValueType();
                if (this.valueType==ValueType.NOT_SET)
                    logger.trace(DebugController.TEST, "DEV MESSAGE - valuetype not set, no default specified : "+this);

            }
        }
        else {
            this.valueType = this.getFixedValueType();
            // A conflicting model type is only warned about. The fixed type wins.
            if (data.valueType!=ValueType.NOT_SET && valueType!=data.valueType)
                logger.warn("the valuetype of this stateelement is fixed to '"+valueType+"', but set incorrectly in the model to '"+data.valueType+"'. On : "+this);

        }
        
    }
	
	public final StateVector getStateVector() {
		return this.state;
	}
	
	/** the owner of the StateVector holding this element */
	public final GenericComponent getHolder() {
		return this.state.getHolder();
	}

	/** HACK ! either for onthefly-type variables, or to reset type of a controlStateValue, that is itself generated on the fly from another Element... ***exclusively for CONTROL objects (SINGLE) */
    protected void setValueType(ValueType valuetype) {
        // Other callers get an error log, but the type is still changed.
        if (!(this instanceof SingleControl))
            logger.error(DebugController.DEV,"HACK exclusively for singlecontrol : {}",this);
        this.valueType = valuetype;
    }
	
	/**
	 * Perform here all required additional initialization before this StateElement can be used in the appropriate state.
     * Trivial checking of the initiation.
	 */
	protected void init() {
    // canBeNone is meant only for proto-class and string types. Other types are logged and not
    // rejected.
    if (data.canBeNone!=false) {
      // legal to not have a value ! at the beginning.
      if ( !(this.valueType.isProto()) &&
              this.valueType!=ValueType.VAL_STRING
              )
        logger.error("'canBeNone' not allowed for this valuetype: {}", this.valueType);
    }
		// for controls, the valuetype may be unknown
    if ( (this.valueType==ValueType.UNKNOWN || this.valueType==ValueType.NOT_SET) && this.getElementType() != ElementType.ET_CONTROL )
			logger.debug(DebugController.NOTE, "no valuetype for {} {} : {}",new Object[]{this.getElementType(),this.getID(),this.valueType});
        
    // Set even when the checks above logged errors.
    this.initiated=true;
  }	
	/**
	 * true once cleanUp() has been called
	 */
	private boolean cleanedUp = false;
	
	public final boolean cleanedUp() {
		return this.cleanedUp;
	}
	
	/** clean up: drops all the listeners and marks this element as cleaned up.
	 */
	public void cleanUp() {
		// A second call is logged but still runs.
		if (this.cleanedUp)
			logger.error("already been cleaned up. Multiple references ? : {}",this);
		
		// clear pointers
		if (this.listeners!=null)
			this.listeners.clear();
		// After this, addListener creates a new set, while cleanedUp stays true.
		this.listeners=null;
		
		
		this.cleanedUp=true;
	}
	
    /**
     * true if the stateelement has been initiated, ie init() has been executed
     */
    private boolean initiated = false;

    /**
     * return if "initiated", ie init() has been executed
     * @return
     */    
    public boolean isInitiated() {
        return this.initiated;
    }
    /**
     * Returns the static Data for this element: the object that actually will
     * have provided the ID, the values, etc.
     * @return the static information object for this element
     */
    public final StateData getData() {
        return this.data;
    }
    
    /**
     * the type of this element.
     */
    abstract public ElementType getElementType();
	
	/**
	 * name is the "unique within model" name of this element. can be chosen
	 * arbitrarly. allows name resolving (parents variables of, customdatas of,
	 * plugs of)
	 */
	public final String getID() {
		return id;
	}
    
    /** The name of the element as given by the model data.
     */
    public String getName() {
        return this.name;
    }
	
		public final String getDescription() {
        return this.description;
	}

	public final ValueType getValueType() {
		return this.valueType;
	}
	
    /**
     * the default valuetype of any elemetype, for cases where the valuetype is
     * not set and cannot be derived from any other info.
     * @return the valuetype NOTSET or UNKNOWN for no default info
     */
    public ValueType getDefaultValueType() {
      return ValueType.NOT_SET;
    }
    /**
     * same as above but for the fixed value type, which takes precedence over
     * the valuetype set in the model.
     * @return the value of choice or NOT_SET if nothing is set.
     */
    public ValueType getFixedValueType() {
      return ValueType.NOT_SET;
    }
    
	/**
	 * the id of the holder followed by ":" and the id of this element, or only the id of this element if there is no holder
	 * @return string of the full id
	 */
	public String getFullID() {
			return this.fullid;
	}

	/**
	 * returns the most readable form for outputs of any element, here juste its type and id
	 */
	public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.getElementType());
        sb.append(" : ");
        sb.append(this.getID());

		return sb.toString();
	}
	
	protected final void sendAPIStateEvent(StateEvent.StateEventType eventtype, String message) {
      this.getStateVector().sendStateEvent(this,eventtype, message);
	}
	

	
	/**
	 * The listeners on the state of the
	 * StateElement values. A listener listens to any change in the state of
	 * StateElement values. Created on demand.
	 */
	private CopyOnWriteArraySet<StateListener> listeners=null;
    
    private boolean listening() {
        return listeners!=null && !listeners.isEmpty();
    }
	
	/**
	 * sets a listener to my state changes
	 */
	public final void addListener(StateListener listener) {
      
      // Adding during notification is allowed. The running loop iterates a snapshot, so the new
      // listener is first called on the next notification.
      if (notifyingState)
        logger.warn("notifying on {}. Trying to add : {}",this,listener);
      
      if (listeners==null) 
        listeners = new CopyOnWriteArraySet<StateListener>();
      
			// This is a set, so adding an equal listener twice keeps one entry.
			listeners.add(listener);
	}
	
	/**
	 * removes a listener. logs an error if it was not a listener here.
	 */
	public final void removeListener(StateListener listener) {
      if (notifyingState)
        logger.warn("{} is notifying just now. Trying to remove : {}",this,listener);

      // With no set, or an empty one, this returns without logging, even for a listener that was
      // never added.
      if (!listening())
          return;
      
      boolean flag = listeners.remove(listener);
      
	  if (!flag) {
		  logger.error(
			"not a listener here : {}",listener.getID()
		  );
	  }
    else
        logger.trace(DebugController.MARK, "removed {} from {}", listener.getID(), this);

	}
    
    
    /**
     * notification state lock.
     */
    private boolean notifyingState = false;
    
    /**
     * for reentrant notificaions.
     */
    private boolean renotifyState = false;
	
	/**
	 * Notifies the listeners of a state change to me. Uses the listener interface and just returns
	 */
    protected final boolean notifyStateChange() {
      // A reentrant call only marks a pending pass and reports true. Several reentrant calls
      // collapse into one extra pass, run after the current loop.
      if (notifyingState) {
        logger.warn(DebugController.DEV, "Already notifying. Postponing on : {}",this);
        renotifyState=true;
        return true;
      }
        
        // No listeners counts as handled.
        if (!listening())
            return true;
        
        notifyingState=true;
        
        boolean flag=true, res=true;
        // The copy-on-write set iterates a snapshot, so listeners removed during this loop may
        // still be called once.
        for (StateListener listener : listeners) {
          try {
            // A listener that throws is logged and does not lower the result.
            flag = listener.stateValueChanged(this);
            res&=flag;
            if (!flag) {
              logger.error("Found unhandled notice on: {}",listener.getID());
            }
          }
          catch (Throwable ex) {
            logger.error("notifyStateChange on '"+this.getFullID()+"'. Uncaught exception in listener "+listener.getID(),ex);
          }
        }
        
        // Cleared before the pending pass, so the recursive call below actually notifies.
        notifyingState=false;
        
        if (renotifyState) {
          renotifyState=false;
          logger.debug(DebugController.NOTE, "renotify on {}",this);
          // The pending pass's result is discarded. The return value reflects the first pass only.
          notifyStateChange();
        }
        
        return res;
    }

}
