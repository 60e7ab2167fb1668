package com.milaren.core.proto;

import com.milaren.core.connection.plug.PlugData;
import com.milaren.core.frame.FrameControllerData;
import com.milaren.core.state.StateConstants;
import com.milaren.util.CollectionInitializer;
import com.milaren.util.debug.DebugController;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Information about every state elements found in a configuration component, including variables, controls and plugs.
 */
public class StateSetData extends ModelProto
{
  private static final Logger logger = LoggerFactory.getLogger(StateSetData.class);

  /**
   * Each map starts as the shared immutable empty map and is replaced by a mutable one on its
   * first add. Getters return live views.
   */
  private Map<String, StateData>                varList            = Collections.<String, StateData>emptyMap();
  private Map<String, StateData>                controlList        = Collections.<String, StateData>emptyMap();
  private Map<String, PlugData>                 plugList           = Collections.<String, PlugData>emptyMap();
  private Map<String, TouchSensorData>          sensorList         = Collections.<String, TouchSensorData>emptyMap();
  private Map<String, ConstraintSetData> rulesystems        = Collections.<String, ConstraintSetData>emptyMap();
  private Map<String, StateData>                removeList         = Collections.<String, StateData>emptyMap();
  private Map<String, FrameControllerData>      frameControllerList = Collections.<String, FrameControllerData>emptyMap();

  public StateSetData(String id)
  {
    super(8, id);
  }

  /** Add a stateelement to the correct list depending on the type of element.
   * 
   * @param se a stateelement which is marked as any kind, such as var, control, chain, constraint or other 
   */
  void addStateElement(StateData se){
    
    StateConstants.ElementType etype = se.elementType;  
    
    switch ( etype ) {
    case ET_VAR:
      addStateVar(se);
      break;
      
    case ET_CONTROL:
      addControl(se);
      break;
      
    case ET_PLUG:
      // Elements typed ET_PLUG or ET_SENSOR must really be PlugData or TouchSensorData, or the
      // cast throws ClassCastException.
      addPlug((PlugData)se);
      break;
      
    case ET_SENSOR:
      addSensor((TouchSensorData)se);
      break;
      
    // Chains, constraints and other kinds are not stored here. They are only logged.
    default:
      logger.debug( DebugController.NOTE, "unknown elementtype : {}/{}", se.getName(), se.elementType );
      break;
      
    }  
  }
  
  /** check if a state element exist within its list.
   * 
   * @param etype the element type, selecting the list to search
   * @param id the id of the element
   * @return true if the element exists
   */
  private boolean existStateElement(StateConstants.ElementType etype, String id){
    
    switch (etype) {
    case ET_VAR:
      return varList.containsKey(id);
      
    case ET_CONTROL:
      return controlList.containsKey(id);
      
    case ET_PLUG:
      return plugList.containsKey(id);
      
    case ET_SENSOR:
      return sensorList.containsKey(id);
      
      
    case ET_CONSTRAINT:
       return existConstraint(id);
      
    default:
      logger.debug( DebugController.NOTE, "unhandled elementtype : {}/{}", id, etype);
      return false;
    }
    
  }
 
  /** check if a constraint exist within its list.
   * 
   * @param fullid the id in the format 'systemid:constraintid'
   * @return if the probing did not contain ":", an error is logged and false is returned. Logging with "wrong format for removing constraint"
   * otherwise, whether the constraint system contains the constraint
   */
  private boolean existConstraint(String fullid){
    int index = fullid.indexOf(":");
    if( index < 0 ){
      logger.error("wrong format for removing constraint. Must be 'systemid:constraintid'. Is : {}", fullid);
      return false;
    }
    
    // Splits at the first colon: "sys1:c2" gives set "sys1" and constraint "c2", and "a:b:c" gives
    // "a" and "b:c".
    String setid = fullid.substring(0,index );
    String conid = fullid.substring(index + 1);
    
    ConstraintSetData set = getConstraints(setid);
    
    if( set == null )
      return false;
    
    return set.existConstraint(conid);
  }
  
