/*
 * A viewpoint whose position, orientation, rotation and field of view are all read from an
 * attached Camera. setCamera must run before those getters, or they throw NullPointerException.
 * The order value and the init flag are used by VisualData, which sorts viewpoints with the
 * highest order first and logs an error if more than one is marked init.
 */
package com.milaren.core.proto;

import com.milaren.util.geometry.Vector3f;

public class Viewpoint extends VisualData {

    /**
     * Defaults to 1; a higher value puts the viewpoint earlier in VisualData.getViewpoints.
     */
    private int order = 1;
    private boolean isInit;
    private Camera camera;

    public Viewpoint() {
        super(5, "DummyViewpointId", "DummyViewpointId");
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    public Vector3f getPosition() {
        return camera.getPosition();
    }

    public Vector3f getOrientation() {
        return camera.getOrientation();
    }

    public float getRotation() {
        return camera.getRotation();
    }

    public float getFov() {
        return camera.getFov();
    }

    /**
     * The flag cannot be cleared again; a VisualData expects at most one such viewpoint.
     */
    public void setInit() {
        isInit = true;
    }

    public boolean isInit() {
        return isInit;
    }
}
