package com.milaren.core;

import com.milaren.core.connection.Connection;
import com.milaren.core.connection.ConnectionImpl;
import com.milaren.core.connection.plug.Plug;
import com.milaren.core.connection.plug.PlugData;
import com.milaren.core.connection.plug.Plugger;
import com.milaren.core.geometry.GeoComponent;
import com.milaren.core.geometry.GeometryData;
import com.milaren.core.proto.ComponentType;
import com.milaren.core.proto.MeasurementPointsData;
import com.milaren.core.proto.ModelData;
import com.milaren.core.proto.VisualGeometryData;
import com.milaren.core.proto.ZoneData;
import com.milaren.core.state.measurement.MeasurementPointCreator;
import com.milaren.core.state.measurement.MeasurementPoints;
import com.milaren.core.state.measurement.VisualMeasurementPointFactory;
import com.milaren.motion.MotionManager;
import com.milaren.util.CollectionInitializer;
import com.milaren.util.debug.DebugController;
import com.milaren.util.geometry.CoordSys;
import com.milaren.util.geometry.Rotation;
import com.milaren.util.geometry.Vector3f;
import com.milaren.visual.VisualController;
import com.milaren.visual.component.VisualBoundingGeometry;
import com.milaren.visual.component.VisualComponent;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Super class for all components that can be moved. It holds the geometry,
 * zones, plugs and measurement points of the component and gives access to
 * moving, turning and placing it through the MotionManager of the world.
 */
@SuppressWarnings("unused")
public abstract class ComponentMove extends ComponentBase {

    private final static Logger logger = LoggerFactory.getLogger(ComponentMove.class);

    private static final float TURN_RAD = (float) (Math.PI / 2.0f);

    private static final boolean FLASH_COLLISION = true;

    final private MotionManager motionManager;

    @Override
    public MotionManager getMotionManager() {
        return motionManager;
    }

    public ComponentMove(final World w, final ComponentType type,
                         final int idNumber, final String id) {
        super(w, type, idNumber, id);
        motionManager = w.getMotionManager();
    }

    @Override
    public void init() throws Exception {
        super.init();
        logger.debug(DebugController.SUBIN, "initializing the geometry on: {}", getID());
        final ComponentType type = getTypeData();
        initGeometry(type);
        initZones(type.getZones());
        // The order matters. Geometry comes first because the visual geometry is built on geocomp.
        // Plugs come before measurement points because the MeasurementPointCreator is handed the
        // plugger.
        if (World.SHOW_COLLISION) {
            initVisualGeometry();
        }
        initPlugs(type.getStateData().getPlugs());
        initMeasurementPoints(type.getMeasurementPointsData());
        logger.debug(DebugController.SUBOUT, "initialized the geometry on: {}", getID());
    }

//------------- move methods START -------------//

    // ************** GEOMETRY ****************//
    private GeoComponent geocomp = null;

    /**
     * Initializes the GeoComponent of this component from the geometry data of its type.
     */
    private void initGeometry(final ComponentType typedata) {
        final GeometryData data = typedata.getGeometry();
        geocomp = new GeoComponent(this, data, true);
        geocomp.initGeometry();
    }

//*****************ZONES START *******************/

    private void initZones(final Iterable<ZoneData> zonesData) {
        for (ZoneData data : zonesData) {
            addZone(new Zone(this, data));
        }
    }

    /**
     * Starts as the shared immutable empty map and is swapped for a HashMap on the first add.
     */
    private Map<String, Zone> zones = Collections.emptyMap();

    private void addZone(Zone zone) {
        // Adding to the shared empty map is not possible, so the HashMap is created before the
        // first put. A zone with an ID already present replaces the earlier one.
        if (zones.isEmpty()) {
            zones = new HashMap<String, Zone>();
        }
        zones.put(zone.getID(), zone);
    }

    /**
     * Returns the zone specified by the given zoneid
     *
     * @param zoneid ID of the zone requesting
     * @return the zone object if available, or null.
     */
    public Zone getZone(String zoneid) {
        return zones.get(zoneid);
    }

