package com.milaren.motion.datatypes;

import com.milaren.util.CollectionInitializer;
import com.milaren.util.debug.DebugController;
import com.milaren.util.geometry.Vector3f;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * IMPORTANT: A sensor that is attached to a geounit must point to it directly.
 *            It's also not the geounit that is the root of it's hierarchy what's important,
 *            but the geounit that the sensor's geometry is defined in.
 *
 * Using A Global Coordinate System
 * --------------------------------
 * The computation of the WorldLocation for point sensors could be removed for the case of sensors w.r.t global
 * frame. with:
 * p = offset;
 * v = dir;
 * and only update offset and dir when updating state from GUI
 *
 *
 */
public class MotionSensor {

    private static final Logger logger = LoggerFactory.getLogger(MotionSensor.class.getName());

    private final String id;
    public MotionSensorOwner owner = null;

    // World Geometry
    private final GeoUnit attachedTo;
    private final Vector3f offset;
    public final Vector3f dir;
    public final float limit;
    // TODO: compute limit through a direct search for the largest distance in the scene between the vertices of this object and all its partner objects.
    // TODO: it also reasonable to put this task into the object or even object expansion state itself.

    // state
    private boolean enabled;

    // type:
    private static final int POINT = 1;
    private static final int LINE = 2;
    private final int type;

    // the logic time of the last world location update.
    public long timeStamp = 0;

    // this caches the world location of the sensor
    // (updated only when the logic time has changed)
    private Vector3f p = new Vector3f();
    private Vector3f v = new Vector3f();

    private boolean changed = false;

    private List<MotionSensor> sensorPartners = Collections.emptyList();

    public final float radius;


    /**
     * Sensors start disabled. A null line makes a point sensor with a zero dir. limit is radius
     * squared, to match the squared distances from getSqrDist; example: radius 3 gives limit 9.
     */
    public MotionSensor(String id, MotionSensorOwner owner,
                        GeoUnit attachedTo, Vector3f point, Vector3f line,
                        float radius) {
        this.id = id;
        this.owner = owner;
        this.attachedTo = attachedTo;
        this.radius = radius;
        this.limit = radius * radius;
        this.enabled = false;
        this.offset = new Vector3f(point);
        if (line == null) {
            this.type = POINT;
            this.dir = new Vector3f();
        } else {
            this.type = LINE;
            this.dir = new Vector3f(line);
        }
    }

    public boolean isChanged() {
        return changed;
    }

    public boolean hasPartner(MotionSensor sensor) {
        return sensorPartners.contains(sensor);
    }

    public void addPartner(MotionSensor sensor) {
        sensorPartners = CollectionInitializer.newIfEmpty(sensorPartners);
        sensorPartners.add(sensor);
    }

    public void removePartner(MotionSensor sensor) {
        sensorPartners.remove(sensor);
        if (sensorPartners.isEmpty()) {
            sensorPartners = Collections.emptyList();
        }
    }

    /**
     *
     * @param s The sensor of which to compute the shortest distance
     * @return The squared shortest distance between this object and the given one.
     */
    public float getSqrDist(MotionSensor s) {
        // POINT and LINE are bits. OR gives 1 for two points, 2 for two lines and 3 for a mix. In
        // a mix, the point side measures the distance to the line.
        int code = getType() | s.getType();

        switch(code) {
            case POINT: {
                return sqrDistPointPoint(s.p);
            }
            case LINE: {
                return sqrDistLineLine(s.p, s.v);
            }
            case (POINT|LINE) : {
                return getType() == POINT ? sqrDistPointLine(s.p, s.v) : s.sqrDistPointLine(p,v);
            }
            default: {
                return 1e30f;
            }
        }
    }

    /**
     * Renews the world location. i.e update it to the position
     * of the geounit to which we're attached.
     * @param time Simulation Time
     */
    public void updateWorldLocation(long time) {
        // Time must strictly increase. An equal or older time leaves the cached pose and the
        // changed flag untouched.
        if (time <= timeStamp) {
            logger.trace(DebugController.MARK, "updateWorldLocation: Logic time has not changed since last " +
                    "invokation, no need to do update");
            return;
        }
        timeStamp = time;

        switch (getType()) {
            case (POINT): {
                computeWorldLocationOfPoint();
                break;
            }
            case (LINE): {
                computeWorldLocationOfLine();
                break;
            }
        }
    }

    private final void computeWorldLocationOfPoint() {
        Vector3f newP = attachedTo.Rwcs.mul(offset).add(attachedTo.Twcs);
        // Exact equality: any float difference counts as a change. changed describes only the
        // latest update.
        if (!p.equals(newP)) {
            changed = true;
            p = newP;
        } else {
            changed = false;
        }
    }

    private final void computeWorldLocationOfLine() {
        Vector3f newP = attachedTo.Rwcs.mul(offset).add(attachedTo.Twcs);
        Vector3f newV = attachedTo.Rwcs.mul(dir);
        // Moving either the point or the direction marks the line as changed.
        if (p.equals(newP) && v.equals(newV)) {
            changed = false;
        } else {
            changed = true;
            p = newP;
            v = newV;
        }
    }

    /**
     * Computes the squared distance between this line sensor and another line sensor.
     * For non-parallel lines this is ((v x v1) . (p1 - p))^2 / |v x v1|^2;
     * parallel lines fall back to the point-line distance.
     * @param p1 Reference Point of other sensor
     * @param v1 Direction of other sensor
     * @return  the squared distance
     */
    private final float sqrDistLineLine(Vector3f p1, Vector3f v1) {
        Vector3f l = p1.sub(p);
        Vector3f k = v.cross(v1);
        float nom = l.dot(k);
        // Only an exactly zero cross product counts as parallel. Nearly parallel lines take the
        // general formula.
        if (k.equals(Vector3f.ZERO)) { //lines are parallel
            return sqrDistPointLine(p1, v1); // in this case we can simply resort to the distance of the reference point of the other relative to our line.
        } else {
            //compute case:
            if (nom==0f) {
                return 0f;
            }
            return (nom*nom) / k.dot(k);

        }
    }



    /**
     * Computes the squared shortest distance of this sensor's point to a given line.
     * @param p1 the reference point of a line sensor
     * @param v1 the vector/direction of the sensor
     * @return the squared shortest distance
     */
    private final float sqrDistPointLine(Vector3f p1, Vector3f v1) {
        // |v1 × (p1 - p)|² / |v1|². A zero-length v1 gives a zero cross product, so it returns 0
        // rather than dividing by zero.
        Vector3f l = p1.sub(p);
        Vector3f k = v1.cross(l);
        float nom = k.dot(k);
        if (nom==0f) {
            return 0f;
        } else {
            return nom/v1.dot(v1);
        }
    }

    private final float sqrDistPointPoint(Vector3f p1) {
        Vector3f p0p1 = p1.sub(p);
        return p0p1.dot(p0p1);
    }



    public void disable() {
        enabled = false;
    }

    public void enable() {
        enabled = true;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getAttachedId() {
        return attachedTo.ID;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        if (getType() == LINE) {
            return String.format(" LineSensor: p=%s, v=%s, id=%s, on=%s", p, v, id, attachedTo.ID);
        }
        return String.format("PointSensor: p=%s, id=%s, on=%s", p, id, attachedTo.ID);
    }

    public String getId() {
        return id;
    }

    public Vector3f getOffset() {
        return offset;
    }

    public GeoUnit getGeoUnit() {
        return attachedTo;
    }
}
