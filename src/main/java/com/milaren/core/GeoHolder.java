package com.milaren.core;

import com.milaren.core.geometry.GeoComponent;
import com.milaren.motion.MotionManager;
import com.milaren.util.Selectable;
import com.milaren.visual.component.VisualSource;

/**
 * <p>
 * Used to describe a component that is placed in some representation of the world, and thus has geometry.
 * </p>
 *
 *
 */
public interface GeoHolder extends Selectable {

    /**
     * <p>
     * getMotionManager.
     * </p>
     *
     * @return a {@link com.milaren.motion.MotionManager} object.
     */
	public MotionManager getMotionManager();

    /**
     * <p>
     * getGeoComponent.
     * </p>
     *
     * @return a {@link com.milaren.core.geometry.GeoComponent} object.
     */
    public GeoComponent getGeoComponent();

    /**
     * <p>
     * getMotionID.
     * </p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getMotionID();

    /**
     * <p>
     * getMotionID.
     * </p>
     *
     * @param extraname a {@link java.lang.String} object.
     * @return a {@link java.lang.String} object.
     */
    public String getMotionID(final String extraname);

    /**
     * <p>
     * getVisual.
     * </p>
     *
     * @return a {@link com.milaren.visual.component.VisualSource} object.
     */
    public VisualSource getVisual();

    /**
     * <p>hasMaster.</p>
     *
     * @return true if this holder has a master component
     */
    public boolean hasMaster();

    /**
     * <p>getMaster.</p>
     *
     * @return a {@link com.milaren.core.GenericComponent} object.
     */
    public GenericComponent getMaster();

    /**
     * A wrapper function to control whether the geometry changed or not;
     *
     * @param geounitId
     * @param zoneIndex
     * @return true if the geometry is marked as changed (even if it was already so previous to this call!)
     */
    boolean visualGeometryChange(String geounitId, int zoneIndex);

}
