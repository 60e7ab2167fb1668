/*
 * Resolves measurement points in the current configuration and drives their on-screen visuals.
 * Point-level calls look up a component id in the configuration, follow a role path from it with
 * navigateRolePath, and read that path component's MeasurementPoints. Show, hide, select and
 * set-active then act on the VisualMeasurementPoint paired with the chosen point, while getCoord
 * asks the path component for the placement of the point's plug. showAll and hideAll work on whole
 * components and all their descendants instead of a path. The Configuration is the only held
 * state, so every call sees its current contents; a component that has gone away is logged at info
 * level and gives null, an empty list or no action.
 */
package com.milaren.core.state.measurement;

import com.milaren.core.ComponentState;
import com.milaren.core.api.Component;
import com.milaren.core.api.Configuration;
import com.milaren.util.geometry.CoordSys;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeasurementPointHelper {

    private static final Logger logger =
        LoggerFactory.getLogger("com.milaren.core.state.measurement.MeasurementPointHelper");

    /**
     * Every lookup resolves ids against this at call time and nothing is cached, so a removed
     * component is noticed on the next call.
     */
    private final Configuration configuration;

    public MeasurementPointHelper(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * Null when the path component or the point id cannot be found, so callers need a single null
     * check.
     */
    private MeasurementPoint getPoint(
        MeasurementElement component,
        MeasurementElement path,
        MeasurementElement pointElement
    ) {
        MeasurementPoints points = getPointsForPath(component.getId(), path.getId());
        return points == null ? null : points.getPoint(pointElement.getId());
    }

    /**
     * Both the point and its path component must resolve, or the result is null. The placement
     * comes from the path component for the id of the point's plug, with 0 as the second argument,
     * the same call StaticMeasurement makes for its from-plug.
     */
    public CoordSys getCoord(
        MeasurementElement component,
        MeasurementElement path,
        MeasurementElement pointElement
    ) {
        MeasurementPoint point = getPoint(component, path, pointElement);
        ComponentState pathComponent = getPathComponent(component.getId(), path.getId());
        if (point == null || pathComponent == null) {
            return null;
        }
        return pathComponent.getPlugPlacement(point.getPlug().getID(), 0);
    }

    /**
     * Returns an empty list, never null, for null arguments or an unresolved path; otherwise a
     * fresh list of PointElement ids in the HashMap order of MeasurementPoints.
     */
    @Deprecated
    public List<MeasurementElement> getPoints(MeasurementElement component, MeasurementElement path) {
        if (component == null || path == null) {
            return Collections.emptyList();
        }
        MeasurementPoints points = getPointsForPath(component.getId(), path.getId());
        if (points == null) {
            return Collections.emptyList();
        }
        return points.getPointElements();
    }

    /**
     * First step of each path-level operation: null when either the component or the role path
     * cannot be resolved, after getPathComponent has logged why.
     */
    private MeasurementPoints getPointsForPath(String componentId, String path) {
        ComponentState pathComponent = getPathComponent(componentId, path);
        if (pathComponent == null) {
            return null;
        }
        return pathComponent.getMeasurementPoints();
    }

    /**
     * Two-stage lookup: the id is looked up in the configuration, then the role path is followed
     * from that component with false as the second navigateRolePath argument. Each failed stage
     * logs at info level and returns null instead of throwing, treating the component as possibly
     * removed, as the log text says.
     */
    private ComponentState getPathComponent(String componentId, String path) {
        Component component = configuration.getComponent(componentId);
        if (component == null) {
            logger.info(
                "Could not get component object for component id '{}'. " +
                    "Component might no longer exist.",
                componentId
            );
            return null;
        }
        // The navigation result is cast, so it must be a ComponentState or a ClassCastException
        // follows.
        ComponentState pathComponent = (ComponentState) component.navigateRolePath(path, false);
        if (pathComponent == null) {
            logger.info(
                "Could not get pathComponent object for component id '{}'. " +
                    "Component might no longer exist.",
                component
            );
            return null;
        }
        return pathComponent;
    }

    /**
     * Shows every point on the resolved path at once; an unresolved path leaves everything
     * unchanged.
     */
    @Deprecated
    public void show(MeasurementElement component, MeasurementElement path) {
        MeasurementPoints points = getPointsForPath(component.getId(), path.getId());
        if (points != null) {
            points.showAll();
        }
    }

    /**
     * Null entries in the array are skipped, an empty call does nothing, and each component is
     * handled independently.
     */
    public void showAll(ComponentElement... components) {
        for (ComponentElement component : components) {
            if (component != null) {
                showOrHideAll(component, true);
            }
        }
    }

    public void hideAll(ComponentElement... components) {
        for (ComponentElement component : components) {
            if (component != null) {
                showOrHideAll(component, false);
            }
        }
    }

    /**
     * Works on the component itself, not on a role path: the component found by id is cast to
     * ComponentState, its own points are shown or hidden, then those of every descendant. The
     * point counts are summed only for the debug log; for example, 2 own points and descendants
     * holding 3 and 0 give a total of 5.
     */
    private void showOrHideAll(ComponentElement component, boolean show) {
        String id = component.getId();
        ComponentState c = (ComponentState) configuration.getComponent(id);
        // The same action word feeds the debug line and the info line that reports a skipped
        // action.
        String action = show ? "SHOWING": "HIDING";
        logger.debug("{} all points for component {}", action, c);
        if (c == null) {
            logger.info(
                "Could not get component object for component id '{}'. " +
                    "Component might no longer exist. ({} was not performed)", id, action
            );
        } else {
            MeasurementPoints points = c.getMeasurementPoints();
            if (show) {
                points.showAll();
            } else {
                points.hideAll();
            }
            int componentMeasurementPoints = points.getPointElements().size();
            int subComponentMeasurementPoints = 0;
            // Each descendant is cast to ComponentState before its points are read.
            for (Component comp : c.getDescendants()) {
                ComponentState subComponent = (ComponentState) comp;
                MeasurementPoints subPoints = subComponent.getMeasurementPoints();
                if (show) {
                    subPoints.showAll();
                } else {
                    subPoints.hideAll();
                }
                subComponentMeasurementPoints += subPoints.getPointElements().size();
            }
            logger.debug("Total points found: {}", componentMeasurementPoints + subComponentMeasurementPoints);
        }
    }

    /**
     * @deprecated Use {@link #show(MeasurementPointSelection)} instead.
     */
    @Deprecated
    public void show(MeasurementElement component, MeasurementElement path, MeasurementElement pointElement) {
        MeasurementPoints points = getPointsForPath(component.getId(), path.getId());
        if (points == null) {
            return;
        }
        MeasurementPoint point = points.getPoint(pointElement.getId());
        VisualMeasurementPoint visual = points.getVisual(point);
        visual.show();
    }

    /**
     * Resolves the selection's component and path, then shows only the selected point's visual; an
     * unresolved path changes nothing.
     */
    public void show(MeasurementPointSelection selection) {
        MeasurementPoints points = getPointsForPath(selection.getComponent().getId(), selection.getPath().getId());
        if (points != null) {
            MeasurementPoint point = points.getPoint(selection.getPoint().getId());
            VisualMeasurementPoint visual = points.getVisual(point);
            visual.show();
        }
    }

    /**
     * Hides all points on the resolved path, the counterpart of the two-argument show.
     */
    @Deprecated
    public void hide(MeasurementElement component, MeasurementElement path) {
        MeasurementPoints points = getPointsForPath(component.getId(), path.getId());
        if (points != null) {
            points.hideAll();
        }
    }

    /**
     * @deprecated Use {@link #hide(MeasurementPointSelection)} instead.
     */
    @Deprecated
    public void hide(MeasurementElement component, MeasurementElement path, MeasurementElement pointElement) {
        MeasurementPoints points = getPointsForPath(component.getId(), path.getId());
        if (points == null) {
            return;
        }
        MeasurementPoint point = points.getPoint(pointElement.getId());
        VisualMeasurementPoint visual = points.getVisual(point);
        visual.hide();
    }

    /**
     * Counterpart of show(MeasurementPointSelection): hides only the visual of the selected point.
     */
    public void hide(MeasurementPointSelection selection) {
        MeasurementPoints points = getPointsForPath(selection.getComponent().getId(), selection.getPath().getId());
        if (points != null) {
            MeasurementPoint point = points.getPoint(selection.getPoint().getId());
            VisualMeasurementPoint visual = points.getVisual(point);
            visual.hide();
        }
    }

    /**
     * @deprecated Use {@link #unSelect(MeasurementPointSelection)} instead.
     */
    @Deprecated
    public void unSelect(MeasurementElement component, MeasurementElement path, MeasurementElement pointElement) {
        MeasurementPoints points = getPointsForPath(component.getId(), path.getId());
        if (points == null) {
            return;
        }
        MeasurementPoint point = points.getPoint(pointElement.getId());
        VisualMeasurementPoint visual = points.getVisual(point);
        visual.unSelect();
    }

    /**
     * With select false, selectOrUnselect clears the highlight and ignores its fromColor flag.
     */
    public void unSelect(MeasurementPointSelection selection) {
        selectOrUnselect(selection, false, true);
    }


    /**
     * @deprecated Use {@link #selectAsFrom(MeasurementPointSelection)} instead.
     */
    @Deprecated
    public void select(MeasurementElement component, MeasurementElement path, MeasurementElement pointElement) {
        MeasurementPoints points = getPointsForPath(component.getId(), path.getId());
        if (points == null) {
            return;
        }
        MeasurementPoint point = points.getPoint(pointElement.getId());
        VisualMeasurementPoint visual = points.getVisual(point);
        visual.selectAsFromPoint();
    }

    /**
     * selectAsFrom and selectAsTo differ only in fromColor, which picks the from-point or the
     * to-point highlight.
     */
    public void selectAsFrom(MeasurementPointSelection selection) {
        selectOrUnselect(selection, true, true);
    }

    public void selectAsTo(MeasurementPointSelection selection) {
        selectOrUnselect(selection, true, false);
    }

    /**
     * A selection missing its component, path or point is ignored without logging; of the
     * selection-based methods here, only this one checks all three. An unresolved path is logged
     * with the selection's component id.
     */
    private void selectOrUnselect(MeasurementPointSelection selection, boolean select, boolean fromColor) {
        if (selection.getComponent() == null || selection.getPath() == null || selection.getPoint() == null) {
            return;
        }
        ComponentState component = (ComponentState) configuration.getComponent(selection.getComponent().getId());
        component = getPathComponent(selection.getComponent().getId(), selection.getPath().getId());
        if (component == null) {
            logger.info(
                "Could not get component object for component id '{}'. " +
                    "Component might no longer exist.",
                selection.getComponent().getId()
            );
        } else {
            MeasurementPoints points = component.getMeasurementPoints();
            MeasurementPoint point = points.getPoint(selection.getPoint().getId());
            VisualMeasurementPoint visual = points.getVisual(point);
            // select chooses between the two highlights by fromColor; with select false the point
            // is unselected whatever fromColor holds.
            if (select) {
                if (fromColor) {
                    visual.selectAsFromPoint();
                } else {
                    visual.selectAsToPoint();
                }
            } else {
                visual.unSelect();
            }
        }
    }

    public void setActiveAsFrom(MeasurementPointSelection selection) {
        setActive(selection, true);
    }

    public void setActiveAsTo(MeasurementPointSelection selection) {
        setActive(selection, false);
    }

    /**
     * Resolves the selection's path component and marks the selected point's visual as the active
     * from- or to-point; an unresolved path returns here after getPathComponent has logged.
     */
    private void setActive(MeasurementPointSelection selection, boolean from) {
        ComponentState component = (ComponentState) configuration.getComponent(
            selection.getComponent().getId()
        );
        component = getPathComponent(selection.getComponent().getId(), selection.getPath().getId());
        if (component == null) {
            return;
        }
        MeasurementPoints points = component.getMeasurementPoints();
        MeasurementPoint point = points.getPoint(selection.getPoint().getId());
        VisualMeasurementPoint visual = points.getVisual(point);
        if (from) {
            visual.setActiveAsFromPoint();
        } else {
            visual.setActiveAsToPoint();
        }
    }

    /**
     * Unpacks the selection and delegates to the element-based getCoord, so null comes back under
     * the same conditions.
     */
    public CoordSys getCoord(MeasurementPointSelection m) {
        MeasurementElement component = m.getComponent();
        MeasurementElement path = m.getPath();
        MeasurementElement point = m.getPoint();
        return getCoord(component, path, point);
    }

}
