/*
 * Holds a plain numeric range with inclusion flags, outside the state value hierarchy. It logs
 * inconsistent bounds and prints itself compactly.
 */
package com.milaren.core.state.value;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Intv {
  
  /** Logger  */
  private static final Logger logger = LoggerFactory.getLogger(Intv.class.getName());
  
  private final double min;
  private final double max;
  private boolean singleValue = false;
  boolean min_incl, max_incl;
  
  Intv(double min, double max){
    this(min, max, true, true);
  }
  Intv(double min, double max, boolean min_incl, boolean max_incl){
    this.min = min;
    this.max = max;
    this.max_incl = max_incl;
    this.min_incl = min_incl;
    // Bounds that are equal within SvFloat tolerance mark a single value, which toString prints as
    // the bare minimum instead of bracket notation, e.g. 2.0 rather than [2.0;2.0].
    if (SvFloat.equals(min, max)){
      singleValue = true;
      if (!min_incl || !max_incl)
        logger.error("Min and max are equal, and one is not included : "+this);
    }else if (min > max)
      logger.error("Min is larger than max : {}", this);
  }
  public double getMin(){return min;}
  public double getMax(){return max;}
  
  @Override
  public String toString(){
    if (singleValue)
      return ""+min;
    return (min_incl?"[":"]")+min+';'+max+(max_incl?"]":"[");
  }
}