    /**
     * Returns true if this component has zones from the model
     */
    public boolean hasZone() {
        return zones.size() > 0;
    }

    public void showZone(String zoneid, boolean on) {
        Zone zone = getZone(zoneid);
        if (zone == null) {
            logger.error("zone '{}' not available on this component : {}", zoneid, this);
            return;
        }
        zone.show(on);
    }

//*********** PLUGS START **********//

    private Plugger plugger = null;

    private void initPlugs(final Collection<PlugData> plugDatums) {
        // The plugs are built against the visual component that exists at init time.
        plugger = new Plugger(this, getVisualComponent(), plugDatums);
    }

    /**
     * Overrides the super more generic variant to give access to more component-specific
     * methods of the Plugger.
     */
    @Override
    public final Plugger getPlugger() {
        // Before init has run, this logs and returns null.
        if (plugger == null) {
            logger.error("no Plugger created");
        }
        return plugger;
    }

//************* MEASUREMENT POINTS START ****************//

    private MeasurementPoints measurementPoints;

    /**
     * Reads the MeasurementPointsData and creates the measurement points of this
     * component using a MeasurementPointCreator.
     */
    private void initMeasurementPoints(MeasurementPointsData pointsData) {
        final VisualController visualController = getWorld().getVisualController();
        final ModelData model = getDatamgr().getModel();
        VisualMeasurementPointFactory factory = new VisualMeasurementPointFactory(visualController, model, this);
        MeasurementPointCreator mpc = new MeasurementPointCreator(plugger, factory);
        this.measurementPoints = mpc.create(pointsData);
    }

    public MeasurementPoints getMeasurementPoints() {
        return measurementPoints;
    }

//************** VISUAL GEOMETRY ************ //
    private VisualBoundingGeometry visualBG = null;

    private void initVisualGeometry() {
        // Without visual geometry data of its own, the world's default data is used.
        VisualGeometryData data = getData().getVisualGeometry();
        if (data == null) {
            data = getWorld().getVisualGeometryData();
        }
        final VisualController visualController = getWorld().getVisualController();
        visualBG = new VisualBoundingGeometry(data, getMotionManager(), visualController);
        visualBG.init(geocomp);
    }

    public void showGeometry(boolean flag) {
        // The visual geometry is created only when it is switched on. Switching it off when it was
        // never created logs an error.
        if (flag && visualBG == null) {
            initVisualGeometry();
        }
        if (visualBG == null) {
            logger.error("no geometry present : {}", this);
            return;
        }
        visualBG.show(flag);
    }

    // ******** Mover Wrappers *********** //

    @Override
    final public String getMotionID() {
        return geocomp.getMotionID();
    }

    @Override
    final public String getMotionID(final String subid) {
        return geocomp.getMotionID(subid);
    }

    public boolean isMoveDetachable() {
        return false;
    }

    final public Movable getMover() {
        // A slave that is not move-detachable hands out its master's mover, and this repeats up
        // the master chain. The master must be a ComponentMove.
        if (isSlave() && !isMoveDetachable()) {
            logger.trace(DebugController.MARK, "Cannot move independantly, returning parent : " + getID());
            return ((ComponentMove) getMaster()).getMover();
        }

        // Only logged; the own mover is still returned.
        if (!isMoveDetachable() && !canMove()) {
            logger.error("{} is not a moveable component", getID());
        }

        return getMyMover();
    }

    private ComponentMover mover = null;

    //------------------- coordinates -------------------//

    public static final int COORDREL_WORLD = 0;
    public static final int COORDREL_COMPONENT = 1;
    public static final int COORDREL_GEOUNIT = 2;
    public static final int COORDREL_PLUG = 3;

    // ******** private utility methods ******** //

    private ComponentMover getMyMover() {
        // Created lazily on first use, so listeners added before any move share the mover that
        // getMover later returns.
        if (mover == null) {
            mover = new ComponentMover();
        }
        return mover;
    }

