package com.milaren.core.connection.plug;

import com.milaren.core.GenericComponent;
import com.milaren.core.api.StateValue;
import com.milaren.core.geometry.GeoComponent;
import com.milaren.core.geometry.Transform;
import com.milaren.core.state.RoleVar;
import com.milaren.util.debug.DebugController;
import com.milaren.util.geometry.VBCoordSys;
import com.milaren.visual.VisualHandle;
import com.milaren.visual.component.VisualSource;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This represent the physical and external connections between modules. Plugs that are compatible
 * fit, that is the return true for their fitness.
 * 
 */
public abstract class Plug implements StateValue {
    private final static Logger logger = LoggerFactory.getLogger(Plug.class.getPackage().getName()+".Plug");

    /**
     * A plug type equal to this value makes typefit true for any pair, whatever the friend lists
     * say.
     */
    private static final String FITS_ALL = "general";

    /** The plug identifier */
    private final String id;  
    /** The plug name */
    private final String name;
    /** The plug description */
    private final String description;
    /** The geounit id */
    private final String geoUnitId;
    /** The component who owns the plug */
    private final GenericComponent owner;
    /** The plug type */
    private final String type;
    /** This handle is fetched from the component and assigned to the moving plug */
    private final VisualHandle handle;
    /** The vector */
    private final VBCoordSys coord;
    /** Plug priority determines the importance of the plug. The higher the priority is, 
	the more important the plug is. Ranges from -infinity to infinity and the default 
	priority is set to 0.  */
    private final int priority;
    
    /**
     * Plug types this plug accepts, compared case-insensitively. Both plugs must list each other's
     * type for typefit to pass.
     */
    private final List<String> friends;

    /** The possible plug genders */
    public enum Gender {
        MALE,
        FEMALE,
        BOTH,
        GAIA,
        NONE,
        FLOAT
    }

    /** Is the plug occupied with a module plugged in */
    protected boolean occupied = false;
    /** If this plug has a connected mate */
    private Plug myMate = null;
    /** A variable that control if we are going to plugin. Can be null. */
    private RoleVar controlVar = null;
    
    private PlugSensorOwner sensorowner = null;

    /**
     * Creates a new plug with the specified parameters.
     * 
     * 
     * @param owner the instance which refers to the actual component which owns the plug
     */
    Plug(String id, PlugData data, GenericComponent owner, VisualHandle handle, VBCoordSys coords) {
        this.id=id;
        // The owner name and plug name are joined with no separator, e.g. "arm" and "Tip" give
        // "armTip".
        this.name = owner.getName()+data.getName();
        this.description = data.getDescription();
        this.owner = owner;
        this.handle = handle;
        // A null coords falls back to VBCoordSys.DEFAULT_COORDINATES.
        this.coord=(coords==null)?VBCoordSys.DEFAULT_COORDINATES:coords;
        this.geoUnitId=data.getGeoUnitId();
        this.type=data.getPlugType();
        this.priority=data.getPriority();
        this.friends = data.getFriends();
        
        // getGender() is called here, before subclass fields are set, so subclasses must answer it
        // without using their own fields. The condition skips the internal halves of a BOTH plug
        // (data gender BOTH, own gender not BOTH), which leaves one sensor owner per hybrid plug.
        if((data.getSensorID()!=null) && !((data.getGender() == Gender.BOTH) && (getGender() != Gender.BOTH))) {
	    createSensorOwner(data.getSensorID());
	}
    }

