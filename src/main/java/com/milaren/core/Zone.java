package com.milaren.core;

import com.milaren.core.geometry.GeoComponent;
import com.milaren.core.proto.VisualData;
import com.milaren.core.proto.VisualGeometryData;
import com.milaren.core.proto.ZoneData;
import com.milaren.core.state.geometry.ZoneConstraint;
import com.milaren.motion.datatypes.ZoneOwner;
import com.milaren.util.debug.DebugController;
import com.milaren.visual.VisualController;
import com.milaren.visual.VisualHandle;
import com.milaren.visual.VisualNode;
import com.milaren.visual.component.VisualBoundingGeometry;
import com.milaren.visual.component.VisualComponent;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Representation of a Zone.
 */
public class Zone 
implements ZoneOwner 
{
	private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.Zone");
	
	private final String id;
	private final ComponentMove component;
	private final int behaviour;
	private final boolean showAlways;
	private final boolean showOnCollision;
	private final boolean flashOnCollision;
	private final int zoneIndex;
	
	private final VisualBoundingGeometry visualBG;
	private final VisualComponent visual;

	/** How to filter this zone. Value is one of the check filters of ZoneData. */
	private final int checkFilter;
	
	/** List of the zone-indices assigned to this. only used for the own-index filter. */
	private final int[] zoneIndices;
	/** List of zone-indices which are explicitly allowed to penetrate this. only used for the filter list. */
	private final int [] filterList;
	
	/**
	 * Visual state derived from the penetration map: SEPARATE when it is empty, PENETRATED
	 * otherwise; changeState never sets TOUCHING.
	 */
	private static enum PenetrationState {
		SEPARATE,
		PENETRATED,
		TOUCHING,
	}
	
	/**
	 * use a key, consisting of two strings, as key in the hashmap.
	 *
	 */
	private static final class PenetrationKey {
		/**
		 * Ordered pair of geounit IDs: (a,b) and (b,a) are different keys, and opposite gives the
		 * mirrored key stored on the other zone. Either part may be null.
		 */
		private final String part1, part2;
		PenetrationKey(String part1, String part2) {
			this.part1 = part1;
			this.part2 = part2;
		}
		
		/**
		 * Flip part1 and part2
		 * @return
		 */
		public PenetrationKey opposite() {
			return new PenetrationKey(part2, part1);
		}
		
		@Override
		public int hashCode() {
			// Consistent with equals: both parts count in order, a null part as 0.
			final int prime = 31;
			int result = 1;
			result = prime * result + ((part1 == null) ? 0 : part1.hashCode());
			result = prime * result + ((part2 == null) ? 0 : part2.hashCode());
			return result;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof PenetrationKey))
				return false;
			PenetrationKey other = (PenetrationKey) obj;
			if (part1 == null) {
				if (other.part1 != null) return false;
			} else if (!part1.equals(other.part1)) return false;
			if (part2 == null) {
				if (other.part2 != null) return false;
			} else if (!part2.equals(other.part2)) return false;
			return true;
		}
		
		@Override
		public String toString() {
			return String.format("PenetrationKey [part1=%s, part2=%s]", part1, part2);
		}
	}
	
	public String getID() {
		return id;
	}

	/**
	 * Events during collision
	 * key is affected/passivegeoID
	 */
	private final Map<PenetrationKey,ZoneOwner> penetrations = new HashMap<PenetrationKey,ZoneOwner>();

	private PenetrationState penetrationState = PenetrationState.SEPARATE;
	private ZoneConstraint constraint = null; // if set, use to check

	/**
	 * Create a zone on the component from the data.
	 * @param component
	 * @param data
	 */
	public Zone(ComponentMove component, ZoneData data) {
		id = data.getID();
		this.component = component;
		
		behaviour = data.getBehaviour();
		showAlways = data.showAlways(); 
		showOnCollision = data.showOnCollision();
		flashOnCollision = data.flashOnCollision(); 
		zoneIndex = data.getZoneIndex();
		
		VisualController visualController = component.getWorld().getVisualController();
		GeoComponent geoComponent = component.getGeoComponent();
		
		// initVisualGeometry reads zoneIndex and showAlways, and toString reads id and component,
		// so these must be assigned before the visuals are built.
		visualBG = initVisualGeometry(data.getVisualGeometry(), visualController, geoComponent);
		visual = initVisual(data.getVisualData(), visualController);
		
		setupZoneEvents(geoComponent);

		checkFilter = data.getCheckFilter();
		zoneIndices = data.getZoneIndices();
		filterList = data.getFilterList();

	}

	/**
	 * Register this zone on the geometry for the zone-events. 
	 * @param geoComponent
	 */
	private void setupZoneEvents(GeoComponent geoComponent) {
		geoComponent.addZoneOwner(this,  zoneIndex);
	}

	/**
	 * Initialize the visual geometry of the zone.
	 * @param visualGeometryData
	 * @param visualController
	 * @param geoComponent
	 * @return
	 */
	private VisualBoundingGeometry initVisualGeometry(
			VisualGeometryData visualGeometryData, VisualController visualController, GeoComponent geoComponent) 
	{
		if (visualGeometryData == null) {
			return null;
		}
		
		VisualBoundingGeometry result = new VisualBoundingGeometry(visualGeometryData, component.getMotionManager(), visualController);
		result.setZoneIndex(zoneIndex);
				
		result.init(geoComponent);
		
		// Initial visibility follows showAlways.
		result.show(showAlways);
		
		return result;
	}

	/**
	 * Initialize a visual component, if such does exist on the data.
	 * @param visualData
	 * @param visualController
	 * @return
	 */
	private VisualComponent initVisual(VisualData visualData, VisualController visualController) {
		if (visualData == null) {
			return null;
		}
		
		VisualNode main = visualController.getVisualNode(visualData, toString()+":mainnode");
		if (main == null) {
			logger.error("while creating visualComponent: Could not get nodes from Proto: {}", visualData);
			return null;
		}
		
		final VisualComponent result = new VisualComponent(main, visualController, visualData, toString(), component);

		// registering visual component on the parent
		final VisualHandle handle = component.getVisualComponent().getRootHandle();
		result.addToNode(handle);
		
		showOrHide(result);
		
		return result;
	}
	
	private void showOrHide(VisualComponent vc) {
		if (showAlways) {
			vc.show();
		} else {
			vc.hide();
		}
	}

	/**
	 * Make sure, that the visual representation of the geometry has changed.
	 * @param geounitid
	 * @param zoneindex
	 * @return
	 */
	public boolean visualGeometryChanged(String geounitid, int zoneindex) {
		if (visualBG == null) {
			return true;
		}
		visualBG.updateGeometry(geounitid, zoneindex);
		
		return true;
	}
	
	/**
	 * update visual state, according to the above parameters
	 */
	private void updateVisualState(PenetrationState newstate) {
		// Show, hide and flash fire only on a change of state, so a second penetration while
		// already penetrated does not flash again.
		if (penetrationState == newstate) {
			logger.trace(DebugController.TEST, "setting the same state again on : {} / {}", this, penetrationState);
			return;
		}
		switch (newstate) {
		case SEPARATE:
		{
			// Zones shown always stay visible when separated.
			if (!showAlways) show(false);
			break;
		}
		case PENETRATED:
			if (showOnCollision) show(true);
			if (flashOnCollision) flash();
			break;
		case TOUCHING:
			logger.error("'Touching' not implemented on {}", this);
			break;
		default:
			break;
		}
		
		penetrationState = newstate;
	}

	/**
	 * Show the zone, or make invisible
	 */
	public void show(boolean flag) {
		if (visualBG == null && visual == null) {
			logger.error("no visualization present : {}", this);
			return;
		}

		if (visualBG != null) {
			visualBG.show(flag);
		}
		
		if (visual != null) {
			visual.show(flag);
		}
	}
	
	/**
	 * flash the visual representation of a zone
	 */
	public void flash() {
		// Only the bounding geometry can flash; a zone with just a visual component logs an error
		// here.
		if (visualBG == null) {
			logger.error("no visualization present : {}", this);
			return;
		}
		
		visualBG.flash();
	}
	
	/**
	 * handling when (this is an affected zone) another geoactor with zone has entered.
	 */
	@Override
	public boolean onZoneCollision(ZoneOwner otherowner, String affectedGeounitID, String passivegeounitID, int otherzoneindex) {
		// true lets the penetration happen, false prevents it. Behaviours 2, 3 and 4 record the
		// pair on both zones. A non-null owner must be a Zone, or the cast fails.
		switch(behaviour) {
		case 0:
			logger.trace(DebugController.TEST, "behaviour none, so allow");
			return true;
			
		case 1:
			logger.trace(DebugController.TEST, "behaviour collision, so prevent");
			return false;
			
		case 2:
			// A constraint, when set, can refuse by the other zone's index before anything is
			// recorded.
			if (constraint != null && !constraint.allowPenetration(otherzoneindex)) {
				logger.trace(DebugController.TEST, "not allowed by constraint : {}", this);
				return false;
			}
			addAllowedPenetration((Zone)otherowner, new PenetrationKey(affectedGeounitID, passivegeounitID));
			return true;
			
		case 3:
		case 4:
			addAllowedPenetration((Zone)otherowner, new PenetrationKey(affectedGeounitID, passivegeounitID));
			return true;
		default:
			logger.error("behaviour not implemented : {}", ZoneData.zoneBehaviour(behaviour));
			return false;
		}
	}

	private void addAllowedPenetration(Zone otherzone, PenetrationKey key) {
		// Records the pair on both sides with mirrored keys, which cleanUp and
		// removeAllowedPenetration rely on. A pair already recorded is not added again, so the
		// state is not recomputed. A null other is stored as EMPTY_ZONEOWNER, and because
		// isPenetrating is false for it, it is put again on each event.
		if (!isPenetrating(otherzone, key)) {
			addPenetration(otherzone, key);
			if (otherzone != null) otherzone.addPenetration(this, key.opposite());
		} else {
			logger.trace(DebugController.TEST, "adding already penetrating zone to {} : {}", this, otherzone);
		}
	}

	private void removeAllowedPenetration(Zone otherzone, PenetrationKey key) {
		removePenetration(key);
		if (otherzone != null) otherzone.removePenetration(key.opposite());
	}

	@Override
	public boolean onZoneTouch(ZoneOwner otherowner, String affectedGeounitID, String passivegeounitID, int otherzoneindex) {
		logger.trace(DebugController.TEST, "aff/pas/oind ; {} - NOT YET HANDLED", "onZoneTouch."+component, affectedGeounitID+"/"+passivegeounitID+"/"+otherzoneindex);
		
		// Touches change no penetration state; only the return value differs by behaviour.
		switch(behaviour) {
		case 0:
			logger.trace(DebugController.TEST, "behaviour none, so ignore");
			return true;
		case 1:
			logger.trace(DebugController.TEST, "behaviour collision, so do not ignore - NOT YET IMPLEMENTED");
			return false;
			
		case 2:
		case 3:
		case 4:
			logger.warn("behaviour for touch not implemented : {}", ZoneData.zoneBehaviour(behaviour));
			return true;
		default:
			logger.error("behaviour for touch not implemented : {}", ZoneData.zoneBehaviour(behaviour));
			return false;
		}
	}
	@Override
	public void onZoneUncollision(ZoneOwner otherowner, String affectedGeounitID, String passivegeounitID, int otherzoneindex) {
		PenetrationKey key = new PenetrationKey(affectedGeounitID, passivegeounitID);
		// Unknown pairs, and any event with a null owner, are logged and ignored.
		if (!isPenetrating(otherowner, key)) {
			logger.error("DEV ERROR - got an irrelevant event : {}/{}", this, otherowner);
			return;
		}
		removeAllowedPenetration((Zone)otherowner, key);
	}
	
	/**
	 * see function on interface : runs always on this
	 */
	@Override
	public int preCollisionCheck(ZoneOwner otherowner, String affectedGeounitID, String passivegeounitID, int otherindex) {

		// Returns 3 for self, for behaviour 0 and for owners the filter drops, 1 where a collision
		// results, and 2 where the pair is already penetrating.
		if (otherowner == null)
			logger.trace(DebugController.TEST, "checking {} against a BVH without an explicit 'zone'. The other index is : {}", this, otherindex);
		
		/*
		 *  First, a quick check. 
		 */
		if (otherowner == this) return 3;
		if (behaviour == 0) return 3;
		if (!filter(otherowner, otherindex)) return 3;
		
		if (behaviour == 1) {
			// Behaviour 1 collides only with the same zone index: zoneIndex 4 against otherindex 4
			// gives 1, any other index gives 3.
			if (otherindex == zoneIndex) return 1;
			return 3;
		}
		
		
		if (behaviour == 3 || behaviour == 2 || behaviour == 4) {
			
			// if we are checked against something without a zone, then we will collide.
			if (otherowner == null) return 1;
			
			// as a rule of thumb, if we are already penetrating the other, then it is not a problem, if it penetrates us.
			if (isPenetrating(otherowner, new PenetrationKey(affectedGeounitID, passivegeounitID))) return 2;
			else {
				return 1;
			}
		}
		
		
		// Only reached for behaviour values outside 0 to 4; the decision goes to the other owner,
		// passing this zone and its own index.
		if (otherowner != null) {
			return otherowner.preCollisionCheck(this, affectedGeounitID, passivegeounitID, zoneIndex);
		}
		
		return 1;
	}
	

	
	public boolean isPenetrated() {
		return !penetrations.isEmpty(); 
	}

	/**
	 * Add another zone
	 * @param pen
	 * @param key
	 */
	private void addPenetration(ZoneOwner pen, PenetrationKey key) {
		// A null owner is replaced by EMPTY_ZONEOWNER, so the map never holds null values.
		if (pen == null) {
			logger.warn("called with a null otherzone on {}", this);
			pen = EMPTY_ZONEOWNER;
		}
		
		penetrations.put(key, pen);
		changeState();
	}

	private void removePenetration(PenetrationKey key) {
		Object zone = penetrations.remove(key);
		// A missing key is logged and the state is left unchanged.
		if (zone == null) {
			logger.error(DebugController.DEV, "Penetration not found : {} in {}", key, penetrations);
			return;
		}
		changeState();
	}
	
	private boolean isPenetrating(ZoneOwner pen, PenetrationKey key) {
		if (pen == null) {
			return false;
		}
		return penetrations.containsKey(key);
	}

	/**
	 * update the constraint and the visual state from the current penetrations.
	 */
	private void changeState() {
		// Runs on every add and remove. The constraint gets (false, -1) when the last penetration
		// ends and (true, zoneIndex) while any remains.
		if (penetrations.isEmpty()) {
			if (constraint != null) {
				constraint.zoneStatusChanged(false, -1);
			}
			updateVisualState(PenetrationState.SEPARATE);
		} else {
			int index = zoneIndex;
			if (constraint != null) {
				constraint.zoneStatusChanged(true, index);
			}
			updateVisualState(PenetrationState.PENETRATED);
		}
	}
	
	@Override
	public String toString() {
		return component.getID()+":Zone("+id+")";
	}

	/**
	 * remove what needs removing: the constraint, the penetrations on the other zones
	 * and the visual geometry.
	 */
	public void cleanUp() {
		
		constraint = null;
		
		// Removes the mirrored keys from the other zones; EMPTY_ZONEOWNER entries are skipped.
		for (Map.Entry<PenetrationKey, ZoneOwner>entry: penetrations.entrySet()) {
			if (!(entry.getValue() instanceof Zone)) continue;
			PenetrationKey key = entry.getKey();
			Zone otherZone = (Zone)entry.getValue();
			otherZone.removePenetration(key.opposite());
		}
		
		if (visualBG != null) {
			visualBG.delete();
		}
	}

	/**
	 * Set an object that can take care of the state and be used to check.
	 * This can be null
	 * @param zoneConstraint
	 */
	public void setZoneConstraint(ZoneConstraint zoneConstraint) {
		// Replacing one constraint with another logs an error but still replaces it; null clears
		// it.
		if (constraint != null && zoneConstraint != null) {
			logger.error("set again on  : {}", this);
		}
		constraint = zoneConstraint;
	}

	/**
	 * Check, if the other zone should be filtered
	 * @param other
	 * @param otherindex
	 * @return
	 */
	private boolean filter(ZoneOwner other, int otherindex) {
		// Returns true when the other should be checked. An other zone with behaviour 0 is never
		// checked, and a non-null other must be a Zone.
		if (other == null) return filterOnIndex(otherindex);
		if (((Zone)other).behaviour == 0) return false;
		
		return filterOnIndex(otherindex);
	}
	private boolean filterOnIndex(int otherindex) {
		// 1 checks all, 2 only own indices, 3 none, and 4 only the filter list; an unknown value
		// logs an error and checks.
		switch(checkFilter) {
		case 1:
			return true;
		case 2:
			return isMyIndex(otherindex);
		case 3:
			return false;
		case 4:
			return isInMyFilterList(otherindex);
		}
		logger.error("unknown 'checkfilter' : {}", ZoneData.checkFilter(checkFilter));
		return true;
	}
	
	/**
	 * I am allowed by the zone myself. This is not for filterlist.
	 * @param otherindex
	 * @return
	 */
	private boolean isMyIndex(int otherindex) {
		// With zoneIndices {2, 5}, otherindex 5 matches; without the array only zoneIndex itself
		// matches.
		if (zoneIndices != null) {
			for (int i=zoneIndices.length-1; i>=0 ; i--) {
				if (otherindex == zoneIndices[i]) return true;
			}
			return false;
		}
		return zoneIndex == otherindex;
	}
	
	/**
	 *  I am allowed by the zone myself when I am in a filter list.
	 * @param otherindex
	 * @return
	 */
	private boolean isInMyFilterList(int otherindex) {
		if (checkFilter != 4) return false;
		if (filterList == null) return false;
		for (int i=filterList.length-1; i>=0 ; i--) {
			if (otherindex == filterList[i]) return true;
		}
		return false;
	}

	/**
	 * Placeholder zone owner, stored when the other zone is null.
	 */
	private static final ZoneOwner EMPTY_ZONEOWNER = new ZoneOwner() {

		@Override
		public boolean onZoneCollision(ZoneOwner otherowner, String affectedGeounitID, String passivegeounitID, int otherzoneindex) {
			return false;
		}

		@Override
		public boolean onZoneTouch(ZoneOwner otherowner, String affectedGeounitID, String passivegeounitID, int otherzoneindex) {
			return false;
		}

		@Override
		public void onZoneUncollision(ZoneOwner otherowner, String affectedGeounitID, String passivegeounitID, int otherzoneindex) {
			/* NOP */
		}

		@Override
		public int preCollisionCheck(ZoneOwner otherowner, String affectedGeounitID, String passivegeounitID, int otherindex) {
			return 0;
		}
		
	};

}
