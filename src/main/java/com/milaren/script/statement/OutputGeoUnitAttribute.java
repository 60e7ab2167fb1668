/*
 * Reports placement data for a GeoUnit as lines of text for script output, read from the
 * MotionManager passed to the constructor. getAttribute takes a two-element array holding the unit
 * and an optional ID of another component. World position and orientation come from the unit's
 * world placement, while the relative keys compare the unit with that other component, which
 * defaults to the unit's parent. Any Throwable raised while building the answer is logged, and the
 * lines already added are returned.
 */
package com.milaren.script.statement;

import com.milaren.motion.MotionManager;
import com.milaren.motion.datatypes.GeoUnit;
import com.milaren.util.geometry.CoordSys;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputGeoUnitAttribute extends OutputAttribute {

	private static final Logger logger = LoggerFactory.getLogger(OutputGeoUnitAttribute.class.getName());


	// command types ---------------------
	private static final int GETID = 0;
	private static final int GETWORLDPOSITION = 1;
	private static final int GETWORLDORIENTATION = 2;
	private static final int GETRELATIVETRANSFORM = 3;
	private static final int RELATIVECOMPONENT = 4;
	private static final int VISUALCOORDS = 5;
	// --- end command types ---------------


	private static final String[][] ALL_ATTRIBUTES= {
			{"id","ID"},
			{"world_position","World position"},
			{"world_orientation","World orientation"},
			{"relative_transform","Relative transform (other -> this)"},
			{"relative_to","Relative to" },
			{"visual_coords", "Visual coords"},
	};

	private MotionManager motionManager = null;
	
	public OutputGeoUnitAttribute(MotionManager mm) {
	    this.motionManager = mm;
	}
	
	public String[][] getAllAttributes(){ return ALL_ATTRIBUTES; }


	public List<String> getAttribute(String attribute, Object obj){
		List<String> result= new ArrayList<String>();

		// extract data from input parameter
		Object tmp[]= (Object[])obj;
		GeoUnit geounit=(GeoUnit)tmp[0];
		String otherComponentID=(String)tmp[1];
	

		try{

			// now start working
			CoordSys Xtmp;
			float[] coord;
			switch(findCommandType(attribute,ALL_ATTRIBUTES)){
			case GETID:
				result.add(geounit.ID);
				break;
			case GETWORLDPOSITION:
				Xtmp=motionManager.getWorldPlacement(geounit.ID);
				coord=Xtmp.getPosition().toFloatArray();
				result.add("X="+coord[0]+" Y="+coord[1]+" Z="+coord[2]);
				break;
			case GETWORLDORIENTATION:
				Xtmp=motionManager.getWorldPlacement(geounit.ID);
				coord=Xtmp.getRotation().toArray();
				// The first three rotation entries are printed as X, Y and Z and the fourth as
				// angle.
				result.add("X="+coord[0]+" Y="+coord[1]+" Z="+coord[2]+" angle="+coord[3]);
				break;
			case GETRELATIVETRANSFORM:
				// With no other ID given, the parent's ID is used, and a unit with neither gives
				// "No parent found".
				if (otherComponentID == null){
					if (geounit.parent == null){
						result.add("No parent found");
						break;
					}
					else 
						otherComponentID=geounit.parent.ID;
				}
				if (geounit.ID.equals(otherComponentID)){
					result.add("The two mm-components are identical");
					break;
				}
				// The transform is requested from the other component to this one. Example: with
				// no other ID and parent P, the lines are "Other component: P", the transform
				// line, an optional center line and the rotation line, so three or four in all.
				Xtmp=motionManager.getRelativeTransform(otherComponentID,geounit.ID);
				result.add("Other component: "+otherComponentID);
				fillOutCoordinates(result,Xtmp);
				break;
			case RELATIVECOMPONENT:
				if (otherComponentID == null){
					if (geounit.parent == null){
						result.add("No parent found");
						break;
					}
					else 
						otherComponentID=geounit.parent.ID;
				}
				result.add(otherComponentID);
				break;
			case VISUALCOORDS:
				// This key adds nothing and returns an empty list.
				break;
			default:
				logger.error("Command not implemented: {}",attribute);
			}

		}catch(Throwable t){
			logger.error("inexplicable error ",t);
		}
		return result;
	}


	/** Assumes that position and rotation of coords are initialized. */
	private static void fillOutCoordinates(List<String> retval, CoordSys coords){
		float[] coord=null;
		coord=coords.getPosition().toFloatArray();
		retval.add("Transform: X="+coord[0]+" Y="+coord[1]+" Z="+coord[2]);
		// Position and rotation lines are always added, and the center line only when a center
		// exists, so each call appends two or three lines.
		if (coords.getCenter() != null)	{
			coord=coords.getCenter().toFloatArray();
			retval.add("Center: X="+coord[0]+" Y="+coord[1]+" Z="+coord[2]);
		}
		coord=coords.getRotation().toArray();
		retval.add("Rotation: X="+coord[0]+" Y="+coord[1]+" Z="+coord[2]+" angle="+coord[3]);
	}
	
}
