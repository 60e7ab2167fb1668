/*
 * Contract for drawing a measurement between two coordinate systems, with the label text set
 * separately or through the five-argument show.
 */
package com.milaren.core.state.measurement;

import com.milaren.util.geometry.CoordSys;

public interface VisualMeasurement {
	void hide();

    @Deprecated
	void show(Measurement measurement, Double dist, CoordSys fromCoord, CoordSys toCoord);

    void show(Measurement measurement, Double dist, CoordSys fromCoord, CoordSys toCoord, String labelText);

    void setLabelText(String string);

}