    public void addMoverListener(MoverListener listener) {
        getMyMover().addMoverListener(listener);
    }

    /**
     * Notified whenever the component has been moved, turned or placed through its mover.
     */
    public interface MoverListener {
        void positionChanged();
    }

    /**
     * Makes this component a Movable object which means it can be moved using the methods:
     * - move();
     * - turn();
     * - place();
     * - getWorldPosition();
     */
    public class ComponentMover implements Movable {

        /**
         * A quarter turn, about 1.5708 rad.
         */
        private final float turnRad = (float) (Math.PI / 2.0f);

        /**
         * Queries the possibility to move this component
         * returns true if 'move' is enabled on this component,
         * and false if the component is locked
         */
        @Override
        public boolean canMove() {
            return ComponentMove.this.canMove();
        }

        @Override
        public boolean move(float[] rel) {
            if (cannotMove()) {
                return false;
            }

            // Before a detachable component moves, the geometry of its master connection is freed.
            // The cast means the master connection must be a ConnectionImpl.
            if (ComponentMove.this.isMoveDetachable()) {
                logger.warn("PROTOTYPE - attempting to free the geometric connection, due to sensor movement.");
                final ConnectionImpl connection =
                        (ConnectionImpl) ComponentMove.this.getStruct().getMasterConnection();
                connection.freeGeometry();
            }

            final Vector3f t = new Vector3f(rel);
            final boolean moved = ComponentMove.this.move(t);
            // Listeners are told even when the move failed and false is returned.
            notifyMoverListeners();
            return moved;
        }

        /**
         * checks some settings in the component, if
         * it can't be moved, i.e. the world is locked by snapping,
         * etc. then it returns 'true' and the component should not
         * be moved. A warning is logged when the component is
         * 'cross-locked', 'motion-locked', or has got a master component.
         *
         * @return true if the component cannot be moved.
         */
        private boolean cannotMove() {

            if (ComponentMove.this.getWorld().snapLocked()) {
                logger.trace(DebugController.TEST, "{} was locked by snap", ComponentMove.this.getID());
                return true;
            }

            // This check must stay after the snap lock and before the other locks. A
            // move-detachable component is blocked only by the snap lock; cross locks, motion
            // lock, canMove and the master check are never reached for it.
            if (ComponentMove.this.isMoveDetachable()) {
                logger.warn("PROTOTYPE - {} is 'move-detachable", ComponentMove.this.getID());
                return false;
            }

            if (ComponentMove.this.affectedByCrossLock() || ComponentMove.this.isXLocked()) {
                logger.warn("{} was affected by a cross locking connection", ComponentMove.this.getID());
                return true;
            }

            if (ComponentMove.this.isMotionLocked()) {
                logger.warn("{} is motion locked", ComponentMove.this.getID());
                return true;
            }

            if (!canMove()) {
                logger.trace(DebugController.TEST, "'move' disabled on this component : {}", ComponentMove.this.getID());
                return true;
            }

            if (ComponentMove.this.isSlave()) {
                logger.warn("has got master : {}", ComponentMove.this.getID());
                return true;
            }

            return false;
        }

        @Override
        public void turn(int dir) {
            if (cannotMove()) {
                return;
            }
            // Only the sign of dir counts: zero and any positive value turn by +PI/2, any negative
            // value by -PI/2. For example, 5 gives about +1.5708 rad.
            dir = dir >= 0 ? 1 : -1;
            final float rad = dir * turnRad;
            final Rotation r = new Rotation(rad);
            ComponentMove.this.turn(r);
            notifyMoverListeners();
        }

        @Override
        public boolean turn(final float[] rot) {
            if (cannotMove()) {
                return false;
            }

            final Rotation r = new Rotation(rot);
            final boolean moved = ComponentMove.this.turn(r);
            notifyMoverListeners();

            return moved;
        }

        @Override
        public boolean place(final Vector3f pos) {
            // Keeps the current world orientation and changes only the position.
            return place(pos, ComponentMove.this.getWorldOrientation());
        }