    private void createSensorOwner(String sensorID) {
	this.sensorowner = new PlugSensorOwner(this, owner.getWorld().getMotionManager(), sensorID);
    }
    /**
     * Get the priority of the current plug.
     * 
     * @return the plug priority
     */
    public final int getPriority(){
        return priority;
    }
    
    
    /**
     * Get the handle of the geounit the plug is attached to.
     * 
     * @return the geounit handle, or null if the owner has no geocomponent
     */
    public VisualHandle getGeoUnitHandle(){
        GeoComponent geoComponent = owner.getGeoComponent();
        
        if(geoComponent == null){
            logger.error("DEVERROR - for some reason there is no geocomponent attached to {}", owner);
            return null;
        }
        
        Transform transform = geoComponent.getTransform(geoUnitId);
        VisualHandle geoUnitHandle = transform.getHandle();
        return geoUnitHandle;
    }
    
    /**
     * Gets the identifier of this plug.
     *
     * @return the plug identifier
     */
    @Override
    public String getID() { return this.id; }

    /**
     * Gets the name of this plug.
     *
     * @return the name of this plug
     */
    @Override
    public String getName() { return this.name; }

    /**
     * Gets the description for this plug.
     *
     * @return the plug description
     */
    @Override
    public String getDescription() { return this.description; }

    /**
     * Gets the specific plug gender.
     *
     * @return { @link Plug.Gender }
     */
    public abstract Gender getGender();
    public boolean isMale() { return getGender() == Gender.MALE; }
    public boolean isFemale() { return getGender() == Gender.FEMALE; }
    public boolean isHerma() { return getGender() == Gender.BOTH; }
    public boolean isFloating() { return getGender() == Gender.FLOAT; }

    /**
     * Gets the state of this plug.
     *
     * @return {@code true} if this plug is plugged with a module else {@code false}
     */
    public boolean isOccupied() { return this.occupied; }

    /**
     * Returns the plug this plug is connected to, if any.
     * 
     * @return the occupying plug, if occupied, else null.
     */
    public Plug getMate() { return this.myMate; }

    /**
     * Gets the owning module instance which handles this plug.
     *
     * @return a reference to the {@code GenericComponent} which owns this plug
     */
    public GenericComponent getOwner() { return this.owner; }
    
    /**
     * Gets the owning moving part id.
     *
     * @return the moving part id
     */
    public final String getGeoUnitID() { return this.geoUnitId; }
    
    /**
     * Gets the specific plug coordinate.
     *
     * @return { @link VBCoordSys }
     */
    public VBCoordSys getCoordinates() { return this.coord; }
    
    public VisualHandle getHandle(){ return handle; }

