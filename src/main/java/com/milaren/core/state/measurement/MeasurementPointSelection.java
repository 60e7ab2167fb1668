/*
 * Names one measurement point as a component, role path and point triple; any trailing element may
 * be null, and MeasurementPointHelper resolves the triple against the configuration.
 */
package com.milaren.core.state.measurement;

/**
 * Immutable class that holds a specific measurement point selection. Missing attributes are null.
 */
public final class MeasurementPointSelection {

    // behaves as struct: attributes are final!
    private final ComponentElement component;
    private final PathElement path;
    private final PointElement point;

    /**
     * Shorter constructors leave the missing trailing elements null, so a selection can name only
     * a component, or a component and a path.
     */
    public MeasurementPointSelection() {
        this(null, null, null);
    }

    public MeasurementPointSelection(ComponentElement component) {
        this(component, null, null);
    }

    public MeasurementPointSelection(ComponentElement component, PathElement path) {
        this(component, path, null);
    }

    public MeasurementPointSelection(ComponentElement component, PathElement path, PointElement point) {
        this.component = component;
        this.path = path;
        this.point = point;
    }

    /**
     * Copies the three references from that; the elements themselves are shared.
     */
    public MeasurementPointSelection(MeasurementPointSelection that) {
        this(that.getComponent(), that.getPath(), that.getPoint());
    }

    public ComponentElement getComponent() {
        return this.component;
    }

    public PathElement getPath() {
        return this.path;
    }

    public PointElement getPoint() {
        return this.point;
    }

    /**
     * Missing elements print as null, so a component-only selection ends with ", null, null".
     */
    public String toString() {
        return component + ", " + path + ", " + point;
    }

}
