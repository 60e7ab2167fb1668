/*
 * Represents a numeric range as a state value, with each bound marked inclusive or exclusive. Its
 * id is built from the bounds, such as "]1.0;5.0]" for an open minimum of 1 and a closed maximum
 * of 5, and bound checks use SvFloat tolerance.
 */
package com.milaren.core.state.value;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Interval extends Generic {
	
	/** Logger  */
	private static final Logger logger = LoggerFactory.getLogger(Interval.class.getName());
	
	private final double min;
	private final double max;
	private final boolean minIncl;
	private final boolean maxIncl;
	
	public Interval(double min, double max){
		this(min, max, true, true);
	}
	public Interval(double min, double max, boolean min_incl, boolean max_incl){
		super(StateValueFactory.SEL_INTERVAL, 
			  (min_incl?"[":"]")+min+';'+max+(max_incl?"]":"["));
		this.min = min;
		this.max = max;
		this.minIncl = min_incl;
		this.maxIncl = max_incl;
		validate();
	}
	
	/**
	 * Bad bounds are only logged and never rejected, so a reversed or empty interval can still be
	 * built.
	 */
	private void validate(){
		if (SvFloat.equals(min, max)){
			if (!minIncl || !maxIncl){
				logger.error("Min and max are equal, and one is not included : "+this);
			}
		}else if (min > max){
			logger.error("Min is larger than max : {}", this);
		}
	}
	
	public boolean isIn(double value){
		// A value just outside a bound still counts as inside when that bound is inclusive and the
		// value is within SvFloat tolerance of it.
		if (value < min)
			return minIncl && SvFloat.equals(value, min);
		if (value > max)
			return maxIncl && SvFloat.equals(value, max);
		if (!minIncl && SvFloat.equals(value, min))
			return false;
		if (!maxIncl && SvFloat.equals(value, max))
			return false;
		return true;
	}
	
	/**
	 * Compares the raw bounds only and ignores the inclusion flags, so [0;10] contains ]2;5[.
	 */
	public boolean isIn(Interval other){
		if (max < other.max) return false;
		if (min > other.min) return false;
		return true;
	}
	
	public boolean isMinIncluded(){return minIncl;}
	public boolean isMaxIncluded(){return maxIncl;}
	
	public double getMin(){return min;}
	public double getMax(){return max;}
	
	public boolean equals(Interval v){
		if (minIncl != v.minIncl) return false;
		if (maxIncl != v.maxIncl) return false;
		if (!SvFloat.equals(min, v.min)) return false;
		if (!SvFloat.equals(max, v.max)) return false;
		return true;
	}
	
	/**
	 * Clamps the value into [min;max] without regard to the inclusion flags.
	 */
	public double closestTo(double value) {
		if (value < min)
			return min;
		if (value > max) {
			return max;
		}
		return value;
	}
	
}