    public RoleVar getControllingVariable(){ return controlVar; }
    public void setControllingVariable(RoleVar var){ 
	// An existing variable is replaced anyway; the clash is only logged.
	if(controlVar != null) logger.error("plug {} already has variable : {}",this,controlVar);
	controlVar = var;
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    //   Rules of the play
    //
    //////
    ///////////////////////////////////////////////////////////////////////////
    

    /**
     * Determines if this plug could be compatible with the supplied plug.
     * 
     * A plug will accept the other plug if it's unoccupied, the genders fit and 
     * the plugtypes are compatible.
     * Other parameters are to be handled by the sorting condition.
     * 
     * @param suitor the other plug.
     * @return true if the plug is available, the genders fit and the plugtypes
     * are compatible, otherwise false.
     * @see #genderfit(Plug)
     * @see #typefit(Plug)
     */
    public final boolean propose(Plug suitor) {
	// Adds the occupancy check to isPotential(). For an HPlug, isOccupied() also counts its
	// internal plugs.
	if(isOccupied())		return false;
	if(!genderfit(suitor))		return false;
	if(!typefit(suitor))		return false;

	return true;
    }
    
    /**
     * Same fit test as propose(), but it ignores whether this plug is occupied.
     */
    final boolean isPotential(Plug suitor) { return genderfit(suitor) && typefit(suitor); }
     
    /**
     * Determines if the the supplied plug {@code other} is compatible with 
     * this plug. That is that the genders fit, no matter if 
     * the plug is occupied.
     * 
     * @param suitor the other plug to compare with
     * @return true if the other plug gender is comptible with this plug: 
     * this plug being NONE gives false and being GAIA gives true. BOTH fits
     * BOTH, MALE and FEMALE only. FLOAT with FLOAT gives true. Otherwise, equal
     * genders give false and unequal genders give true.
     */
    private boolean genderfit(Plug suitor) {
	// Not symmetric: NONE and GAIA are judged only on this side. MALE against NONE gives true,
	// while NONE against MALE gives false. BOTH against FLOAT gives false, but FLOAT against BOTH
	// gives true because the genders differ.
	Gender gender = this.getGender();
	if(gender == Gender.NONE){
	    return false;
	} else if (gender == Gender.GAIA){
	    return true;
	}
	else if (gender == Gender.BOTH && suitor.getGender() == Gender.BOTH){
	    return true;
	}
	else if (gender == Gender.BOTH){
	    return suitor.getGender() == Gender.MALE || suitor.getGender() == Gender.FEMALE;
	}
	else if (gender == Gender.FLOAT && suitor.getGender() == Gender.FLOAT){
	    return true;
	}
	else {
	    if(gender == suitor.getGender()) return false;
	}
	    // If we end up here, no deal has been matched
	return true;
    }

    /**
     * Determines whether there is a coupling between the two plugs.
     * 
     * Each plugtype must be found in the friend list of the other plug.
     * The "general" plugtype fits anything, and anything fits "general".
     * 
     * @param suitor
     * @return boolean
     */
    private boolean typefit(Plug suitor) {
        // "general" on either side short-circuits the friend-list checks.
        if(type.equals(FITS_ALL) || suitor.type.equals(FITS_ALL) ){
            return true;
        }
        
        // Example: type "a" with friends [b] and suitor type "b" with friends [a] fit. If the
        // suitor's friends are [b] only, BFitsInA stays false and they do not fit.
        boolean AFitsInB = false;
        for (String friendType : friends) {
            if(suitor.type.equalsIgnoreCase(friendType)){
                AFitsInB = true;
                break;
            }
        }
        
        boolean BFitsInA = false;
        for (String friendType : suitor.friends) {
            if(type.equalsIgnoreCase(friendType)){
        	BFitsInA = true;
        	break;
            }
        }
        if(!BFitsInA) logger.trace(DebugController.MARK, "Plug '{}' dont fit in '{}' since the plugtype ('{}') can not be found in the friendlist of '{}'.", getID(), suitor.getID(), type, suitor.getID());
        if(!AFitsInB) logger.trace(DebugController.MARK, "Plug '{}' dont fit in '{}' since the plugtype ('{}') can not be found in the friendlist of '{}'.", suitor.getID(), getID(), suitor.type, getID());
        
        return AFitsInB && BFitsInA;
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    //   The mechanics of handling the maneuvres
    //
    //////
    ///////////////////////////////////////////////////////////////////////////
    /**
     * The general signature of the plugin method.
     * 
     * TODO, we should put up checks so that if someone calls this method, we can get a 
     * warning when in DEBUG-mode.
     * 
     * @param mate
     * @see ComponentPlugger
     */
    public abstract void plugin(Plug mate);
    
    /**
     * Unplugs this plug with whatever it is connected to. At the time of calling, this plug knows
     * it's mate.
     * 
     * @see ComponentPlugger
     */
    public abstract void unplug();
    
    /**
     * A null mate clears this plug, otherwise it records the mate. Only this side's administrative
     * state changes: there is no visual change and the mate is not updated.
     */
    public final void pluginNonVisual(Plug mate) {
	if(mate == null) unplugAdm();
	else pluginAdm(mate);
    }
    
    /**
     * pluginAdm is an administrative method called from the module-level connection method
     * plugin(Plug) (see above). In a distributed, multiple module, multiple plugs - environment
     * we need to couple the management of a complex connection.
     *
     * @param mate     the plug this plug connect to
     */
    final void pluginAdm(Plug mate) {
        // Sets this side only; callers must also set the mate's side to keep the link two-way.
        this.occupied = true;
        this.myMate = mate;
    }

    /**
     * Unplugs this plug<br>
     * If the plug is occupied with a module, that connection will be removed.
     *
     * <p>If the plug is free, invoking this method have no effect.
     * @see #pluginAdm(Plug)
     */
    final void unplugAdm() {
        this.occupied = false;
        this.myMate = null;
    }
    
    /**
     * Finds the suitors of this plug's mate through the owner's plugger.
     * 
     */
    public final List<Plug> getAlternatives() {
	// Looks up suitors for the mate, not for this plug; getMate() is null when the plug is not
	// occupied.
	return owner.getPlugger().findSuitors(getMate());
    }

    /**
     * Create a string representing the current {@code Plug} instance
     * along with its configured properties.
     *
     * @return a string describing the current plug instance.
     */
    @Override
    public String toString() {
        // Produces e.g. "Plug arm.p1/standard/MALE": owner id, plug id, type and gender.
        StringBuilder plug = new StringBuilder();
        plug.append("Plug ");
        plug.append(owner.getID());
        plug.append(".");
        plug.append(this.getID());
        plug.append("/");
        plug.append(type);
        plug.append("/");
        plug.append(getGender());
        
        return plug.toString();
    }
    
    /**
     * Returns null when the geounit does not exist or the gender has no handling, so callers must
     * check for null.
     */
    static Plug createPlug(PlugData data, GenericComponent owner, VisualSource visual) {
	VBCoordSys coords = null;
	String offsetid = data.getOffset();
	// With no offset, coords stays null and the constructor uses the default coordinates.
	if(offsetid == null) {
	    logger.error(DebugController.MODEL,"Please specify offset as reference to coord in geometry, instead of hid as reference to coord in visual");
	} else {
	    GeoComponent geo = owner.getGeoComponent();
	    if(geo != null){
		coords = (VBCoordSys)geo.getOffset(offsetid);
	    } else {
		if(owner == owner.getWorld().getWorldComponent()) {
		    logger.error(DebugController.DEPRECATED, "No longer supports using visual coords for plugs on world!");
		} else {
		    logger.error(DebugController.MODEL, "Creating plug, but the owner have no geocomponent: {}", owner);
		}
		// Without a geocomponent, the plug falls back to the visual's coordinates after logging.
		coords = (VBCoordSys)visual.getCoord(offsetid);
	    }
	}
	
	String geoUnitId = data.getGeoUnitId();
	// "root" is accepted without looking it up in the geometry.
	if(!"root".equals(geoUnitId) && owner.getData().getGeometry().getGeoUnit(geoUnitId) == null){
	    logger.error(DebugController.MODEL, "geounitid='{}' on plug='{}' in component='{}' does not exist. Disabling plug.", geoUnitId, data.getID(), owner.getID());
	    return null;
	}
	
	VisualHandle handle = visual.getHandle(data.getHandleID(),true);
	switch(data.getGender()) {
	case FEMALE: return new FPlug(data.getID(),data,owner,handle,coords);
	case MALE: return new MPlug(data.getID(),data,owner,handle,coords);
	case BOTH: return new HPlug(data,owner,handle,coords);
	case GAIA: return new WPlug(data,owner,handle,coords);
	case NONE: return new DummyPlug(data, owner, handle, coords);
	case FLOAT: return new FloatPlug(data, owner, handle, coords);
	// All six genders have cases above, so this branch runs only for a Gender constant without a
	// case here. A null gender throws NullPointerException at the switch.
	default: 
	    if(owner.isWorld()) {
		logger.warn("no gender on a worldplug. Assumes this is a Gaia/World plug");
		return new WPlug(data, owner, handle, coords);
	    }
	    logger.error(DebugController.DEV,"Unhandled plug-gender: {}", data.getGender());
	    return null;
	}
    }
}