        @Override
        public boolean place(final Vector3f pos, final Rotation turn) {

            // Unlike move and turn, placing does not consult the snap lock or whether the
            // component is a slave. After the attempt it always triggers the sensors.
            if (ComponentMove.this.affectedByCrossLock() || ComponentMove.this.isXLocked()) {
                logger.warn("{} was affected by a cross locking connection", ComponentMove.this.getID());
                return false;
            }

            if (ComponentMove.this.isMotionLocked()) {
                logger.warn("{} is motion locked", ComponentMove.this.getID());
                return false;
            }

            if (!canMove()) {
                logger.trace(DebugController.TEST, "'move' disabled on this component : {}", ComponentMove.this.getID());
                return false;
            }

            final boolean placed = ComponentMove.this.place(new CoordSys(pos, turn));
            ComponentMove.this.getMotionManager().triggerSensors();
            notifyMoverListeners();
            return placed;
        }

        @Override
        public float[] getWorldPosition() {
            final Vector3f t = ComponentMove.this.getWorldTranslation();
            return t.toFloatArray();
        }

        //---------------- moveable listeners --------------//
        private List<MoverListener> listeners = Collections.emptyList();

        public void addMoverListener(MoverListener listener) {
            listeners = CollectionInitializer.newIfEmpty(listeners);
            listeners.add(listener);
        }

        /**
         * Removing a listener that was never added only logs an error.
         */
        public void removeMoverListener(MoverListener listener) {
            if (listeners == null) {
                logger.error("no listeners added to {}", ComponentMove.this);
                return;
            }
            boolean flag = listeners.remove(listener);
            if (!flag) {
                logger.error("listener not found : {} on {}", listener, ComponentMove.this);
            }
            logger.trace(DebugController.TEST, "removed listener '{}' from {}", listener, ComponentMove.this);
        }

        private void notifyMoverListeners() {
            if (listeners == null) {
                return;
            }
            logger.trace(DebugController.TEST, "notifyMoverListeners : {}", ComponentMove.this);
            MoverListener lis = null;
            for (Iterator iter = listeners.iterator(); iter.hasNext(); ) {
                lis = (MoverListener) iter.next();
                lis.positionChanged();
            }
        }
    }

    /**
     * Package-private: no lock checks, listener notification or sensor trigger happen here. Those
     * are done by ComponentMover.place.
     */
    final boolean place(final CoordSys coord) {
        return geocomp.place(coord);
    }

    private boolean move(final Vector3f Trel) {
        // On a refused move, the IDs of the colliding units are read from the motion manager and
        // both components are flashed. flash ignores null IDs.
        boolean flag = geocomp.move(Trel);
        if (!flag) {
            final String comp1 = motionManager.getConflictCompAID();
            final String comp2 = motionManager.getConflictCompBID();
            logger.trace(DebugController.MARK, "{} collided with : {}", comp1, comp2);
            flash(comp1, comp2);
        }
        return flag;
    }

    private boolean turn(final Rotation Rrel) {
        // The same collision handling as in move applies to a refused turn.
        boolean flag = geocomp.turn(Rrel);
        if (!flag) {
            final String comp1 = motionManager.getConflictCompAID();
            final String comp2 = motionManager.getConflictCompBID();
            logger.trace(DebugController.MARK, "{} collided with : {}", comp1, comp2);
            flash(comp1, comp2);
        }

        return flag;
    }

    // connects my-geounit to another components geuunit
    public boolean connectMotion(final String mid, final GeoHolder com1,
                                 final CoordSys mcoord, final CoordSys scoord) {
        // The other holder resolves mid to its own motion ID, and this component's geometry is
        // connected to that.
        return geocomp.connect(com1.getMotionID(mid), mcoord, scoord);
    }

    // disconnects my-geounit from another components geounit
    public void disconnectMotion(final String mid, final GeoHolder com1) {
        geocomp.disconnect(com1.getMotionID(mid));
    }


