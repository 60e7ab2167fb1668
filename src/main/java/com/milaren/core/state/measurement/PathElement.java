/*
 * Path element whose id drops one leading colon, so ":x" becomes "x".
 */
package com.milaren.core.state.measurement;

public final class PathElement extends MeasurementElement {

    public PathElement(String path) {
        super(path.startsWith(":") ? path.substring(1) : path);
    }

}
