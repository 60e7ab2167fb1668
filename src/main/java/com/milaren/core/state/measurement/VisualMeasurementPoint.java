/*
 * Contract for a pickable measurement point's visual: show or hide it, mark it as the selected or
 * active from- or to-point, and query that state.
 */
package com.milaren.core.state.measurement;

import com.milaren.util.Pickable;

public interface VisualMeasurementPoint extends Pickable
{

	public void show();

	public void hide();

	public void selectAsFromPoint();

	public void selectAsToPoint();

	public void unSelect();

	public boolean isShowing();

	public boolean isSelected();

	public void setActiveAsFromPoint();

	public void setActiveAsToPoint();
}
