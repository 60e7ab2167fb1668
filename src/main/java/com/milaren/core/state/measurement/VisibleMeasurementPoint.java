/*
 * Represents one pickable measurement point: it tracks whether the point is shown and selected,
 * and switches its colour feature between a standard look and separate from and to selection
 * looks. init must be called after construction to supply the visual component and colour setter
 * that show, hide and the select methods use. Activating the point as a from or to point starts a
 * flash, whose show step picks the colour according to isFromPoint. unSelect restores the standard
 * colour and shuts the flasher down. Picking the point sends a MEASUREMENT_POINT_SELECTED event
 * with this point's id to the component's world.
 */
package com.milaren.core.state.measurement;

import com.milaren.core.api.Component;
import com.milaren.core.event.PickEvent;
import com.milaren.core.event.PickType;
import com.milaren.core.proto.Feature;
import com.milaren.visual.FeatureEffectSetter;
import com.milaren.visual.component.NewFlasher;
import com.milaren.visual.component.VisualComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VisibleMeasurementPoint implements VisualMeasurementPoint {
    private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.state.measurement.VisibleMeasurementPoint");
	private VisualComponent visualComponent;
	private FeatureEffectSetter colorEffect;

	private final Feature standardColor;
	private final Feature selectedToColor;
	private final Feature selectedFromColor;
	private final Component component;
	private final MeasurementPoint point;
	private boolean showing;
	private boolean selected;


	public VisibleMeasurementPoint(Feature standard, Feature selectedFrom, Feature selectedTo, MeasurementPoint point, Component component) {
		this.standardColor = standard;
		this.selectedFromColor = selectedFrom;
		this.selectedToColor = selectedTo;
        // Missing features are only logged at error level; construction still completes and keeps
        // the null values.
        if (standardColor == null || selectedFromColor == null || selectedToColor == null) {
            logger.error("One or more features was not specified for point '" + point.getId() + "': " +
                    "standardColor=" + standardColor + ", selectedFromColor=" + selectedFromColor + ", selectedToColor=" + selectedToColor);
        }
		this.component = component;
		this.point = point;
	}

	/**
	 * Until this runs, visualComponent and colorEffect are null, so show, hide and the select and
	 * unSelect methods all depend on it.
	 */
	public void init(VisualComponent visualComponent, FeatureEffectSetter colorEffect) {
		this.visualComponent = visualComponent;
		this.colorEffect = colorEffect;
	}

	@Override
	public boolean isShowing() {
		return showing;
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	@Override
	public void show() {
		showing = true;
		visualComponent.show();
	}

	@Override
	public void hide() {
		showing = false;
		visualComponent.hide();
	}

	/**
	 * Read by the flasher's show step and set just before each flash, so the flash colour follows
	 * the most recent activation.
	 */
	boolean isFromPoint;

    /**
     * flashShow sets the from or to selection colour and flashHide sets the standard colour, so
     * successive flash steps switch the point between the two looks.
     */
    NewFlasher<FeatureEffectSetter> f = new NewFlasher<FeatureEffectSetter>(colorEffect) {
        @Override public void flashShow(FeatureEffectSetter fes) {
            if (isFromPoint) {
                colorEffect.setFeature(selectedFromColor);
            } else {
                colorEffect.setFeature(selectedToColor);
            }
        }

        @Override public void flashHide(FeatureEffectSetter fes) {
            colorEffect.setFeature(standardColor);
        }
    };

	@Override
	public void setActiveAsFromPoint() {
		isFromPoint = true;
		f.flash();
	}

	@Override
	public void setActiveAsToPoint() {
		isFromPoint = false;
		f.flash();
	}

	/**
	 * Stops any flashing started by setActiveAsFromPoint or setActiveAsToPoint.
	 */
	private void setInactive() {
        f.shutdown();
	}

	@Override
	public void selectAsFromPoint() {
		selected = true;
		colorEffect.setFeature(selectedFromColor);
	}

	@Override
	public void selectAsToPoint() {
		selected = true;
		colorEffect.setFeature(selectedToColor);
	}

	@Override
	public void unSelect() {
		selected = false;
		colorEffect.setFeature(standardColor);

        setInactive();
	}

	@Override
	public void mouseOver(boolean isOver, double time) {
	}

	@Override
	public void mousePressed(boolean isDown, double time) {
	}

	@Override
	public void pick(double time) {
		// The event carries both the owning component and the point id, so receivers can tell
		// apart points that belong to different components.
		component.getWorld().sendPickEvent(new PickEvent(PickType.MEASUREMENT_POINT_SELECTED, component, point.getId()));
	}

	@Override public String toString() {
		return getClass().getSimpleName() + "[component=" + component + ",point=" + point + "]";
	}
}