    /**
     * a visual geometry change has occured
     */
    @Override
    public boolean visualGeometryChange(String geounitid, int zoneIndex) {
        // Returns true also when no geometry is shown and nothing is updated.
        if (visualBG == null) {
            //no geometry visualized
            return true;
        }
        visualBG.updateGeometry(geounitid, zoneIndex);
        for (Zone zone : zones.values()) {
            zone.visualGeometryChanged(geounitid, zoneIndex);
        }
        return true;
    }

    @Override
    public void delete() {
        // A second call while deleting returns at once, so teardown runs only once.
        if (isDeleting()) {
            logger.trace(DebugController.MARK, "already deleting : {}", getID());
            return;
        }
        super.delete();
        // Without a motion manager, only the base class part of the deletion is done.
        if (motionManager == null) {
            return;
        }
        if (visualBG != null) {
            visualBG.delete();
            visualBG = null;
        }
        for (Zone zone : zones.values()) {
            zone.cleanUp();
        }
        zones.clear();

        cleanupVisualComponent();
        geocomp.cleanUp();
        geocomp = null;
        plugger = null;
    }

    @Override
    protected void dispose() {
        logger.trace(DebugController.MARK, "dispose : {}", getID());
        if (visualBG != null) {
            visualBG.delete();
            visualBG = null;
        }
        for (Zone zone : zones.values()) {
            zone.cleanUp();
        }
        zones.clear();
        // delete may already have cleared geocomp, so it is checked here before cleanup.
        if (geocomp != null) {
            geocomp.cleanUp();
            geocomp = null;
        }
        // Dropping the mover also drops its listeners.
        mover = null;
        super.dispose();
    }

    /**
     * Returns true if this component can move, i.e. it is neither motion locked
     * nor affected by a cross lock, otherwise false.
     */
    public boolean canMove() {
        // Unlike cannotMove, this does not look at the snap lock, the cross-lock flag isXLocked or
        // the master.
        if (isMotionLocked() || affectedByCrossLock()) {
            return false;
        }
        return true;
    }

    public CoordSys getCoordinates() {
        VisualComponent visualComponent = getVisualComponent();
        // A component with no visual component reports CoordSys.IDENTITY.
        return visualComponent == null ? CoordSys.IDENTITY : visualComponent.getCoordinates();
    }

    public CoordSys getRelativeTransform() {
        return motionManager.getRelativeTransform(getMotionID());
    }

    public CoordSys getRelativeTransform(final GenericComponent other) {
        return motionManager.getRelativeTransform(getMotionID(), other.getMotionID());
    }

    public CoordSys getRelativeTransform(final String plugid, final GenericComponent other, final String otherPlugid) {
        final Plug myplug = getPlugger().getPlug(plugid);
        // A null plug is let through here. The other component's plug, in contrast, must exist.
        if (myplug == null) {
            //this might happen if  plugid (name of plug in XML) = "insertpoint" on component
            //allowing not name to be given.
            logger.trace(DebugController.TEST, "testily allowing not specifying plug on the component to indicate 'insertpoint' on : {}", this);
        }

        // This check comes after my own plug lookup, so a null other only ends the method here.
        if (other == null) {
            logger.error("other component is null");
            return new CoordSys();
        }

        final Plug otherplug = other.getPlugger().getPlug(otherPlugid);

        if (otherplug == null) {
            logger.error("plug not found : {} on {}", otherPlugid, other);
            return new CoordSys();
        }

        final CoordSys othercoord = otherplug.getCoordinates();

        CoordSys reldist;
        // With no plug of my own, the relation is taken from this component's root motion ID
        // rather than from a geometry unit's.
        if (myplug != null) {
            reldist = motionManager.getRelativeTransform(
                    getMotionID(myplug.getGeoUnitID()),
                    other.getMotionID(otherplug.getGeoUnitID()));
        } else {
            // we want to keep on deducting from our own id, in short:
            // mygeom.id orient & coord - othergeom.id orient & coord
            reldist = motionManager.getRelativeTransform(getMotionID(),
                    other.getMotionID(otherplug.getGeoUnitID()));
        }

        final CoordSys result = new CoordSys();
        if (myplug != null) {
            result.setCoordSys(myplug.getCoordinates());
            result.inverse();
        }

        // Composes in place, in this order: inverse of my plug, then the relative transform
        // between the geometry units, then the other plug's coordinates. Changing the order
        // changes the result. Without my plug, the fresh CoordSys is not inverted and the chain
        // starts from it.
        result.xform(result, reldist);
        result.xform(result, othercoord);

        return result;
    }

