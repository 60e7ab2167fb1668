/*
 * Measures the transform between a from-plug and a to-plug and reports one scalar of it, selected
 * by the measurement type. Construction records roles and plug ids and has
 * StaticMeasurementChainFactory create and add one chain per side. The plugs and their owners are
 * set only through attachedFrom and attachedTo. Until both plugs are attached the measurement is
 * not ready: values read as 0, the position as the origin, and it cannot move. As a Movable it
 * supports only placing by position, which shifts the to-component; other moves log an error.
 */
package com.milaren.core.state.measurement;

import com.milaren.core.ComponentState;
import com.milaren.core.GenericComponent;
import com.milaren.core.Movable;
import com.milaren.core.connection.chain.StaticMeasurementChainFactory;
import com.milaren.core.connection.plug.Plug;
import com.milaren.core.proto.StaticMeasurementData;
import com.milaren.util.geometry.CoordSys;
import com.milaren.util.geometry.Matrix3f;
import com.milaren.util.geometry.Rotation;
import com.milaren.util.geometry.Vector3f;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Measurement : state-sensor, just measures a value between two plugs (from-plug and to-plug)
 */
public class StaticMeasurement implements Movable {

	private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.state.measurement.StaticMeasurement");
	
	private final String id;
	private final String fromRole;
	private final String toRole;
	private final String fromPlugId;
	private final String toPlugId;	
	private final StaticMeasurementType type;
	
	private final ComponentState component; // the component the measurement is in
	private GenericComponent fromComp = null; // component containing the from-plug
	private GenericComponent toComp = null; // component containing the to-plug
	private Plug fromPlug = null;
	private Plug toPlug = null;
	
	public StaticMeasurement( ComponentState comp, StaticMeasurementData data) {
		this.id = data.getID();
		this.fromRole = data.getFromRole(); 
		this.toRole = data.getToRole(); 
		this.fromPlugId = data.getFromPlug(); 
		this.toPlugId = data.getToPlug();
		this.type = data.getMeasurementType();
		this.component = comp;		
		// Runs last, so the factory sees every role and plug id already set.
		initChains();
	}
	
	
	// create the measurement chains 
	private void initChains() {
		// create and add the chains for the from-plug and the to-plug
		StaticMeasurementChainFactory factory = new StaticMeasurementChainFactory(this, component);
		factory.createAndAdd(fromRole, fromPlugId, "IN");
		factory.createAndAdd(toRole, toPlugId, "OUT");
	}
	
	public Plug getToPlug() { 
		return this.toPlug; 
	}
	
	public Plug getFromPlug() { 
		return this.fromPlug; 
	}	
	
	public GenericComponent getToComp() { 
		return this.toComp; 
	}
	
	public GenericComponent getFromComp() { 
		return this.fromComp; 
	}	
	
	public String getID() {
		return this.id; 
	}	
	
		
	/**
	 * Example: a relative position of (3, 4, 0) reads as 5 for DIST, 3 for DIST_X, 4 for DIST_Y
	 * and 0 for DIST_Z. A not-ready measurement also gives 0, which StaticMeasurementControl
	 * avoids by checking isReady and reporting undefined.
	 */
	public float getValue() {		
		CoordSys coordSys = getCoords();
		if( coordSys == null )
			return 0;		
		switch( type ) {
		case DIST: return coordSys.getPosition().length();
		case DIST_X: return coordSys.getPosition().x;
		case DIST_Y: return coordSys.getPosition().y;
		case DIST_Z: return coordSys.getPosition().z;
		default:
			logger.error( "Unknown Measurement Type {}", type );
			return 0;
		}
	}	
	
		
	// compute the relative transformation between from-plug and to-plug
	private CoordSys getCoords() {
		if( !isReady() ) {
			logger.warn( "measurement not ready" );
			return null;
		}			
		// Works from the stored plug ids; within this class the attached Plug objects serve only
		// the readiness check and their getters.
		return ((ComponentState) fromComp).getRelativeTransform(fromPlugId, toComp, toPlugId);
	}
	
	
	/**
	 * Private and called only after placeFromcomponent's readiness check, so fromComp is set.
	 */
	private CoordSys getPlugWC() {
		return ((ComponentState) fromComp).getPlugPlacement(fromPlugId, 0);
	}
	
	
	/**
	 * Checks only the plugs; their owners are stored alongside them in attachedFrom and
	 * attachedTo.
	 */
	public boolean isReady() {
		if( fromPlug==null || toPlug==null )
			return false;
		else
			return true;
	}
	
	
	
