/*
 * Keeps one predefined measurement in the world while both of its chain ends are attached. Two
 * chains share a handler and report their end through from and to. Each call first deletes the
 * current measurement if an attached pair is being broken, then stores the flag, then builds a new
 * measurement when both flags are set. The measurement joins the from and to points of this
 * component on a plane chosen from the world's measurement planes.
 */
package com.milaren.core.connection.chain;

import com.milaren.core.World;
import com.milaren.core.api.BaseComponent;
import com.milaren.core.proto.PredefinedMeasurementData;
import com.milaren.core.state.measurement.ComponentElement;
import com.milaren.core.state.measurement.Measurement;
import com.milaren.core.state.measurement.MeasurementPointSelection;
import com.milaren.core.state.measurement.OrientationElement;
import com.milaren.core.state.measurement.PathElement;
import com.milaren.core.state.measurement.PlaneElement;
import com.milaren.core.state.measurement.PointElement;
import com.milaren.core.state.measurement.plane.MeasurementPlane;
import com.milaren.core.state.measurement.plane.MeasurementPlaneSelection;
import com.milaren.core.state.measurement.plane.MeasurementPlanes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeasurementChainHandler {
    
    private static final Logger logger = LoggerFactory.getLogger(MeasurementChainHandler.class);
    
    private final PredefinedMeasurementData data;
    private final BaseComponent component;
    
    /**
     * Attachment flags for the IN (from) and OUT (to) ends; both start false.
     */
    private boolean from, to;
    /**
     * Last measurement added to the world; this is what gets deleted when a pair is broken.
     */
    private Measurement measurement;
    
    public MeasurementChainHandler(PredefinedMeasurementData data, BaseComponent component) {
        this.data = data;
        this.component = component;
    }
    
    /**
     * The measurement exists only while both the from and the to end are attached.
     * Detaching either end removes it; attaching the second end creates it.
     */
    public void from(boolean available) {
        remove(available);
        from = available;
        update();
    }
    
    public void to(boolean available) {
        remove(available);
        to = available;
        update();
    }
    
    private void remove(boolean attach) {
        // Attaching never deletes; only a detach that breaks a fully attached pair does. Example:
        // with from and to both true, to(false) deletes here, then sets to to false, so update
        // adds nothing.
        if (attach == true) return;
        if (from && to) {
            remove();
        }
    }
    
    private void remove() {
        World world = component.getWorld();
        world.deleteMeasurement(measurement);
    }
    
    private void update() {
        if (from && to) {
            // While the world is loading no measurement is created, even if both ends are
            // attached.
            if (component.getWorld().isLoading()) return;
            createAndAdd();
        }
    }
    
    private void createAndAdd() {
        measurement = createMeasurement(component, data);
        logger.debug("created measurement = {}", measurement);
        World world = component.getWorld();
        world.addMeasurement(measurement);
    }
    
    /**
     * Both selections use the same component element, so the from and to points are resolved on
     * this component along their own paths.
     */
    private static Measurement createMeasurement(BaseComponent component, PredefinedMeasurementData data) {
        PathElement fromPath = data.getFromPath();
        PathElement toPath = data.getToPath();
        
        PointElement fromPoint = data.getFromPoint();
        PointElement toPoint = data.getToPoint();
        
        ComponentElement componentElement = new ComponentElement(component.getID(), component.getName());
        MeasurementPointSelection fromSelection = new MeasurementPointSelection(componentElement, fromPath, fromPoint);
        MeasurementPointSelection toSelection = new MeasurementPointSelection(componentElement, toPath, toPoint);
        
        World world = component.getWorld();
        MeasurementPlanes planes = world.getMeasurementPlanes();
        
        MeasurementPlaneSelection plane = getPlaneSelection(data, planes);
        
        return new Measurement(fromSelection, toSelection, plane, data.getGroups());
    }
    
    /**
     * Get Measurement plane based on predefined measurement data. If predefined plane not found
     * in the default measurement planes, the first measurementplane is selected.
     */
    private static MeasurementPlaneSelection getPlaneSelection(PredefinedMeasurementData data, MeasurementPlanes planes) {
        PlaneElement planeElement = data.getPlane();
        MeasurementPlane plane = planes.getPlane(planeElement);
        
        if (plane == null) {
            // Falls back to the first of the world's measurement planes when the predefined plane
            // is not among them; orientation and offset still come from the data.
            plane = planes.getFirst();
        }
        
        OrientationElement orientationElement = data.getOrientation();
        Double offset = data.getOffset();
        
        return new MeasurementPlaneSelection(plane, orientationElement, offset);
    }
}