  /** Get the removeid string from the object. Full id will be returned with the element type.
   * 
   * @param se
   * @return the combination of StateConstants.ElementType and the id of this specific object. null, if 
   * the element type of this object is "chain", "constraintproxy", "other", or "constraint" and its id
   * does not contain ":"
   */
  private String findRemoveId(StateData se){
    StateConstants.ElementType etype = se.elementType;
    
    switch (etype) {
    case ET_CHAIN:
      
    case ET_CONSTRAINTPROXY:
      
    case ET_OTHER:
      logger.error("this element type is not handled by remove : {}", etype);
      return null;
      
    case ET_CONSTRAINT:
      int index = se.getID().indexOf(":");
      if( index < 0 ){
        logger.error("wrong format for removing constraint. Must be 'systemid:constraintid'. Is : {}", se.getID());
        return null;
      }
      // Constraints use the type's getID as prefix, while the other kinds use the enum's string
      // form.
      return etype.getID() + se.getID();
      
    default:
      return etype + se.getID();
    }
  }
  
  public void addRemove(StateData se) {
    if( removeList.isEmpty() )
      removeList = new HashMap<String, StateData>();
    
    // findRemoveId may return null. The HashMap then stores the element under a null key shared by
    // every unhandled element.
    removeList.put(findRemoveId(se), se);
  }
  
  boolean removeItem(StateData se) {
    String id = findRemoveId(se);
    // True only if an element with the same type-and-id key was registered through addRemove.
    return removeList.get(id) != null;
  }

  public void addStateVar( StateData se ){
    if( varList.isEmpty() )
      // keeps insertion order of the variables
      varList = new LinkedHashMap<String, StateData>();

    // On a duplicate id the first variable is kept and the new one is dropped.
    if( !varList.containsKey(se.getID())){
      varList.put(se.getID(), se);

      // Check that the new variable ended up last in the ordered list
      StateData lastvar = null;
      // The LinkedHashMap should put a new id last. This walk confirms it by reaching the final
      // value.
      for( StateData var  : varList.values()){
        lastvar = var;
      }
      if( lastvar != se ){
        logger.error( DebugController.DEV, "TESTERROR - BUILD-86 - Variable '{}' has broken the ordering of the list of variables. New list is {}", se, varList.values() );
      }
        
      
      
    } else {
      logger.warn("Variable with id={} already exists on component with id={}. Not adding variable with name={}", new Object[]{  se.getID(), getID(), se.getName()} );
    }
  }

  public Collection<StateData> getStateVars(){
    return varList.values();
  }

  public StateData getStateVar(String id) {
    return varList.get(id);
  }

  public void addControl( StateData se ){
    if( se.elementType != StateConstants.ElementType.ET_CONTROL )
      logger.error("Wrong elementtype : {}", se.getName() );
    else{
      if( controlList.isEmpty() )
        controlList = new HashMap<String, StateData>();
      // Despite the "overriding" log text, an existing control is kept and the new one is ignored.
      if( !controlList.containsKey(se.getID())){
        controlList.put(se.getID(), se);
      } else {
        logger.trace( DebugController.MARK, "overriding : {}", se.getID() );
      }
    }
  }

  public Collection<StateData> getControls(){
    return controlList.values();
  }


  public void addSensor( TouchSensorData se ){
    if( sensorList.isEmpty() )
      sensorList = new HashMap<String, TouchSensorData>();
    if( !sensorList.containsKey(se.getID())){
      sensorList.put(se.getID(), se);
    } else {
      logger.trace( DebugController.MARK, "overriding : {}", getName(), se.getID() );
    }
  }

  public Collection<TouchSensorData> getSensors(){
    return sensorList.values();
  }
  
  public void addFrameController(FrameControllerData se) {
    this.frameControllerList = CollectionInitializer.newIfEmpty(frameControllerList);
    
    if( !frameControllerList.containsKey( se.getID() ) ){
      frameControllerList.put( se.getID(), se );
    } else {
      logger.trace( DebugController.MARK, "overriding : {}", getName(), se.getID() );
    }
  }
  
  public Collection<FrameControllerData> getFrameControllers(){
    return frameControllerList.values();
  }

  public void addPlug( PlugData se ){
    if( plugList.isEmpty() )
      plugList = new HashMap<String, PlugData>();
    if( !plugList.containsKey(se.getID())){
      plugList.put(se.getID(), se);
    } else {
      logger.trace( DebugController.MARK, "overriding : {}", getName(), se.getID() );
    }
  }

  public Collection<PlugData> getPlugs(){
    return plugList.values();
  }

