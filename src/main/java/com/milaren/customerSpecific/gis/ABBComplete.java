package com.milaren.customerSpecific.gis;

import com.milaren.core.api.Component;
import com.milaren.core.api.StateControl;
import com.milaren.core.complete.CompleterSkeleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for ABB completers.
 */
public abstract class ABBComplete extends CompleterSkeleton {

    private static final Logger logger = LoggerFactory.getLogger("com.milaren.customerSpecific.gis.ABBComplete");

    public static final String ROLE_BBLEFT = "connection_left";
    public static final String ROLE_BBRIGHT = "connection_right";
    /**
     * These hold the same strings as the busbar roles, so bays and busbars are linked through
     * identical role names.
     */
    public static final String ROLE_BAYLEFT = "connection_left";
    public static final String ROLE_BAYRIGHT = "connection_right";
    public static final String TYPE_GIS = "gis";
    public static final String TOA_BAYHOLDER = "holder.bay";
    public static final String TOA_BUSBARHOLDER = "holder.bus";
    /**
     * Indexed by DIR_RIGHT (0) and DIR_LEFT (1).
     */
    public static final String[] DIRECTION_NAME = new String[] { "right", "left" };
    public static final int DIR_RIGHT = 0;
    public static final int DIR_LEFT = 1;

    /**
     * Get the neighbouring busbar or bay on the given side of the passed unit.
     * 
     * @param prevUnit previous busbar or bay
     * @param direction which side the one should be on
     * @return the neighbour, or {@code null} if there is none
     */
    public Component getNeighbour(Component prevUnit, int direction) {
        String bbRole = ROLE_BBRIGHT;
        String bhRole = ROLE_BAYRIGHT;

        // Any value other than DIR_LEFT walks right.
        if (direction == DIR_LEFT) {
            bbRole = ROLE_BBLEFT;
            bhRole = ROLE_BAYLEFT;
        }

        String role = null;
        // Bay holder is tested first, so a component of both types follows bbRole. Any other type
        // logs an error and returns null, which ends every walk.
        if (prevUnit.isTypeOfActor(TOA_BAYHOLDER))
            role = bbRole;
        else if (prevUnit.isTypeOfActor(TOA_BUSBARHOLDER))
            role = bhRole;
        else {
            logger.error("Called with wrong toa : {}", prevUnit.getTypeOfActor());
            return null;
        }

        return navigate(prevUnit, role);
    }

    public Component navigate(Component comp, String roleid) {
        // A missing role is logged and gives null, which the search loops treat as the end of the
        // chain.
        if (!comp.getStateVector().existRole(roleid)) {
            logger.error("role '{}' not found on {}", roleid, comp);
            return null;
        }
        return comp.getStateVector().getRole(roleid).getComponentValue();
    }

    /**
     * Get the single instance of the gis component.
     * 
     * @return the gis
     */
    public Component getGISComponent() {
        // Returns the first component whose type id equals "gis" exactly, case-sensitively; any
        // later ones are ignored.
        for (Object element : getConfiguration().getAllComponents()) {
            Component comp = (Component) element;
            if (comp.getTypeID().equals(TYPE_GIS)) {
                return comp;
            }
        }
        logger.error("No gis component found");
        return null;
    }

    /**
     * Get the leftmost bay, equivalent to {@link #getLastComponent(String, int)}
     * with left direction and the {@link #TOA_BAYHOLDER}.
     * 
     * @see #getLastComponent(String, int, String, String, boolean)
     * @return leftmost bay
     */
    public Component getLeftmostBay() {
        return getLastComponent(TOA_BAYHOLDER, DIR_LEFT);
    }

    /**
     * Get the rightmost bay, equivalent to {@link #getLastComponent(String, int)}
     * with right direction and the {@link #TOA_BAYHOLDER}.
     * 
     * @see #getLastComponent(String, int, String, String, boolean)
     * @return rightmost bay
     */
    public Component getRightmostBay() {
        return getLastComponent(TOA_BAYHOLDER, DIR_RIGHT);
    }

    /**
     * Get the leftmost busbar, equivalent to {@link #getLastComponent(String, int)}
     * with left direction and the {@link #TOA_BUSBARHOLDER}.
     * 
     * @see #getLastComponent(String, int, String, String, boolean)
     * @return leftmost busbar
     */
    public Component getLeftmostBusbar() {
        return getLastComponent(TOA_BUSBARHOLDER, DIR_LEFT);
    }

    /**
     * Get the rightmost busbar, equivalent to {@link #getLastComponent(String, int)}
     * with right direction and the {@link #TOA_BUSBARHOLDER}.
     * 
     * @see #getLastComponent(String, int, String, String, boolean)
     * @return rightmost busbar
     */
    public Component getRightmostBusbar() {
        return getLastComponent(TOA_BUSBARHOLDER, DIR_RIGHT);
    }

    /**
     * Get the last instance of a component of a specific type traveling in a
     * direction. Starts by searching for the gis object, from which this method
     * then searches.
     * 
     * @param toa type to search for
     * @param direction direction to search in
     * @return component found last
     */
    public Component getLastComponent(String toa, int direction) {
        return getLastComponent(getGISComponent(), toa, direction);
    }

