/*
 * Draws bounding volumes taken from MotionManager as coloured, translucent geometry under each
 * transform of a GeoComponent. Two tables, keyed by motion-manager component ID, hold this
 * geometry. The normal table uses bvhLevel and is shown when isVisual is set. The flash table uses
 * bvhLevelFlashing and starts hidden. init builds both tables. updateGeometry rebuilds one
 * component's groups when the zone matches. flash runs a Flasher on a single-thread executor that
 * shows the flash groups for one second and then hides them. Colours, transparencies and levels
 * come from VisualGeometryData, or from fixed and World defaults when the data is null.
 */
package com.milaren.visual.component;

import com.milaren.core.World;
import com.milaren.core.geometry.GeoComponent;
import com.milaren.core.geometry.Transform;
import com.milaren.core.proto.VisualGeometryData;
import com.milaren.motion.MotionManager;
import com.milaren.motion.templates.BVData;
import com.milaren.util.debug.DebugController;
import com.milaren.util.geometry.Vector3f;
import com.milaren.visual.GroupingNode;
import com.milaren.visual.VisualController;
import com.milaren.visual.VisualHandle;
import com.milaren.visual.VisualNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VisualBoundingGeometry {

	
	private static final Logger logger = LoggerFactory.getLogger("com.milaren.visual.component.VisualBoundingGeometry");
	
	private final static Vector3f COLOR_BLUE = new Vector3f(0,0,1);
	private final static Vector3f COLOR_RED = new Vector3f(1,0,0);
	
	private final VisualController visualController;
	private final MotionManager motionManager;
	
	// Flashing: if Standard, flash on collsion is true
	private final boolean alwaysFlash;
	private final Vector3f flashColor;
	private final float flashTransparency;
	
	// Standard bounding box
	private final Vector3f bbColor;
	private final float bbTransparency;
	
	// Different BVH-Levels. See BVData#hierarchyLevels
	private final int bvhLevel;
	private final int bvhLevelFlashing;

	private boolean isVisual = true;
	
	/**
	 * Zone passed to every getBoundingVolumes call; updateGeometry ignores updates for other
	 * zones.
	 */
	private int zoneIndex = 0;
	

	/**
	 * Both tables start as empty maps, so lookups before init return null and flash returns early
	 * on an empty table.
	 */
	private Map<String,VisualGeometry> geometryLookupTable = Collections.emptyMap();
	/**
	 * Map of all bounding boxes which can flash on collision
	 * if flash dependent settings are used.
	 */
	private Map<String,VisualGeometry> geometryFlashTable = Collections.emptyMap();

	public VisualBoundingGeometry(VisualGeometryData data, MotionManager motionManager, VisualController visualController){ 
		this.visualController = visualController;
		this.motionManager = motionManager;
	
		// Without data: red flash, blue normal colour, 0.7 transparency for both, leaves level for
		// boxes, root level for flashing.
		if(data==null){
			alwaysFlash = World.FLASH_ON_COLLISION;
			flashColor = COLOR_RED;
			flashTransparency = 0.7f;
			bbColor = COLOR_BLUE;
			bbTransparency = 0.7f;
			bvhLevel = 4;
			bvhLevelFlashing = 1;
			isVisual = World.SHOW_COLLISION;
			return;
		}
		
		alwaysFlash = data.flashOnCollision();
		flashColor = (data.getFlashColor() == null ? COLOR_RED : data.getFlashColor());
		flashTransparency = data.getFlashColorTransparency();

		bbColor = (data.getNormalColor() == null ? COLOR_BLUE : data.getNormalColor());
		bbTransparency = data.getNormalColorTransparency();
			
		// init bounding box level
		bvhLevel = bvhLevel(data.getBVHLevel(), 4);
		
		// init flashlevel
		bvhLevelFlashing = bvhLevel(data.getFlashBVHLevel(), 1);
		
		// Shown only when the global World.SHOW_COLLISION flag is on and the data also asks to
		// show always.
		isVisual = World.SHOW_COLLISION && data.showAlways();
	}

	
	/**
	 * Maps level names to numbers: "leaves" 4, "root" 1, "all" 5. Matching is case-sensitive, so
	 * "Leaves" is logged as unrecognized and the default is returned; null also gives the default.
	 */
	private final int bvhLevel(String level, int defaultLevel){
		if(level==null)
			return defaultLevel;
		
		if(level.equals("leaves")){
			return 4;
		}
		if(level.equals("root")){
			return 1;
		}
		if(level.equals("all")){
			return 5;
		}
		logger.error("unrecognized level : {}", level);
		return defaultLevel;
	}
	
	public void setZoneIndex(int zoneindex){
		zoneIndex = zoneindex;
	}
	
	public int getZoneIndex(){
		return zoneIndex;
	}
	
	public void init(GeoComponent geocomp){
		geometryLookupTable = new HashMap<String, VisualGeometry>();
		geometryFlashTable = new HashMap<String, VisualGeometry>();
		
		// Bounding box for every physical component
		for(Transform transform : geocomp.getTransforms()){
			String owner = transform.getMMCompID();
			// Every transform gets an entry in the normal table, even when its volume list is
			// empty.
			List<BVData> showExtract = motionManager.getBoundingVolumes(owner, zoneIndex, bvhLevel);
			
			logger.trace("Creating visual geometry in group for showing transform - {}", transform);
			VisualGeometry visualGeometry = new VisualGeometry( transform.getHandle() );
			VisualNode group = createGeometry(showExtract, owner, bbColor, bbTransparency);
			visualGeometry.setGroup(group);
			visualGeometry.showGroup(isVisual);
			geometryLookupTable.put(owner, visualGeometry);
		}
		for(Transform transform : geocomp.getTransforms()){
			String owner = transform.getMMCompID();
			List<BVData> flashExtract = motionManager.getBoundingVolumes(owner, zoneIndex, bvhLevelFlashing);
			// Only components with at least one flash volume enter the flash table, so flash()
			// sees an empty table when none have any.
			if(flashExtract.size() < 1)
				continue;
			
			logger.trace("Creating visual geometry in group for flashing transform - {}", transform);
			VisualGeometry visualGeometry = new VisualGeometry( transform.getHandle() );
			VisualNode group = createGeometry(flashExtract, owner, flashColor, flashTransparency);
			visualGeometry.setGroup(group);
			// Flash groups start hidden; only a Flasher run shows them.
			visualGeometry.showGroup(false);
			geometryFlashTable.put(owner, visualGeometry);
		}
	}
	
	public void updateGeometry(String MMCompID, int zone){
		// While hidden, updates are skipped entirely, so the normal and flash groups keep the
		// volumes from their last rebuild.
		if(isVisual()==false){
			return;
		}
		
		// shortcircuit
		if(zone!=-1){
			if(zone!=zoneIndex){
				return;
			}
		}
		
		// display
		VisualGeometry visualGeometry = geometryLookupTable.get(MMCompID);
		if(visualGeometry!=null){
			List<BVData> extract = motionManager.getBoundingVolumes(MMCompID, zoneIndex, bvhLevel);
			if(extract.size() > 0){
				VisualNode group = createGeometry(extract, MMCompID, bbColor, bbTransparency);
				visualGeometry.setGroup(group);
				visualGeometry.showGroup(isVisual);
			}else{
				// setGroup(null) detaches and releases the old group, leaving nothing to show.
				visualGeometry.setGroup(null);
			}
		}
		
		// Stops a running flash before the flash groups are replaced. An interrupted Flasher still
		// hides every group, and the wait of up to 250 ms lets that finish.
		shutdownFlasher();
		
		// flash
		visualGeometry = geometryFlashTable.get(MMCompID);
		if(visualGeometry!=null){
			List<BVData> flashExtract = motionManager.getBoundingVolumes(MMCompID, zoneIndex, bvhLevelFlashing);
			if(flashExtract.size() > 0){
				VisualNode flashGroup = createGeometry(flashExtract, MMCompID, flashColor, flashTransparency);
				// The new flash group is stored but not shown; setGroup has already detached the
				// old one if it was visible.
				visualGeometry.setGroup(flashGroup);
			}else{
				visualGeometry.setGroup(null);
			}
		}
	}
	
	private VisualNode createGeometry(List<BVData> extract, String owner, Vector3f color, float transparency){
		return VisualDebug.createVisualGeometryGroup(visualController, null, extract, owner, color, transparency);
	}
	
	public void flash(){
		// Flashing happens only when collision display is on or flashing is forced by alwaysFlash.
		if(World.SHOW_COLLISION==false && alwaysFlash==false){
			return;
		}
		if(geometryFlashTable.isEmpty()){
			logger.trace(DebugController.MARK, "flashTable is empty");
			return;
		}
		// A new executor is made after shutdownFlasher has shut the old one; further calls queue
		// Flashers that run one after another.
		if(flasher==null || flasher.isShutdown()){
			flasher = Executors.newSingleThreadExecutor();
		}
		flasher.execute(new Flasher(geometryFlashTable.values()));
	}
	
	private ExecutorService flasher = null;
	
	
	private static final class Flasher implements Runnable{
		private final Collection<VisualGeometry> flashers;
		private boolean interrupted = false;
		
		public Flasher(Collection<VisualGeometry> flashers){
			// Copies the table values so the Flasher works on a fixed list even if the table
			// changes.
			this.flashers = new ArrayList<VisualGeometry>(flashers);
		}

		public void run() {
			showFlash();
			sleep();
			hideFlash();
		}
		
		private void showFlash(){
			for(VisualGeometry each : flashers){
				// Once interrupted, no further groups are shown.
				if(Thread.currentThread().isInterrupted()){
					break;
				}
				each.showGroup(true);
			}
		}
		
		private void hideFlash(){
			for(VisualGeometry each : flashers){
				// don't break
				each.showGroup(false);
			}
			// After every group has been hidden, restores the interrupt status that the caught
			// exception cleared.
			if(interrupted){
				Thread.currentThread().interrupt();
			}
		}
		
		private void sleep(){
			// When already interrupted, the wait is skipped so the groups are hidden at once.
			if(Thread.currentThread().isInterrupted()){
				return;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				logger.trace(DebugController.MARK, "Interrupted while sleeping");
				interrupted = true;
			}
		}
	}
	
	public void delete(){
		shutdownFlasher();
		show(false);
	}
	
	private void shutdownFlasher(){
		if(flasher == null){
			return;
		}
		flasher.shutdownNow();
		try {
			// A timeout is only logged; the executor is already shut down, so the next flash()
			// creates a new one.
			if(!flasher.awaitTermination(250, TimeUnit.MILLISECONDS)){
				logger.error("flasher did not terminate");
			}
		} catch (InterruptedException e) {
			logger.debug(DebugController.INFOOLD, "got an interrupt while waiting for the flasher to terminate");
			flasher.shutdownNow();
			Thread.currentThread().interrupt();
		}
	}
	
	public boolean isVisual() {
		return isVisual;
	}
	
	public void show(boolean flag){
		// Only the normal table is toggled; flash groups are left as they are.
		if(isVisual==flag){
			return;
		}
		for(VisualGeometry each : geometryLookupTable.values()){
			each.showGroup(flag);
		}
		isVisual = flag;
	}
	
	
	/**
	 * Holds one group under a transform handle's node and whether it is attached there. Methods
	 * are synchronized because Flasher threads and callers both change it. The handle's node must
	 * be a GroupingNode, or the casts fail.
	 */
	private static final class VisualGeometry{
		private final VisualHandle roothandle;
		private volatile VisualNode group = null;
		private volatile boolean shown = false;
		
		public VisualGeometry(VisualHandle roothandle){
			this.roothandle = roothandle;
		}
		
		public synchronized void setGroup(VisualNode newGroup){
			// Passing the group already held is a no-op. Otherwise the old group is detached if
			// shown, then released, and the new group starts unshown, so callers must call
			// showGroup(true) to display it.
			if(newGroup==group){
				return;
			}
			if(shown){
				shown = false;
				if(group!=null){
					((GroupingNode) roothandle.getNode()).removeChild(group);
				}
			}
			if(group!=null){
				group.release();
			}
			group = newGroup;
		}
		
		public synchronized void showGroup(boolean flag){
			// With no group there is nothing to attach, and the shown flag stays unchanged.
			if(group==null){
				return;
			}
			if(shown==flag){
			  return;
			}
			shown = flag;
			if(flag){
				((GroupingNode) roothandle.getNode()).addChild(group);
			}else{
				((GroupingNode) roothandle.getNode()).removeChild(group);
			}
		}
	}
}
