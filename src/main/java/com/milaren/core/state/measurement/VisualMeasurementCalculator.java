package com.milaren.core.state.measurement;

import com.milaren.core.state.measurement.plane.MeasurementPlane;
import com.milaren.util.Pair;
import com.milaren.util.geometry.CoordSys;
import com.milaren.util.geometry.Rotation;
import com.milaren.util.geometry.Vector3f;

import java.awt.geom.Point2D;

/**
 * Calculates the coordinates for the measurement parts for a single {@link Measurement}
 */
public class VisualMeasurementCalculator
{

	private final MeasurementPlane plane;
	private final float offset;
	private final float dist;
	private final CoordSys fromCoord;
	private final CoordSys toCoord;
	private final boolean isHorizontal;
	private float fromOffset;

	public VisualMeasurementCalculator(final MeasurementPlane plane, final boolean isHorizontal, final Double offset, final Double dist, final CoordSys fromCoord,
			final CoordSys toCoord)
	{
		this.plane = plane;
		this.isHorizontal = isHorizontal;
		// Unboxing means a null offset or dist throws NullPointerException here.
		this.offset = offset.floatValue();
		this.dist = dist.floatValue();
		this.fromCoord = fromCoord;
		this.toCoord = toCoord;
		// Must run after plane, offset and isHorizontal are set, because getScale reads them. With
		// a global offset, fromOffset is the offset minus the from-point's coordinate on the cross
		// axis: offset 10 and from y 4 give 6.
		this.fromOffset = this.plane.isGlobalOffset() ? getScale(this.fromCoord.getPosition()) : this.offset;
	}

	// ------------------------------------------------------------------------------------------
	// FROM

	/**
	 * Get the from-point coordinates of the measurement
	 * @return {@link CoordSys} showing where the measurements from-point should be
	 */
	public CoordSys getFrom()
	{
		final Rotation rotate = getRotation();
		// The scale is kept positive, and a zero offset becomes Float.MIN_NORMAL so the scale
		// vector is never zero.
		float scale = Math.abs(fromOffset);
		if (scale == 0.0f)
		{
			scale = Float.MIN_NORMAL;
		}

		final Vector3f translate = new Vector3f(0.0f, 0.0f, 0.0f);
		final String vAxis = plane.getVerticalAxis();
		final int vPos = asPos(vAxis);
		final String hAxis = plane.getHorizontalAxis();
		final int hPos = asPos(hAxis);

		// Because the scale is the absolute value, a negative offset moves the part to fromOffset
		// instead of mirroring it.
		if (this.fromOffset < 0.0f)
		{
			//flip:
			if (this.isHorizontal)
			{
				translate.setElement(hPos, 0.0f);
				translate.setElement(vPos, this.fromOffset);
			}
			else
			{
				translate.setElement(hPos, this.fromOffset);
				translate.setElement(vPos, 0.0f);
			}
		}
		return new CoordSys(translate, new Vector3f(scale, scale, scale), rotate);
	}

	/**
	 * Get the left-Top and the left-Bottom Coordinate on the svg
	 * @param extension The length how much the from-line should be expanded
	 */
	public Pair<Point2D, Point2D> getFromCoords(final double extension)
	{
		final Point2D from = new Point2D.Double(0, 0);
		final Point2D to = new Point2D.Double(0, 0);
		final float toScale = getToScale();

		if (this.isHorizontal)
		{
			from.setLocation(0, this.fromOffset);
			to.setLocation(0, 0);
		}
		else
		{
			from.setLocation(0, this.fromOffset);
			to.setLocation(0, 0);
		}

		// The extension follows the sign of toScale: fromOffset 6 with extension 2 gives y 4 when
		// toScale is negative and y 8 otherwise.
		if (toScale < 0)
		{
			from.setLocation(0, this.fromOffset - extension);
		}
		else
		{
			from.setLocation(0, this.fromOffset + extension);
		}

		return new Pair<>(from, to);
	}

	/**
	 *
	 * @return The offset of the from-line from the GeoUnit.
	 */
	public float getFromOffset()
	{
		return this.fromOffset;
	}

	// ------------------------------------------------------------------------------------------
	// LENGTH

	/**
	 * Get the length coordinates of the measurement
	 * @return {@link CoordSys} showing where the measurements length-part should be
	 */
	public CoordSys getLength()
	{
		final Rotation rotate = getRotation();
		// A zero dist becomes Float.MIN_NORMAL, the same as the from-part.
		float scale = Math.abs(this.dist);
		if (scale == 0.0f)
		{
			scale = Float.MIN_NORMAL;
		}

		final Vector3f translate = new Vector3f();
		final String vAxis = plane.getVerticalAxis();
		final int vPos = asPos(vAxis);
		final String hAxis = plane.getHorizontalAxis();
		final int hPos = asPos(hAxis);

		// A negative dist shifts the part by dist so it ends at the origin. In the vertical case,
		// a positive dist is the one that gets shifted.
		if (this.isHorizontal)
		{
			//flip when placed 'underneath' the geoUnit
			if (this.dist < 0.0f)
			{
				translate.setElement(hPos, this.dist);
				translate.setElement(vPos, this.fromOffset);
			}
			else
			{
				translate.setElement(hPos, 0.0f);
				translate.setElement(vPos, this.fromOffset);
			}
		}
		else
		{
			//flip when placed 'behind' the geoUnit
			if (this.dist < 0.0f)
			{
				translate.setElement(hPos, this.fromOffset);
				translate.setElement(vPos, 0.0f);
			}
			else
			{
				translate.setElement(hPos, this.fromOffset);
				translate.setElement(vPos, this.dist);
			}
		}

		return new CoordSys(translate, new Vector3f(scale, scale, scale), rotate);
	}

