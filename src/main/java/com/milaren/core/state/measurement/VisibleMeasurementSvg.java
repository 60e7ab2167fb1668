/*
 * Draws a measurement as SVG elements: two offset lines, a measurement line with optional end
 * markers, and an optional text label, by writing xml: attributes for coordinates, style, markers
 * and text anchor onto the nodes. show gets a rotation and 2D line endpoints for each piece from
 * VisualMeasurementCalculator, and counter-rotates each piece by the inverse of the from
 * coordinate system's rotation. Line lengths depend on the stroke width parsed from the
 * measurement line's CSS. The offset lines are stretched by a marker-sized extension, and the
 * measurement line is inset unless the marker is NONE. The label is moved 5 units and given a text
 * anchor chosen by orientation and by the sign of the offset.
 */
package com.milaren.core.state.measurement;

import com.milaren.core.proto.MeasurementStyleData;
import com.milaren.core.state.measurement.plane.MeasurementPlane;
import com.milaren.util.Pair;
import com.milaren.util.geometry.CoordSys;
import com.milaren.util.geometry.Matrix3f;
import com.milaren.util.geometry.Rotation;
import com.milaren.visual.ShapeNode;
import com.milaren.visual.TransformNode;
import com.milaren.visual.VisualHandle;
import com.milaren.visual.VisualNode;
import com.milaren.visual.component.VisualComponent;

