/*
 * Builds Measurement objects for a component from predefined measurement data keyed by component
 * type id. create walks from the component up through each parent. At every level whose type has
 * definitions, a definition yields a measurement when its from- or to-path, followed from that
 * level, reaches the given component and the other path also resolves. Both point selections are
 * anchored at the defining level, and planes come from the plane helper, falling back to its first
 * plane. Results gather in a field that each create call replaces.
 */
package com.milaren.core.state.measurement;

import com.milaren.core.ComponentMove;
import com.milaren.core.ComponentState;
import com.milaren.core.api.Component;
import com.milaren.core.proto.PredefinedMeasurementData;
import com.milaren.core.state.measurement.plane.MeasurementPlane;
import com.milaren.core.state.measurement.plane.MeasurementPlaneHelper;
import com.milaren.core.state.measurement.plane.MeasurementPlaneSelection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

@Deprecated
public abstract class PredefinedMeasurementCreator {

    /**
     * Keyed by type id; a type without an entry contributes nothing.
     */
    private final Map<String, Collection<PredefinedMeasurementData>> predefined;
    private List<Measurement> result;
    private final MeasurementCalculator calculator;
    private final MeasurementPlaneHelper planeHelper;

    public PredefinedMeasurementCreator(
        final Map<String, Collection<PredefinedMeasurementData>> predefined,
        MeasurementCalculator calculator, MeasurementPlaneHelper planeHelper
    ) {
        this.predefined = predefined;
        this.calculator = calculator;
        this.planeHelper = planeHelper;
    }

    /**
     * Example: for component A with parent B and grandparent C, A's own definitions are tested
     * first, then B's, then C's, each against A, and the list keeps that order.
     */
    public List<Measurement> create(Component component) {
        result = new ArrayList<Measurement>();
        ComponentState c = (ComponentState) component;
        // also for the component it self!
        createFor(c, c);
        while (c.hasParent()) {
            ComponentState parent = (ComponentState) c.getParent();
            // The starting component is always the one matched, so ancestor definitions only add
            // measurements that touch it.
            createFor((ComponentState) component, parent);
            c = parent; // the loop continues
            // with the given component and his parent
        }
        return result;
    }

    private void createFor(
        ComponentState c, 
        ComponentState componentWithDefinition
    ) {
        String typeID = componentWithDefinition.getTypeID();
        if (predefined.containsKey(typeID)) createIfIn(c, componentWithDefinition);
    }

    private void createIfIn(ComponentState c, ComponentState componentWithDefinition) {
        String typeID = componentWithDefinition.getTypeID();
        Collection<PredefinedMeasurementData> data = predefined.get(typeID);
        for (PredefinedMeasurementData each : data) {
            PathElement fromPath = each.getFromPath();
            PathElement toPath = each.getToPath();
            ComponentElement componentElement = new ComponentElement(
                componentWithDefinition
            );
            // Paths are followed from the defining component, not from the component being
            // matched.
            ComponentMove fromPathComponent = (ComponentMove) componentWithDefinition.navigateRolePath(
                fromPath.getId()
            );
            ComponentMove toPathComponent = (ComponentMove) componentWithDefinition.navigateRolePath(
                toPath.getId()
            );
            // A from-side match still needs the to-path to resolve, and a to-side match needs the
            // from-path; otherwise the definition is skipped. When both paths reach the component,
            // only the first branch runs, giving one measurement.
            if (c.equals(fromPathComponent)) {
                if (toPathComponent == null) continue;
                MeasurementPointSelection from = new MeasurementPointSelection(
                    componentElement, fromPath, each.getFromPoint()
                );
                MeasurementPointSelection to = new MeasurementPointSelection(
                    componentElement, toPath, each.getToPoint()
                );
                MeasurementPlaneSelection plane = getPlaneSelection(each);
                result.add(new Measurement(from, to, plane));
            } else if (c.equals(toPathComponent)) {
                if (fromPathComponent == null) continue;
                MeasurementPointSelection from = new MeasurementPointSelection(
                    componentElement, fromPath, each.getFromPoint()
                );
                MeasurementPointSelection to = new MeasurementPointSelection(
                    componentElement, toPath, each.getToPoint()
                );
                MeasurementPlaneSelection plane = getPlaneSelection(each);
                result.add(new Measurement(from, to, plane));
            }
        }
    }

    /**
     * When getPlane returns null the helper's first plane is used; orientation and offset are
     * passed on unchanged.
     */
    private MeasurementPlaneSelection getPlaneSelection(PredefinedMeasurementData data) {
        PlaneElement planeElement = data.getPlane();
        MeasurementPlane plane = planeHelper.getPlane(planeElement);
        if (plane == null)
            plane = planeHelper.getFirst();
        OrientationElement orientationElement = data.getOrientation();
        Double offset = data.getOffset();
        return new MeasurementPlaneSelection(plane, orientationElement, offset);
    }

}