    final public CoordSys getWorldPlacement() {
        return motionManager.getWorldPlacement(geocomp.getMotionID());
    }

    final public Vector3f getWorldTranslation() {
        return getWorldPlacement().getPosition();
    }

    final public Rotation getWorldOrientation() {
        return getWorldPlacement().getRotation();
    }

    /**
     * Gets the current coordinates of this component, expressed in
     * cartesian axis and distance, in relation to some other object's coordinates.
     *
     * @param relativity - the type of relativity to request.  Possible values are:
     *                   - COORDREL_WORLD
     *                   - COORDREL_COMPONENT
     *                   - COORDREL_GEOUNIT
     *                   - COORDREL_PLUG - ONLY SUPPORTED ON SLAVE COMPONENTS.
     * @return the CoordSys with origin and orient.
     */
    public CoordSys getPlacement(int relativity) {
        switch (relativity) {
            case COORDREL_WORLD:
                return motionManager.getWorldPlacement(geocomp.getMotionID());
            // A component without a master falls back to its world placement.
            case COORDREL_COMPONENT:
                if (!hasMaster()) {
                    return motionManager.getWorldPlacement(geocomp.getMotionID());
                }
                return getRelativeTransform(getMaster());
            case COORDREL_GEOUNIT:
                return motionManager.getRelativeTransform(geocomp.getMotionID());
            // The slave plug's coordinates are combined with the joint effects of the root
            // transform. This relativity is valid only on slaves.
            case COORDREL_PLUG: {
                if (!isSlave()) {
                    logger.error("called on a master component : {}", this);
                    return new CoordSys();
                }

                final Connection mastercon = getConnection(getMaster());
                final CoordSys result = new CoordSys();


                result.xform(mastercon.getSlavePlug().getCoordinates(),
                        geocomp.getRootTransform().getJointEffects());

                logger.trace(DebugController.MARK, "slave + effects is : {}", result);
                return result;
            }
            default:
                logger.error("unrecognized coord relativity : {}", relativityType(relativity));
        }

        return new CoordSys();
    }


    /**
     * The index of each name must equal the matching COORDREL_ constant, from 0 to 3.
     */
    private static final String[] RELATIVITY_NAMES = {"world", "component", "geounit", "plug"};

    public static final int relativityType(final String str) {
        for (int i = RELATIVITY_NAMES.length - 1; i >= 0; i--) {
            if (RELATIVITY_NAMES[i].equals(str)) {
                return i;
            }
        }

        // An unknown name yields 0, which is COORDREL_WORLD.
        logger.error("findRelativityType for - not recognized : {}", str);
        return 0;
    }

    public static final String relativityType(final int type) {
        // An index outside 0..3 yields a fixed error text instead of a name.
        if (type < 0 || type >= RELATIVITY_NAMES.length) {
            logger.error("out of bounds : {}", type);
            return "Wrong Coord Relativity Type";
        }
        return RELATIVITY_NAMES[type];
    }

