package com.milaren.core.state;

import com.milaren.util.StringUtils;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The scope of an id, determining what level of objects the var is referencing.
 * <br>
 * <br><b>Reference</b>: The level can  be expressed realtively to the
 * hierarchy, but in xml is most often based on names. The Scope is 
 * expressed by adding the fullid of the level for level (eg. grouphole1:pieceA:handle).
 * Other big scopes are "world", "system", "groupall".
 * <br><b>Application</b> depends on what kind the variable is in, as well as what it is meant to represent.
 * The context can either be internal (ie. normal for the specific var) or external (eg. in the case
 * of a reference constraints). Internal variables has no scope, and referenced constraints is scoped
 * on the base system. Examples are:
 * <br>- A local logic constraint (internal) on the base system doesnt need scoping
 * <br>- A mirror constraint (external) on an peer system needs scope to the shared base-neighbour in the hierarchy
 */
class Scope {

	private static final Logger logger = LoggerFactory.getLogger(StateID.class);

	/**
	 * Stays null when the path is null, or empty for the two-argument constructor. Length is then
	 * 0, so hasMore is false and toString prints "none".
	 */
	private String[] path;
	private int length = 0;


	/**
	 * @return the remainder of this stateid, as a string (eg. in the case
	 * of "groupall:hole4:tower2:size", current = hole4, remainder = tower2:size
	 */
	public String getRemainder() {
		if(!hasMore()) return null;

		//TODO: Optimize?
		int pointer = current+1;

		StringBuilder result = new StringBuilder();

		//TODO: clean up
		while(pointer < length) {
			result.append(path[pointer++]);
			if(!(pointer < length)) continue;
			result.append(":");
		}
		return result.toString();
	}
	private int current = 0;

	public Scope(String path, String separator) {
		if(path == null || path.equals("")) {
		} else {
			this.path = StringUtils.split(path, separator);
			length = this.path.length;
		}
	}

	/**
	 * Shares the path array, which this class never writes to, and copies the position.
	 */
	public Scope( Scope other) {
		this.path = other.path;
		this.length = other.length;
		this.current = other.current;
	}

	public Scope(String pathValue) {
		if(pathValue == null) {
			path = null;
			length = 0;
		}else {
			this.path = StringUtils.split(pathValue, ":");
			length = this.path.length;
		}
	}

	private boolean hasPath()
	{
		return path != null && !path[0].equals("");
	}

	public boolean hasMore() {
		return (current < length);
	}

	/**
	 * @return The string at the current position of the path,
	 * or the last one if the path has been advanced beyond its end.
	 */
	public String getCurrent()	{
		if(current < length) {
			return path[current];
		} else {
			logger.error("Stateid has advanced beyond end. 'Current' not meaningful");
			return getLast();
		}
	}

	/**
	 * @return The first string of a composite, corresonding to the
	 * first logic up the hierarchytree.
	 * Eg: energy:robot:motor
	 * would return "energy".
	 */
	public String getFirst() {
		return path[0];
	}

	/**
	 * @return The (fully resolved) object-id, ie. the string without the logic-part,
	 * applicable for scoped logics.
	 */
	public String getLast() {
		return path[length-1];
	}

	public int pathLength() {
		return length;
	}

	/**
	 * Shifts the "pointer" to the next leader.
	 */
	public void advance() {
		// Current stops at length. Past the end, getCurrent logs an error and returns the last
		// segment.
		if(current < length) {
			current++;
		}
	}

	public String toString() {
		return "path: "+ (hasPath() ? Arrays.toString(path) +  (current < length ? "current: " + getCurrent() : "") : "none");
	}
}