	/**
	 * Get the top and bottom Coordinate of a measurement on the svg
	 * @param offset a offset, which marks how many pixels the labels start and end should be moved
	 */
	public Pair<Point2D, Point2D> getLengthCoords(final double offset)
	{
		final Point2D from = new Point2D.Double(0, 0);
		final Point2D to = new Point2D.Double(0, 0);

		if (this.isHorizontal)
		{
			//flip when placed 'underneath' the geoUnit
			if (this.dist < 0.0f)
			{
				from.setLocation((this.dist + offset), this.fromOffset);
				to.setLocation((0 - offset), this.fromOffset);
			}
			else
			{
				from.setLocation((0 + offset), this.fromOffset);
				to.setLocation((this.dist - offset), this.fromOffset);
			}
		}
		else
		{
			//flip when placed 'left/right' from the geoUnit
			if (this.dist < 0.0f)
			{
				to.setLocation((-this.dist - offset), this.fromOffset);
				from.setLocation((0 + offset), this.fromOffset);
			}
			else
			{
				from.setLocation((-this.dist + offset), this.fromOffset);
				to.setLocation((0 - offset), this.fromOffset);
			}
		}

		return new Pair<>(from, to);
	}

	public Pair<Point2D, Point2D> getLengthCoords()
	{
		return getLengthCoords(0);
	}

	// ------------------------------------------------------------------------------------------
	// TO

	/**
	 * Get the to-point coordinates of the measurement
	 * @return {@link CoordSys} showing where the measurements to-point should be
	 */
	public CoordSys getTo()
	{
		final Rotation rotate = getRotation();
		// The sign of toScale picks the orientation and its magnitude is the part's length. A zero
		// magnitude is replaced by Float.MIN_NORMAL at construction.
		final float toScale = getToScale();
		final float scale = Math.abs(toScale);

		final Vector3f translate = new Vector3f();
		final String vAxis = plane.getVerticalAxis();
		final int vPos = asPos(vAxis);
		final String hAxis = plane.getHorizontalAxis();
		final int hPos = asPos(hAxis);

		if (this.isHorizontal)
		{
			if (toScale < 0.0f)
			{
				// Orientation:
				//        fromOffset/toOffset
				// x fromCoord ___________________
				//           |    ^|
				//       dist|    ||scale
				//           |     v
				//            \___/<- toOffset (=fromOffset+scale)
				//           toCoord
				translate.setElement(hPos, this.dist);
				// scale + fromOffset equals toElement - fromElement, the to-point's position
				// relative to the from-point: fromOffset 2, from 4 and to 10 give 6.
				translate.setElement(vPos, (scale + this.fromOffset));
			}
			else
			{
				// Orientation:
				//  x fromCoord ___
				//           |    |
				//       dist|    |scale
				// toOffset->|___/
				//           toCoord
				translate.setElement(hPos, this.dist);
				translate.setElement(vPos, this.fromOffset);
			}
		}
		else
		{
			if (toScale < 0.0f)
			{
				//  toCoord      x fromCoord
				//    ___       |
				//  |    \scale |dist
				//  |_____\      |
				//  ^toOffset |  |
				//           \___/<- fromOffset
				translate.setElement(hPos, scale + this.fromOffset);
				translate.setElement(vPos, this.dist);

			}
			else
			{
				//           ___
				//  toCoord |    \
				//  ^toOffset scale\___
				//  |__    |dist     |
				//     |   x fromCoord
				//     |___/ <- fromOffset
				translate.setElement(hPos, this.fromOffset);
				translate.setElement(vPos, this.dist);
			}
		}

		return new CoordSys(translate, new Vector3f(scale != 0.0f ? scale : Float.MIN_NORMAL, scale != 0.0f ? scale : Float.MIN_NORMAL, scale != 0.0f ? scale : Float.MIN_NORMAL), rotate);
	}

