/*
 * Holds an immutable id and plug, and treats two points as equal only when they share the id and
 * the very same plug instance.
 */
package com.milaren.core.state.measurement;

import com.milaren.core.connection.plug.Plug;

import java.util.Objects;

/**
 * A measurement point defined on a component, placed at one of its plugs.
 */
public final class MeasurementPoint {

    private final String id;
    private final Plug plug;

    public MeasurementPoint(String id, String name, Plug plug) {
        this.id = id;
        this.plug = plug;
    }

    public String getId() {
        return id;
    }

    public Plug getPlug() {
        return plug;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MeasurementPoint)) {
            return false;
        }
        MeasurementPoint that = (MeasurementPoint) obj;
        // Plugs are compared by identity, not equals, so two points with the same id on different
        // plug objects are different.
        return Objects.equals(id, that.id) && plug == that.plug;
    }

    @Override
    public int hashCode() {
        // Hashing on the id alone stays consistent with equals, because equal points always share
        // an id.
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + "]";
    }

}
