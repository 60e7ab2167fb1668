/*
 * Two shared orientation elements, horizontal and vertical, named by lowercase ids.
 */
package com.milaren.core.state.measurement;

public final class OrientationElement extends MeasurementElement {

    public static final OrientationElement HORIZONTAL
        = new OrientationElement("horizontal");

    public static final OrientationElement VERTICAL
        = new OrientationElement("vertical");

    private OrientationElement(String orientation) {
        super(orientation);
    }

    /**
     * Any string other than exactly "horizontal", including "Horizontal", gives VERTICAL.
     */
    public static OrientationElement valueOf(String orientation) {
        return
            orientation.equals("horizontal") ? HORIZONTAL : VERTICAL;
    }

}