	/**
	 * Generate a Coordinate on the svg where to draw a measurement toPoint. The point is given as Coordinate with left-bottom
	 * corner
	 * @param extension a offset, which marks how many pixels the length should be expanded
	 */
	public Pair<Point2D, Point2D> getToCoords(final double extension)
	{
		final float toScale = getToScale();
		final float scale = Math.abs(toScale);

		final Point2D from = new Point2D.Double(0, 0);
		final Point2D to = new Point2D.Double(0, 0);

		// In both orientations the line spans fromOffset and the to-point's relative position, and
		// from always gets the larger y.
		if (this.isHorizontal)
		{
			if (toScale < 0.0f)
			{
				// Orientation:
				//        fromOffset/toOffset
				// x fromCoord ___________________
				//           |    ^|
				//       dist|    ||scale
				//           |     v
				//            \___/<- toOffset (=fromOffset+scale)
				//           toCoord
				from.setLocation(this.dist, (scale + this.fromOffset));
				to.setLocation(this.dist, this.fromOffset);
			}
			else
			{
				// Orientation:
				//  x fromCoord ___
				//           |    |
				//       dist|    |scale
				// toOffset->|___/
				//           toCoord
				from.setLocation(this.dist, this.fromOffset);
				to.setLocation(this.dist, -scale + this.fromOffset);
			}
		}
		else
		{
			if (toScale < 0.0f)
			{
				//  toCoord      x fromCoord
				//    ___       |
				//  |    \scale |dist
				//  |_____\      |
				//  ^toOffset |  |
				//           \___/<- fromOffset
				from.setLocation(-this.dist, scale + this.fromOffset);
				to.setLocation(-this.dist, this.fromOffset);
			}
			else
			{
				//           ___
				//  toCoord |    \
				//  ^toOffset scale\___
				//  |__    |dist     |
				//     |   x fromCoord
				//     |___/ <- fromOffset
				from.setLocation(-this.dist, this.fromOffset);
				to.setLocation(-this.dist, -scale + this.fromOffset);
			}
		}

		// The extension is always added at the end lying on fromOffset, so the line reaches past
		// the measurement line.
		if (toScale < 0.0f)
		{

			to.setLocation(to.getX(), to.getY() - extension);
		}
		else
		{
			from.setLocation(from.getX(), from.getY() + extension);
		}

		return new Pair<>(from, to);
	}

	// ------------------------------------------------------------------------------------------
	// LABEL

	/**
	 * Get the label coordinates of the measurement
	 * @return {@link CoordSys} showing where the measurements label should be
	 */
	public CoordSys getLabel()
	{
		// Labels sit at half the distance and always use scale 1 and no rotation, unlike the other
		// parts.
		final Vector3f translate = new Vector3f();
		final String vAxis = plane.getVerticalAxis();
		final int vPos = asPos(vAxis);
		final String hAxis = plane.getHorizontalAxis();
		final int hPos = asPos(hAxis);

		if (this.isHorizontal)
		{
			//flip when placed 'underneath' the geoUnit
			if (this.dist < 0.0f)
			{
				translate.setElement(hPos, (this.dist / 2));
				translate.setElement(vPos, this.fromOffset);
			}
			else
			{
				translate.setElement(hPos, this.dist / 2);
				translate.setElement(vPos, this.fromOffset);
			}
		}
		else
		{
			//flip when placed 'behind' the geoUnit
			if (this.dist < 0.0f)
			{
				translate.setElement(hPos, this.fromOffset);
				translate.setElement(vPos, (this.dist / 2));
			}
			else
			{
				translate.setElement(hPos, this.fromOffset);
				translate.setElement(vPos, (this.dist / 2));
			}
		}
		return new CoordSys(translate, new Vector3f(1, 1, 1), new Rotation());
	}

	public Point2D getLabelCoord()
	{
		final Point2D point = new Point2D.Double(0d, 0d);

		if (this.isHorizontal)
		{
			point.setLocation((this.dist / 2), this.fromOffset);
		}
		else
		{
			point.setLocation(this.fromOffset, (this.dist / 2));
		}
		return point;
	}

	// ------------------------------------------------------------------------------------------
	// PRIVATE HELPER METHODS

	private Rotation getRotation()
	{
		// Horizontal measurements use the identity rotation. Vertical ones take the plane's
		// rotation.
		return this.isHorizontal ? new Rotation() : plane.getVerticalRotation();
	}

	/**
	 * The result is fromOffset - toElement + fromElement. With a global offset this reduces to
	 * offset - toElement: offset 10 and to y 1 give 9.
	 */
	private float getToScale()
	{
		final String axis = this.isHorizontal ? plane.getVerticalAxis() : plane.getHorizontalAxis();
		final int i = asPos(axis);

		final float fromElement = this.fromCoord.getPosition().getElement(i);
		final float toElement = this.toCoord.getPosition().getElement(i);

		return this.fromOffset - toElement + fromElement;
	}

	/**
	 * This reads the cross axis: the vertical axis for horizontal measurements, otherwise the
	 * horizontal axis.
	 */
	private float getScale(final Vector3f position)
	{
		final String axis = this.isHorizontal ? plane.getVerticalAxis() : plane.getHorizontalAxis();
		final int i = asPos(axis);
		return this.offset - position.getElement(i);
	}

	/**
	 * Any axis name other than "x" or "y" maps to index 2. A null axis throws
	 * NullPointerException.
	 */
	private int asPos(final String axis)
	{
		if (axis.equals("x"))
		{
			return 0;
		}
		else if (axis.equals("y"))
		{
			return 1;
		}
		return 2;
	}
}