    /**
     * Requests the coordinates of a given plug on this component, expressed in
     * cartesian axis and distance, in relation to some other object's coordinates.
     *
     * @param plugId     - the type of the plug
     * @param relativity - the type of relativity to request.  Possible values are:
     *                   - COORDREL_WORLD
     *                   - COORDREL_COMPONENT
     * @return the CoordSys with origin and orient.
     */
    final public CoordSys getPlugPlacement(final String plugId, int relativity) {
        /**
         * gets the plug
         */
        final Plug plug = getPlugger().getPlug(plugId);
        // An unknown plug ID gives a fresh CoordSys.
        if (plug == null) {
            logger.error("plug not found : {}", plugId);
            return new CoordSys();
        }
        /**
         * even though the plug belongs to this-component, we need the geounit id
         * in order to process the world placement of the geometry unit
         */
        final String geoUnitId = plug.getGeoUnitID();

        // Only COORDREL_WORLD and COORDREL_COMPONENT are handled below. For any other value, the
        // plug coordinates are applied to a fresh CoordSys.
        CoordSys result = getGeoUnitPlacement(geoUnitId, relativity);
        result.xform(result, plug.getCoordinates());
        return result;
    }

    /**
     * Returns the GeometryUnit placement with the relativity described
     * in the relativity-argument.
     *
     * @param geoid       geometry id referring to another geometry unit belonging
     *                    to this component
     * @param relativity  coordinate relativity, currently supported relativities are:
     *                    - COORDREL_WORLD
     *                    - COORDREL_COMPONENT
     * @return the CoordSys describing the rotation and position of the
     *         requested GeometryUnit at the given relativity.
     */
    final public CoordSys getGeoUnitPlacement(final String geoid, int relativity) {
        if (geoid == null) {
            logger.error("called with null geoid");
            return new CoordSys();
        }

        switch (relativity) {
            case COORDREL_WORLD:
                return motionManager.getWorldPlacement(geocomp.getMotionID(geoid));
            /**
             * geoid is the geounit requested for placement
             * geocomp.getMotionID() returns the root MotionID of the component
             */
            case COORDREL_COMPONENT:
                // The placement of the geometry unit relative to the root motion ID of this
                // component.
                return motionManager.getRelativeTransform(geocomp.getMotionID(geoid),
                        geocomp.getMotionID());
            default:
                logger.error("meaningless or unrecognized coord relativity : {}",
                        relativityType(relativity));
        }
        return new CoordSys();
    }

//--------------------------------------------//


    /**
     * Gets the GeoComponent associated with this ComponentMove.
     */
    @Override
    public GeoComponent getGeoComponent() {
        return geocomp;
    }

    public void flash(final String com1, final String com2) {
        if (com1 == null || com2 == null) {
            return;
        }

        logger.trace(DebugController.MARK, "flash'ing geometry units {} and {}", com1, com2);

        // Each motion ID is expected to contain a '.', and the part before the first '.' is taken
        // as the component ID, so "c7.g2" gives "c7". Both IDs are cut before either component is
        // looked up.
        final String comp1ID = com1.substring(0, com1.indexOf('.'));
        final String comp2ID = com2.substring(0, com2.indexOf('.'));

        logger.trace(DebugController.MARK, "flash'ing component ids {} and {}", comp1ID, comp2ID);

        final ComponentMove comp1 = (ComponentMove) getWorld().getComponent(comp1ID);
        final ComponentMove comp2 = (ComponentMove) getWorld().getComponent(comp2ID);

        // A component not yet found in the world can still be this one, so it flashes itself by
        // ID. Only the first missing component is handled; the method returns without flashing the
        // other one.
        if (comp1 == null) {
            if (comp1ID.equals(getID())) {
                flash();
            } else {
                logger.error("component {} not found in world.", comp1ID);
            }
            return;
        }

        if (comp2 == null) {
            if (comp2ID.equals(getID())) {
                flash();
            } else {
                logger.error("component {} not found in world.", comp2ID);
            }
            return;
        }

        comp1.flash();
        comp2.flash();
    }

    public void flash() {
        // Flashing creates the visual geometry on demand, even when World.SHOW_COLLISION kept it
        // from being built during init.
        if (visualBG == null) {
            initVisualGeometry();
        }

        if (visualBG == null) {
            logger.error("no geometry present : {}", this);
            return;
        }
        visualBG.flash();
    }

}
