/*
 * Places the three line pieces of a measurement (from, length, to) and an optional label inside
 * one visual component. show asks a VisualMeasurementCalculator for one coordinate system per
 * piece. Each piece is then expressed in a frame that undoes fromCoord's rotation, and the
 * component is shown. The five-argument show sets the label text first and then hands off to the
 * four-argument one.
 */
package com.milaren.core.state.measurement;

import com.milaren.core.state.measurement.plane.MeasurementPlane;
import com.milaren.util.geometry.CoordSys;
import com.milaren.util.geometry.Matrix3f;
import com.milaren.util.geometry.Rotation;
import com.milaren.util.geometry.Vector3f;
import com.milaren.visual.ShapeNode;
import com.milaren.visual.TransformNode;
import com.milaren.visual.VisualHandle;
import com.milaren.visual.component.VisualComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VisibleMeasurement implements VisualMeasurement {
    private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.state.measurement.VisibleMeasurement");
	private final VisualComponent visualComponent;
	private final VisualHandle from;
	private final VisualHandle to;
	private final VisualHandle length;
	private final VisualHandle label;
	/**
	 * May be null, in which case show does not place the label at all.
	 */
	private final VisualHandle placeLabel;


	public VisibleMeasurement(VisualComponent visualComponent, VisualHandle from, VisualHandle to,
			VisualHandle length, VisualHandle placeLabel, VisualHandle label) {
		this.visualComponent = visualComponent;
		this.from = from;
		this.to = to;
		this.length = length;
        this.placeLabel = placeLabel;
		this.label = label;
	}

	@Override
	public void hide() {
        visualComponent.hide();
	}

    @Override
    public void show(Measurement measurement, Double dist, CoordSys fromCoord, CoordSys toCoord, String text) {
        setLabelText(text);
        show(measurement, dist, fromCoord, toCoord);
    }

    @Override
	public void show(Measurement measurement, Double dist, CoordSys fromCoord, CoordSys toCoord) {

        MeasurementPlane plane = measurement.getPlane();
        Double offset = measurement.getOffset();
        boolean horizontal = measurement.isHorizontal();

		VisualMeasurementCalculator c = new VisualMeasurementCalculator(plane, horizontal, offset, dist, fromCoord, toCoord);
		CoordSys fromTransformation = c.getFrom();
		CoordSys lengthTransformation = c.getLength();
		CoordSys toTransformation = c.getTo();
        CoordSys labelTransformation = c.getLabel();

		// Built once and passed to every piece, so all of them are counter-rotated by the same
		// amount.
		Rotation nil = resetRotation(fromCoord.getRotation());

		setTransformation(from, nil, fromTransformation);
		setTransformation(length, nil, lengthTransformation);
		setTransformation(to, nil, toTransformation);

        if (placeLabel != null) {
            setTransformation(placeLabel, nil, labelTransformation);
        }

        visualComponent.show();
	}

    @Override
    public void setLabelText(String text) {
        // A null label handle is tolerated: the text is dropped and the call is only logged at
        // info level.
        if (label != null) {
            ShapeNode labelnode = (ShapeNode)label.getNode();
            labelnode.setText(text);
        } else {
            logger.info("Tried to set label text, but label did not exist.");
        }
    }

    /**
     * The position is rotated by the inverse matrix before it becomes the translation. The node
     * rotation is the inverse times c's rotation. Both therefore end up relative to the from
     * frame; the scale is taken from c.getCenter().
     */
    private void setTransformation(VisualHandle handle, Rotation nil, CoordSys c) {
		TransformNode node = (TransformNode)handle.getNode();

		Matrix3f mNil = new Matrix3f(nil);

		Vector3f tNil = mNil.mul(c.getPosition());

		Matrix3f mC = new Matrix3f(c.getRotation());
		Matrix3f mCombine = new Matrix3f();
		mCombine.mul(mNil, mC);

		Rotation r = new Rotation(mCombine);

		node.setRotation(r);
		node.setTranslation(tNil);
		node.setScale(c.getCenter());
	}

	/**
	 * Copies the rotation and negates its angle, which gives the same axis turned the other way;
	 * for example, 30 degrees about an axis becomes -30 degrees.
	 */
	private Rotation resetRotation(Rotation rotation) {
		Rotation nil = new Rotation(rotation);
		nil.setAngle(-rotation.getAngle());
		return nil;
	}
}
