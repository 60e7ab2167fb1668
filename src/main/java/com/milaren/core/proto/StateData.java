package com.milaren.core.proto;

import com.milaren.core.api.Dataset;
import com.milaren.core.connection.chain.ChainData;
import com.milaren.core.constants.ControlType;
import com.milaren.core.state.Direction;
import com.milaren.core.state.LegalFilterControl;
import com.milaren.core.state.StateConstants;
import com.milaren.util.CollectionInitializer;
import com.milaren.util.geometry.Vector3f;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StateData extends ModelProto{
  private static final Logger logger = LoggerFactory.getLogger(StateData.class);

  // Flag that says if the control can have no assigned value (i.e. None)
  public boolean canBeNone = false;
  
  // Flag that says if the variable can be unassigned or not after an assignment has been done
  public boolean canUnassign = false;

  public Iterable<String> handleList = null;

  public StateConstants.ElementType elementType = StateConstants.ElementType.UNKNOWN;                  // type of this element

  /** Set the type of statedata. Is set to e.g. "var" for VAR's, "control" for control.
    * Finds ElementType with ElementType.parse(elementTypeName).
    */
  public void setElementType(String elementTypeName) {
    setElementType( StateConstants.ElementType.parse( elementTypeName ));
  }

  public void setElementType(StateConstants.ElementType type){
    elementType = type;
  }
  
  // semantic datatype for variables
  public StateConstants.ValueType valueType = StateConstants.ValueType.NOT_SET;        // the type of the value_oriented variables (enum, byte, char, float, ...)

  /**
   * Unrecognised names are stored as UNKNOWN, so NOT_SET remains only while this setter has never
   * been called.
   */
  public void setValueType(String valueTypeStr){
    valueType = StateConstants.ValueType.parse(valueTypeStr);
    if (valueType == StateConstants.ValueType.NOT_SET) {
      logger.error("not recognized : {}", valueTypeStr);
      valueType = StateConstants.ValueType.UNKNOWN;
    }
  }

  public StateConstants.VarType varType;      // the type of the variable (simple, optionlist, animation, case)

  /** Make a StateData varType as either simple, case, optionlist or animation. If parameter varTypeStr is something else,
    * the StateData.varType is set to CUSTOM, and the string
    * text is set in StateData.varTypeCustom.
    * 
    * Error: If this method is called with varTypeStr == "custom" the method sets the varType to SIMPLE instead.
    * 
    * @param varTypeStr "simple", "optionlist", "animation", "case", everything else means CUSTOM
    */
  public void setVarType(String varTypeStr) {     
    // A null varTypeStr throws NullPointerException at toUpperCase. The catch below handles it
    // too, which leaves varType CUSTOM and varTypeCustom null.
    try {
      varType = StateConstants.VarType.valueOf(varTypeStr.toUpperCase());
      // CUSTOM is reserved for names that fail valueOf, so an explicit "custom" is turned into
      // SIMPLE.
      if (varType == StateConstants.VarType.CUSTOM) {
        logger.error("not legal to set vartype to 'custom' : {}", this);
        varType = StateConstants.VarType.SIMPLE;
      }
    }
    catch (Exception e) {
      varType = StateConstants.VarType.CUSTOM;
      varTypeCustom = varTypeStr;
    }
  }

  public String varTypeCustom = null;

  public ControlType controlType;

  public String controlTypeCustom;

  /**
   * Sets the controltype. Names which are not a known controltype are stored as a custom controltype.
   * 
   * @param name a String containing either the controltype, or another controltype defined by the developer
   */
  public void setControlType(String name) {
    // The old name is rewritten before lookup, so "compoundunion" and "compound" both give
    // COMPOUND.
    if( "compoundunion".equalsIgnoreCase(name) ) {
      logger.warn("DEPRECATION: Please use 'compound' instead of 'compoundunion' as control name on {}", getID()); 
      name = "compound";
    }
    // Only IllegalArgumentException is caught. A null name throws NullPointerException out of this
    // method.
    try {
        controlType = ControlType.valueOf(name.toUpperCase());
      }
      catch (IllegalArgumentException e) {
        controlType = ControlType.CUSTOM;
        controlTypeCustom = name;
      }
  }

  public void setControlType(ControlType type){
    controlType = type;
  }

  // the direction of the signal
  private Direction direction = Direction.BOTH;
  public void setDirection(String dir) { direction = Direction.parse( dir ); }
  public void setDirection(Direction dir){ direction = dir;}
  public Direction getDirection() { return direction; }

  // The priority level of the statedata
  private int priority = 0;
  public int getPriority() { return priority; }
  public void setPriority(int pri) { priority = pri; }

  // Relative Vector for this state data (e.g. for Vector variables)
  public Vector3f vector = null;
  public void setVector(Vector3f vec) { vector = vec; }

  // Scale factor for this state data
  public float scale = 1.0f;
  void setScale(float value){
    scale = value;
  }

  // Initial value : the ID of <Part>.<init>
  public String initId = null;
  public void setInitValue(String initId){
    this.initId = initId;
  }
  public String getInitValue(){
    return initId;
  }

  // true if the initial value is set to something (or false, if the value is unset initialy)
  public boolean initSet = false;
  public void setInitSet(boolean initSet) {
    this.initSet = initSet;
  }

  // The ID of a plug object (e.g. Part.Plug).
  private String handleId;
  /** 
   * Get the ID of a Proto which will be the source for a Handle for this StateData (i.e. a control)
   * May return null if none exist.
   */
  public String getHandleID(){
    return handleId;
  }
  public void setHandle(String handleId){
    this.handleId = handleId;
  }
  
  // The list of plug IDs
  public Iterable<String> pluglist;
  public void setPluglist(Iterable<String> list){
    this.pluglist = list;
  }

  // ID of the Logic Constraints
  private String logicId = null;
  public String getLogicId(){
    return logicId;
  }
  public void setLogicConstraint(String logicId){
    this.logicId = logicId;
  }
   
  // ID of the Geometric Constraints 
  private String geometricId = null;
  public String getGeometricId(){
    return geometricId;
  }
  public void setGeometricConstraint(String gid){
    this.geometricId = gid;
  }

  // ID of the Calculational Constraint
  private String calcId = null;
  public String getCalcId(){
    return calcId;
  }
  public void setCalcConstraint(String cid){
    this.calcId = cid;
  }

  // ID of a global Table as Dictionary (applies to Enum style)
  public String dictId = null;
  private Table dictionary = null;
  /**
   * dict must not be null. The stored reference is "<this id>:<table id>", e.g. "var1" and
   * "colors" give "var1:colors".
   */
  public void setDictionary(Table dict) { 
    this.dictionary = dict; 
    // create reference
    setDictionary( getID() + ":" + dict.getID() );
  }
  public void setDictionary(String dictId){
    this.dictId = dictId;
  }
  public Table getDictionary(){
    // The resolved table is cached. If resolveRef finds nothing, the cache stays null and the
    // lookup is repeated on the next call.
    if( dictionary == null ){
      if( dictId == null ) return null;
      // dictId must refer to a Table, otherwise this cast throws ClassCastException.
      dictionary = (Table) resolveRef(dictId);
    }
    return dictionary;
  }

  //Reference to Domain
  private DomainData domain = null;
  private String domainId = null;
  public void setDomain(DomainData domain){
    this.domain = domain;
  }
  public void setDomain(String domainId){
    this.domainId = domainId;
  }
  public DomainData getDomain(){
    // A successful lookup is cached. A failed one is retried and logged again on every call.
    if( domain == null ){
      if( domainId == null ){
        return null;
      }
      Proto temp = resolveRef(domainId);
      if( temp != null ){
        // accept only model protos of the domain kind
        if( temp.getType() == 10 && ((ModelProto) temp).getModelObjectType() == 11 ){
          this.domain = (DomainData) temp;
        }
        else {
          logger.error("no domain found : {}", domainId);
        }
      }
      else{
        logger.error("no domain found : {}", domainId);
      }  
    }
    if( this.domain == null )
      return null;
    return this.domain;
  }

  // id of a reference variable :  Referencing other datasets
  public String refvar = null;
  public void setReferenceVariable(String refvar){
    this.refvar = refvar;
  }

  // The list of reference ids
  public Iterable<String> reflist = null;
  public void setReflist(Iterable<String> list){
    this.reflist = list;
  }

  // id of a reference constraint
  private String conid = null;
  public void setReferenceConstraint(String conid){
    this.conid = conid;
  }
  public String getReferenceConstraint(){
    return this.conid;
  }

  // Chained setting; falls back to the "chained" constant of the supplementary data
  protected String chained = null;
  public void setChained(String chained){
    this.chained = chained;
  }

  /**
   * The supplementary constant is copied into chained on first use. Supplementary data set later
   * is not seen once a value is cached.
   */
  public String getChained(){
    if( chained != null )
      return chained;

    // Checking hasSupData first avoids the error that getSupData logs when no data is present.
    if( hasSupData() ){
      chained = getSupData().getConstantValue("chained");
    }
    return chained;
  }

  // the list of handle ids
  public void setHandleList(Iterable<String> list){
    handleList = list;
  }

  // Whether referencing objects should know about this statedata
  public boolean isPublic = true;
  public void setPublic(boolean isPublic){
    this.isPublic = isPublic;
  }

  /** Private list of constraints */
  private List<ConstraintData> constraints = Collections.<ConstraintData>emptyList();

  public void addConstraint(ConstraintData cd){
    // The shared empty list cannot be added to, so it must be swapped for a mutable one before the
    // first add. getConstraints returns the live list.
    constraints = CollectionInitializer.newIfEmpty( constraints );
    constraints.add(cd);
  }

  public Collection<ConstraintData> getConstraints(){
    return constraints;
  }

  /** Private list of chain statedata */
  private List<ChainData> chains = Collections.<ChainData>emptyList();

  public void addChain(ChainData cd){
    chains = CollectionInitializer.newIfEmpty( chains );
    chains.add(cd);
  }

  public Collection<ChainData> getChains(){
    return chains;
  }

  public StateData( ){
    super( 9 );
  }

  public StateData( StateConstants.ElementType elementType ){
    super( 9 );
    this.elementType = elementType;
  }

  protected StateData(String id, String name){
    super( new ProtoId.Builder(id).name(name).build(), 9 );
  }

  public StateData(String id, String name, StateConstants.ElementType elementType){
    this(  new ProtoId.Builder(id).name(name).build(), elementType );
  }

  public StateData(ProtoId protoId, StateConstants.ElementType elementType ){
    super( protoId , 9);
    this.elementType = elementType;
  }

  @Override
  public String toString(){
    switch(elementType){
    case ET_VAR:
      // Only variables show varType and valueType. Other kinds show just name and element type.
      return "VAR : " + getName() +  "/" +varType + "/" + valueType;
    default:
      return getName() + "/" + elementType;
    }
  }

  /** Data for this statedata which is not required to be parsed fully
   * It is also supposed to be treated as Dataset
   */
  private Dataset data = null;

  /** at the present, data is supplied by the caller.
   */
  public boolean hasSupData(){
    return data != null;
  }
  public void setSupData(Dataset data) {
    this.data = data;
  }
  /**
   * Logs and returns null when nothing was supplied, so callers that may see no data should test
   * hasSupData first.
   */
  public Dataset getSupData(){
    if( data == null ){
      logger.error("requesting a supplementary data object where none are. On : {}", this);
      return null;
    }
    return data;
  }

  //
  // The following members have relations to the Geometry Model
  //

  public enum GeometricMobility {
    FIXED ,         // the component is fixed to the scene
    FREE,           // The component is allowed to be dragged and dropped, without semantic restrictions (however limited by other constraints)
    TRANSIENT       // The component is allowed to be dragged and dropped when touching plug, and disallow to place in place of other component
  }
  private GeometricMobility geometricMobility = GeometricMobility.FIXED;              // indicates the degree of mobility
  public GeometricMobility getGeometricMobility(){ return geometricMobility; }
  /** Set the mobility of the StateData
   * 
   *  @param geotype one of "fixed", "free", "transient". Everything else means "fixed"
   */
  public void setGeometricMobility(String geotype){
    // A null or unknown name falls back to FIXED. The catch covers both the NullPointerException
    // and the IllegalArgumentException.
    try{
      geometricMobility = GeometricMobility.valueOf( geotype.toUpperCase() );
    } catch( Exception e){
      logger.error("unsupported type '{}'. Defaulting to 'fixed'", geotype, e);
      geometricMobility = GeometricMobility.FIXED;
    }
  }

  public static final int PICKONSET_OFF = 0 ;              // Do not set by just picking this object
  public static final int PICKONSET_DEFAULT_VALUECLASS = 1 ;      // set the objects value if applicable
  public static final int PICKONSET_OWNER = 2 ;           // Set the owners value if applicable
  public static final int PICKONSET_VALUE = 3 ;           // Set this value to the object or the pickonsetdefault
  public static final int PICKONSET_NONE = 4 ;            // Set the baseobj to none value

  /**
   * An array index is the matching PICKONSET_ value: "off"=0, "default"=1, "owner"=2, "new"=3.
   */
  final static private String[] PICKONSETNAMES = { "off", "default", "owner", "new"};

  final static public int pickonset( String name){
    for( int i = 0 ; i < PICKONSETNAMES.length ; ++i ){
      if( PICKONSETNAMES[i].equals(name)) return i;
    }
    logger.error("not recognized : {}", name);
    return -1;
  }
  final static public String pickonset( int type ){
    if( type < 0 || type >= PICKONSETNAMES.length ){
      logger.error("out of bounds : {}",type);
      return "Wrong pickonset Behavior";
    }
    return PICKONSETNAMES[type];
  }

  private int pickonset = PICKONSET_DEFAULT_VALUECLASS;           // the kind of behavior on pickonset

  public int getPickOnSetBehavior(){
    return pickonset;
  }
  public void setPickOnSetBehavior(String pick){
    pickonset = pickonset(pick);
    // An unrecognised name keeps the default behaviour instead of storing -1.
    if( pickonset < 0 ) pickonset = PICKONSET_DEFAULT_VALUECLASS;
  }
  //
  // The following members relate to the visualreference model
  //   
  
  // Legal filter
  public LegalFilterControl.Mode mode;
  public void setLegalFilterData(String mode, String controllingVar){
    // An unknown or null mode throws out of here before controllingVar is assigned, leaving both
    // fields unchanged.
    this.mode = LegalFilterControl.Mode.valueOf( mode.toUpperCase() );
    this.controllingVar = controllingVar;
  }
  public String controllingVar;
  
  // Shifter
  public boolean cyclic;
  public boolean skip;
  public void setShifterData(boolean cyclic, boolean skip){
    this.cyclic = cyclic;
    this.skip = skip;
  }
  
  //
  // The following members relate to the servicebus model
  //

  /** The servicebus purpose of the var. The purpose names map to these field values ("essential" has field value 3, etc.).  
  * <p> TODO: give permission to server elements to create server variables. Not any other element</p>
  */
  public static final int PURPOSE_NOT_SET = 0 ;     // Not set
  public static final int PURPOSE_SYSTEM = 1 ;      // system variable (reserved for the servicebus)
  public static final int PURPOSE_DUMMY = 2 ;       // Deprecated dummy variable which are something like system/server variables, but having no meaning
  public static final int PURPOSE_ESSENTIAL = 3 ;   // server variable, used as essential on services
  public static final int PURPOSE_UTIL = 4 ;        // server variable, used to calculate a value
  public static final int PURPOSE_OUTPUT = 5  ;     // server variable with outputdata
  
  private static final String[] PURPOSENAMES = {"not_set", "system", "dummy", "essential", "util", "output"};
  
  private static final int varPurpose( String name ){
    for( int i = PURPOSENAMES.length - 1 ; i > 0 ; --i ){
      if( PURPOSENAMES[i].equals(name)) return i;
    }
    logger.error( "not recognized : {}", name );
    return -1;
  }

  private int purpose = PURPOSE_NOT_SET ;  
  
  public void setPurpose(String purpose){
    // An unrecognised name stores -1, which matches none of the PURPOSE_ constants.
    this.purpose = varPurpose(purpose);
  }

  public int getPurpose(){
    return this.purpose;
  }
  
  // A list of effects in the visual reference model
  private List<VisualEffectData> effects;
  public void addEffect(VisualEffectData effect){
    if( effects == null ){
      effects = new ArrayList<VisualEffectData>();
    }
    effects.add(effect);
  }
  
  /**
   * Returns null until the first effect is added, and the live list afterwards.
   */
  public List<VisualEffectData> getVisualEffects(){
    return effects;
  }
}