import java.awt.geom.Point2D;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VisibleMeasurementSvg implements VisualMeasurement {
    private static final Logger logger = LoggerFactory.getLogger(VisibleMeasurementSvg.class);

    /** Ratio of offset/marker start to size of marker, ie where the lines and the marker should intersect. */
    private static final double MARKER_LINE_RATIO = 3;
    /** Zero point of marker, as set by marker refX value. */
    private static final double MARKER_REFX = 11;
    /** Height of marker, as defined in marker markerHeight tag. */
    private static final double MARKER_HEIGHT = 6;

    private final VisualComponent visualComponent;
    private final VisualHandle from;
    private final VisualHandle to;
    private final VisualHandle length;
    private final VisualHandle label;
    private final VisualHandle placeLabel;
    /**
     * Supplies the CSS strings for the offset lines, the measurement line and the text, plus the
     * marker kind.
     */
    private final MeasurementStyleData style;


    public VisibleMeasurementSvg(VisualComponent visualComponent, VisualHandle from, VisualHandle to,
                                 VisualHandle length, VisualHandle placeLabel, VisualHandle label, MeasurementStyleData measurement) {
        this.visualComponent = visualComponent;
        this.from = from;
        this.to = to;
        this.length = length;
        this.placeLabel = placeLabel;
        this.label = label;
        this.style = measurement;
    }

    @Override
    public void hide() {
        visualComponent.hide();
    }

    @Override
    public void show(Measurement measurement, Double dist, CoordSys fromCoord,
                     CoordSys toCoord, String text) {
        setLabelText(text);
        show(measurement, dist, fromCoord, toCoord);
    }

    @Override
    public void show(Measurement measurement, Double dist, CoordSys fromCoord,
                     CoordSys toCoord) {

        MeasurementPlane plane = measurement.getPlane();
        Double offset = measurement.getOffset();
        boolean horizontal = measurement.isHorizontal();

        VisualMeasurementCalculator c = new VisualMeasurementCalculator(plane, horizontal, offset, dist, fromCoord, toCoord);

        Rotation nil = resetRotation(fromCoord.getRotation());


        // Set all the rotations:

        double strokeWidth = getStrokeWidth(style.measurementLineStyle);
        // Offset lines reach past the measurement line by the marker height scaled to the stroke;
        // with stroke width 2 this is 6 * 2 / 3 = 4.
        double extension = MARKER_HEIGHT * strokeWidth / MARKER_LINE_RATIO;

        // From
        setRotation(from, nil, c.getFrom());
        setStyle(from, style.offsetLineStyle);
        Pair<Point2D, Point2D> pFrom = c.getFromCoords(extension);
        setLineCoords(from, pFrom);

        // Length/middle
        setRotation(length, nil, c.getLength());
        setStyle(length, style.measurementLineStyle);
        // Stays 0 when the marker is NONE, so the measurement line then runs all the way between
        // the offset lines; setMarker below is called for every marker value.
        double offsetLinesOffset = 0.0;
        if (style.marker != MeasurementStyleData.Marker.NONE) {
            offsetLinesOffset = getOffset(strokeWidth);
        }
        setMarker(length, style.marker);
        Pair<Point2D, Point2D> pLength = c.getLengthCoords(offsetLinesOffset);
        setLineCoords(length, pLength);

        // To
        setRotation(to, nil, c.getTo());
        setStyle(to, style.offsetLineStyle);
        Pair<Point2D, Point2D> pTo = c.getToCoords(extension);
        setLineCoords(to, pTo);

        // The text style is applied on every show, whether or not placeLabel exists.
        if (label != null) {
            setStyle(label, style.textStyle);
        }

        // Label points and placements
        if (placeLabel != null) {
            setRotation(placeLabel, nil, c.getLabel());
            Point2D labelCoords = c.getLabelCoord();

            // The sign of fromOffset decides which side of a vertical measurement the label goes
            // on.
            setLabelCoord(labelCoords, c.getFromOffset(), horizontal);
        }
        
        visualComponent.show();
    }

    /**
     * Extract stroke-width of a CSS style string.
     *
     * @param cssStyle Style string to get stroke width from.
     * @return The value of stroke width, or 1 if none was found.
     */
    private double getStrokeWidth(String cssStyle) {
        if (cssStyle != null && cssStyle.contains("stroke-width")) {
            // Matches digits with an optional decimal part directly after the colon, then any unit
            // letters and an optional semicolon. For example, "stroke-width:1.5px;" yields 1.5,
            // while "stroke-width: 2", with a space, is not matched and falls back to 1.0.
            Pattern p = Pattern.compile("stroke-width\\:((\\d*\\.)?\\d+)\\w*\\;?");
            Matcher m = p.matcher(cssStyle);

            if (m.find() && m.groupCount() > 0) {
                return Double.parseDouble(m.group(1));
            } else {
                logger.warn("Stroke width was present in style but pattern did not find a value.");
            }

        }

        return 1.0;
    }

    private double getOffset(double strokeWidth) {
        // With refX 11 and ratio 3 the inset is 11/3, about 3.67 per unit of stroke width, so
        // about 7.33 for stroke width 2.
        double offsetPoint = MARKER_REFX / MARKER_LINE_RATIO;

        double offset = offsetPoint * strokeWidth;

        return offset;
    }

    /** Sets markers on an element. */
    private void setMarker(VisualHandle h, MeasurementStyleData.Marker marker) {
        VisualNode n = h.getNode();

        // Writes references of the form url(#name) that point to the named start and end marker
        // definitions.
        n.getField("xml:marker-start", null).setValue("url(#"+ marker.startMarker +")");
        n.getField("xml:marker-end", null).setValue("url(#"+ marker.endMarker +")");
    }


    /** Sets the style as a {@code xml:style} attribute. */
    private void setStyle(VisualHandle h, String cssStyle) {
        // A null style leaves the node's existing style attribute untouched.
        if (cssStyle != null) {
            VisualNode n = h.getNode();

            n.getField("xml:style", null).setValue(cssStyle);
        }
    }

    /** Set start and stop points of a line. */
    private void setLineCoords(VisualHandle h, Pair<Point2D, Point2D> points) {
        VisualNode n = h.getNode();

        // The first point becomes x1/y1 and the second becomes x2/y2.
        n.getField("xml:x1", null).setValue(points.first.getX());
        n.getField("xml:y1", null).setValue(points.first.getY());
        n.getField("xml:x2", null).setValue(points.second.getX());
        n.getField("xml:y2", null).setValue(points.second.getY());
    }


    private void setLabelCoord(Point2D point, float fromOffset, boolean horizontal) {
        VisualNode n = placeLabel.getNode();

        double x = point.getX();
        double y = point.getY();

        // Horizontal labels are raised 5 units whatever the sign of fromOffset and are centred on
        // the point.
        if (horizontal) {
            if (fromOffset < 0.0) {
                y -= 5.0;
            } else {
                y -= 5.0 ;
            }
            n.getField("xml:text-anchor", null).setValue("middle");
        } else {
            // Vertical labels sit 5 units left and are end-anchored for a negative offset,
            // otherwise 5 units right and start-anchored, so the text runs away from the point
            // either way.
            if (fromOffset < 0.0) {
                x -= 5.0 ;
                n.getField("xml:text-anchor", null).setValue("end");
            } else {
                x += 5.0;
                n.getField("xml:text-anchor", null).setValue("start");
            }

        }

        n.getField("xml:x", null).setValue(x);
        n.getField("xml:y", null).setValue(y);
    }

     /* (non-Javadoc)
      * @see com.milaren.core.state.measurement.VisualMeasurement#setLabelText(java.lang.String)
      */
     @Override
    public void setLabelText(String text) {
         // A null label handle drops the text and only logs at info level.
         if (label != null) {
             ShapeNode labelnode = (ShapeNode)label.getNode();
             labelnode.setText(text);
         } else {
             logger.info("Tried to set label text, but label did not exist.");
         }
     }


    /**
     * Unlike VisibleMeasurement, only the rotation is set here; positions reach the nodes through
     * the xml coordinate attributes instead.
     */
    private void setRotation(VisualHandle handle, Rotation nil, CoordSys c) {
        TransformNode node = (TransformNode)handle.getNode();

        Matrix3f mNil = new Matrix3f(nil);
        Matrix3f mC = new Matrix3f(c.getRotation());
        Matrix3f mCombine = new Matrix3f();
        mCombine.mul(mNil, mC);

        Rotation r = new Rotation(mCombine);

        node.setRotation(r);
    }

    /**
     * Copies the rotation with its angle negated, giving the opposite turn about the same axis.
     */
    private Rotation resetRotation(Rotation rotation) {
        Rotation nil = new Rotation(rotation);
        nil.setAngle(-rotation.getAngle());
        return nil;
    }
}
