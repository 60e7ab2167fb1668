package com.milaren.reader;

import com.milaren.util.geometry.Rotation;
import com.milaren.util.geometry.VBCoordSys;
import com.milaren.util.geometry.Vector3f;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers to parse attribute values: numbers, booleans, lists written "(a,b,c)" and coordinate tags.
 *
 * <p>A missing value (null) gives 0, false or an empty list; a malformed number throws a NumberFormatException.</p>
 */
public final class ParserUtil {

	private static final String LIST_START = "(";
	private static final String LIST_END = ")";
	private static final String LIST_SEPARATOR = ",";

	private ParserUtil() {
	}

	public static int parseInt(String s) {
		return s == null ? 0 : Integer.parseInt(s.trim());
	}

	public static float parseFloat(String s) {
		return s == null ? 0f : Float.parseFloat(s.trim());
	}

	public static double parseDouble(String s) {
		return s == null ? 0d : Double.parseDouble(s.trim());
	}

	/** True for "true" in any case, false for anything else. */
	public static boolean parseBoolean(String s) {
		return s != null && s.trim().equalsIgnoreCase("true");
	}

	/** True if the string is "true" or "false" in any case. */
	public static boolean isBoolean(String s) {
		if (s == null) {
			return false;
		}
		String value = s.trim();
		return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false");
	}

	/** True if the string parses as an int. */
	public static boolean isInt(String s) {
		if (s == null) {
			return false;
		}
		try {
			parseInt(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** True if the string is a parenthesised list such as "(1.0,2.0,3.0)". */
	public static boolean isList(String s) {
		if (s == null) {
			return false;
		}
		String value = s.trim();
		return value.startsWith(LIST_START) && value.endsWith(LIST_END);
	}

	/** Clamps the value to [min,max]. */
	public static float cap(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Splits a list "(a,b,c)" into its trimmed items. The parentheses are optional; "()" and null give an empty list.
	 */
	public static List<String> parseStrings(String s) {
		if (s == null) {
			return new ArrayList<String>();
		}
		String value = s.trim();
		if (isList(value)) {
			value = value.substring(LIST_START.length(), value.length() - LIST_END.length()).trim();
		}
		if (value.length() == 0) {
			return new ArrayList<String>();
		}
		List<String> result = new ArrayList<String>();
		for (String each : value.split(LIST_SEPARATOR, -1)) {
			result.add(each.trim());
		}
		return result;
	}

	/** Parses a list of numbers such as "(1,0.5,2)". */
	public static float[] parseFloats(String s) {
		List<String> items = parseStrings(s);
		float[] result = new float[items.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = Float.parseFloat(items.get(i));
		}
		return result;
	}

	/** Parses a list of integers such as "(1,2,3)". */
	public static int[] parseIntegers(String s) {
		List<String> items = parseStrings(s);
		int[] result = new int[items.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = Integer.parseInt(items.get(i));
		}
		return result;
	}

	/**
	 * Builds a coordinate system from a coord tag: id="..", position="(x,y,z)" and
	 * rotation="(x,y,z,angle)" (axis and angle, as on the obb tags). Missing values give the identity.
	 */
	public static VBCoordSys parseCoord(Tag tag) {
		VBCoordSys coord = new VBCoordSys();
		String id = tag.getParameter("id");
		if (id != null) {
			coord.setID(id);
		}
		String position = tag.getParameter("position");
		if (position != null) {
			coord.setPosition(new Vector3f(parseFloats(position)));
		}
		String rotation = tag.getParameter("rotation");
		if (rotation != null) {
			coord.setRotation(new Rotation(parseFloats(rotation)));
		}
		return coord;
	}
}