    /**
     * Get the last instance of a component of a specific type traveling in a
     * direction.
     * 
     * @param base base search from this
     * @param toa type to search for
     * @param direction direction to search in
     * @return component found last
     */
    public Component getLastComponent(Component base, String toa, int direction) {
        // Unlike getFirstComponent, this returns the base itself when nothing along the chain
        // matches. For example, starting at the gis with no bay holders returns the gis component.
        Component firstBay = base;
        if (firstBay == null) {
            return null;
        }

        Component neighbour = firstBay;
        // The walk ends only when getNeighbour returns null, so the connection roles must form a
        // chain that ends.
        while (null != neighbour) {
            if (neighbour.isTypeOfActor(toa)) {
                firstBay = neighbour;
            }
            // Keeps walking past matches, so the farthest match wins.
            neighbour = getNeighbour(neighbour, direction);
        }

        return firstBay;
    }

    /**
     * Get the last instance of a component of a specific type traveling in a
     * direction. Matching against a control, {@link #getLastComponent(String, int, String, String, boolean)}.
     * Starts by searching for the gis object, from which this method
     * then searches.
     * 
     * @param toa type to search for
     * @param direction direction to search in
     * @param control which control to match on
     * @param value match this value on said control
     * @param equal if {@code true} search for equality, otherwise for unequality
     * @return component found last
     */
    public Component getLastComponent(String toa, int direction, String control, String value, boolean equal) {
        return getLastComponent(getGISComponent(), toa, direction, control, value, equal);
    }

    /**
     * Get the last instance of a component of a specific type traveling in a
     * direction, matching against a control, {@link #getLastComponent(String, int, String, String, boolean)}.
     * 
     * @param base base search from this
     * @param toa type to search for
     * @param direction direction to search in
     * @param control which control to match on
     * @param value match this value on said control
     * @param equal if {@code true} search for equality, otherwise for unequality
     * @return component found last
     */
    public Component getLastComponent(Component base, String toa, int direction, String control, String value,
            boolean equal) {
        Component firstBay = base;
        if (firstBay == null) {
            return null;
        }

        StateControl ctrl;

        Component neighbour = firstBay;
        while (null != neighbour) {
            if (neighbour.isTypeOfActor(toa)) {
                // Every component of the matching type must have this control. The comparison uses
                // the value ID and ignores case.
                ctrl = neighbour.getStateVector().getControl(control);
                if (equal && ctrl.getValue().getID().equalsIgnoreCase(value))
                    firstBay = neighbour;
                else if (!equal && !ctrl.getValue().getID().equalsIgnoreCase(value))
                    firstBay = neighbour;
            }
            neighbour = getNeighbour(neighbour, direction);
        }

        return firstBay;
    }

    /**
     * Get the next instance of a component of a specific type traveling in a
     * direction. Starts by searching for the gis object, from which this method
     * then searches.
     * 
     * @param toa type to search for
     * @param direction direction to search in
     * @return next component
     */
    public Component getFirstComponent(String toa, int direction) {
        return getFirstComponent(getGISComponent(), toa, direction);
    }

    /**
     * Get the next instance of a component of a specific type traveling in a
     * direction.
     * 
     * @param base base search from this
     * @param toa type to search for
     * @param direction direction to search in
     * @return next component
     */
    public Component getFirstComponent(Component base, String toa, int direction) {
        // Returns null when nothing matches, unlike getLastComponent, which falls back to base.
        Component firstBay = base;
        if (firstBay == null) {
            return null;
        }

        // The base itself is tested first, so a matching base is returned unchanged.
        while (null != firstBay) {
            if (firstBay.isTypeOfActor(toa)) {
                return firstBay;
            }
            firstBay = getNeighbour(firstBay, direction);
        }

        return null;
    }

    /**
     * Get the next instance of a component of a specific type traveling in a
     * direction, matching against a control, {@link #getFirstComponent(String, int, String, String, boolean)}.
     * Starts by searching for the gis object, from which this method
     * then searches.
     * 
     * @param toa type to search for
     * @param direction direction to search in
     * @param control which control to match on
     * @param value match this value on said control
     * @param equal if {@code true} search for equality, otherwise for unequality
     * @return next component
     */
    public Component getFirstComponent(String toa, int direction, String control, String value, boolean equal) {
        return getFirstComponent(getGISComponent(), toa, direction, control, value, equal);
    }

    /**
     * Get the next instance of a component of a specific type traveling in a
     * direction, matching against a control, {@link #getFirstComponent(String, int, String, String, boolean)}.
     * 
     * @param base base search from this
     * @param toa type to search for
     * @param direction direction to search in
     * @param control which control to match on
     * @param value match this value on said control
     * @param equal if {@code true} search for equality, otherwise for unequality
     * @return next component
     */
    public Component getFirstComponent(Component base, String toa, int direction, String control, String value,
            boolean equal) {
        Component firstBay = base;
        if (firstBay == null)
            return null;

        StateControl ctrl;

        // Stops at the nearest match; components of other types are stepped over.
        while (null != firstBay) {
            if (firstBay.isTypeOfActor(toa)) {
                ctrl = firstBay.getStateVector().getControl(control);
                if (equal && ctrl.getValue().getID().equalsIgnoreCase(value))
                    return firstBay;
                else if (!equal && !ctrl.getValue().getID().equalsIgnoreCase(value))
                    return firstBay;
            }
            firstBay = getNeighbour(firstBay, direction);
        }

        return null;
    }

}