	///////////////////
	//
	// Movable Interface
	//
	
	

	public boolean canMove() {
		return isReady();
	}

	
	/**
	 * Relative moves and turns are refused: each logs an error and reports false where it returns
	 * a value.
	 */
	public boolean move(float[] rel) {
		logger.error( "not implemented for measurements" );
		return false;
	}

	
	public void turn(int dir) {
		logger.error("not implemented for measurements");
	}

	
	public boolean turn(float[] rot) {
		logger.error("not implemented for measurements");
		return false;
	}

	
	public boolean place(Vector3f pos, Rotation turn) {
		logger.error("not implemented yet");
		return false;
	}

	
	/**
	 * place only the first component 
	 */
	public boolean place(Vector3f pos) {
		// pos is a wanted plug-to-plug position in the same frame getValue reads; the to-component
		// is what actually moves.
		return placeFromcomponent( pos );
	}
	
	
	private boolean placeFromcomponent( Vector3f pos ) {
		if( !isReady() ) {
			logger.warn( "unable to place the from-component, measurement is not ready" ); 
			return false;
		}

		// Reads the current relative offset, then the from-plug's placement, which is inverted
		// before its rotation is read.
		CoordSys rel = getCoords(); // to rel from
		CoordSys plug = getPlugWC(); // to plug		
		plug.inverse();
		Matrix3f mat = new Matrix3f();
		mat.set( plug.getRotation() );
		// For a pure rotation, transposing the inverse gives back the from-plug's own rotation,
		// used to turn the relative move into world axes.
		mat.transposeThis();
		// Example: a wanted (1, 0, 0) against a current (0.25, 0, 0) gives a relative move of
		// (0.75, 0, 0), which is rotated and then added to the to-component's world position.
		Vector3f relmove = pos.sub( rel.getPosition() ); 	// relmove to abs-move:
		Vector3f absmove = new Vector3f();
		absmove.mul( mat, relmove );
		
		// Only the to-component is moved, through its own mover, so the from-plug and thus the
		// measuring frame stay put.
		ComponentState tc = (ComponentState)this.toComp;
		Movable mover = tc.getMover();
		float[] worldPos = mover.getWorldPosition();
		Vector3f newRelativePos = absmove.add( new Vector3f(worldPos[0], worldPos[1], worldPos[2]) );  
		// use the absmove to move the toComp via its mover
		return mover.place( newRelativePos );		
	}	
	
	
	//
	///////////////////

	
	// position of the relative transformation between the two plugs
	public float[] getWorldPosition() {
		// Returns the relative plug offset, the vector getValue measures, not a world coordinate.
		CoordSys coord = getCoords();
		if (coord == null)
			return new float[3]; // WARNING: assuming origin if no coords available
		Vector3f pos = coord.getPosition();
		return pos.toFloatArray();
	}

	
	/**
	 * A null plug detaches this side, clearing plug and owner together so isReady turns false.
	 */
	public void attachedFrom(Plug plug) {
		this.fromPlug = plug;
		this.fromComp = ((plug == null) ? null : plug.getOwner()); 
	}
	
	
	public void attachedTo(Plug plug) {
		this.toPlug = plug;
		this.toComp = ((plug == null) ? null : plug.getOwner());
	}
	
	
}