  public void addRulesystem(ConstraintSetData cons) {
    if( rulesystems.isEmpty() )
      rulesystems = new HashMap<String, ConstraintSetData>();
    // A second rulesystem with the same id replaces the first.
    Object tmp = rulesystems.put( cons.getID(), cons );
    if( tmp != null )
      logger.error("Two rulesystems with the same id : {} and {}",cons, tmp);
    // One referring rulesystem is enough to mark the whole set as referring.
    refers |= cons.refers;
  }

  private ConstraintSetData getConstraints(String id) {
    if( rulesystems.isEmpty() ){
      logger.trace( DebugController.MARK, "no constraints found : {} - {}", this, id );
      return null;
    }

    return rulesystems.get(id);
  }
  
  public Collection<ConstraintSetData> getConstraintSets(){
    return rulesystems.values();
  }
  
  private String templateid = null;
  public void setTemplateid(String ref) {
    templateid = ref;
    // Passing null does not clear refers once it has been set.
    if( ref != null )
      refers = true;
  }
  
  /**
   * Resolves the stateset
   */
  @Override
  protected boolean resolveMe() {
    if( templateid != null ){
      StateSetData commonStateSet = (StateSetData) resolveRef(templateid);
      if( commonStateSet == null ){
        logger.error("Could not find template StateSet : {}", getName(), templateid);
        return false;
      }

      // this must not happen for this element (must bubble up to the component)
      if( commonStateSet.refers )
        return false;

      addTemplate(commonStateSet);
    }

    boolean resolved = true;

    // Runs after addTemplate, so rulesystems taken from the template are resolved here as well.
    for( ConstraintSetData rulesystem : getConstraintSets() ){
      if( rulesystem.refers ){
        logger.trace( DebugController.TEST,"testing new functionality 'resolve rulesystem' on component '{}' for : {}", this, rulesystem);
        // The non-short-circuit &= makes every rulesystem get its resolve call, even after one has
        // failed.
        resolved &= rulesystem.resolveMe();
      }
    }

    return resolved;
  }
  
  /** Add template values to this StateSet. Elements which are not present here and not marked
   * for removal are copied from the supplied StateSetData
   * 
   * @param common a StateSetData (a template) from which to copy data from
   */
  void addTemplate(StateSetData common){
    // Local elements always win over template ones, because each addTemplateFor skips ids already
    // present or marked for removal.
    if( common == null )
      return;
    
    //
    // Variables
    //
    addTemplateFor( StateConstants.ElementType.ET_VAR, common.getStateVars() );
    
    //
    // Controls
    //
    addTemplateFor( StateConstants.ElementType.ET_CONTROL, common.getControls() );
    
    //
    // Plugs
    //
    addTemplateFor( StateConstants.ElementType.ET_PLUG, common.getPlugs() );

    //
    // Sensors
    //
    addTemplateFor( StateConstants.ElementType.ET_SENSOR, common.getSensors() );


    //
    // CONSTRAINTS
    //

    addTemplateRulesystems(common);
    
    //
    // Frame controllers
    //
    addTemplateFrameControllers(common.getFrameControllers());
    
    
  }
  
  /** Add template frame controllers to this StateSet, if not exists in this StateSet
   * @param templateframeControllers the list of frame controllers
   */
  private void addTemplateFrameControllers(Collection<FrameControllerData> templateframeControllers) {
    String id;
    for(FrameControllerData each : templateframeControllers ){
      id = each.getID();
  
      // Frame controllers are not checked against the removal list, unlike the other element
      // kinds.
      if( !frameControllerList.containsKey(id) ){
        addFrameController(each);
      }
    }
  }
  
  
  private void addTemplateFor(StateConstants.ElementType et, Collection<? extends StateData> stateDatums) {
    boolean exist, remove;
    for( StateData each : stateDatums ){
      exist = existStateElement(et, each.getID());
      remove = removeItem(each);
      
      if( !exist && !remove ){
        // The template's own instance is inserted, so both sets share the same StateData object.
        addStateElement(each);
      }
    }
  }
  
  /** Add template rulesystems, either completely or recursively, depending on whether this StateSet
   * has a rulesystem with same id. 
   * @param common the template StateSetData
   */
  private void addTemplateRulesystems(StateSetData common) {
    ConstraintSetData loccon;
    for( ConstraintSetData comcon : common.rulesystems.values() ){
      loccon = getConstraints(comcon.getID());
      // An unknown rulesystem is taken over by reference. One with a matching id is merged
      // recursively instead.
      if( loccon == null ){
        addRulesystem(comcon);
      } else { 
        loccon.addTemplate(comcon);
      }
    }
    
  }

}
