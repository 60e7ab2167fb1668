/*
 * Floating-point state value with selectable type code 4, whose ID is the number formatted by
 * FLOAT_NUMBERFORMAT and whose equality tests all go through the tolerant static equals.
 */
package com.milaren.core.state.value;

import com.milaren.core.state.StateConstants;

public class SvFloat extends SvNumber{

  private final double value;

  public SvFloat(double f) {
    this(f,StateConstants.FLOAT_NUMBERFORMAT.format(f));
  }

  public SvFloat(double f, String name) {
    super(4,StateConstants.FLOAT_NUMBERFORMAT.format(f),name);
    value = f;
  }

  public double getFloat() { return value; }

  @Override
  public double getDouble() { return value; }

  public double getValue() { return value; }

  public boolean equals(SvFloat sel) {
    double other = sel.getDouble();
    return equals(other);
  }

  @Override
  public boolean equals(SvNumber sel) {
    return equals(sel.getDouble());
  }

  @Override
  public boolean equals(double other) {
    return equals(value, other);
  }

  /**
   * Exact matches, including equal infinities, pass first. Otherwise, for 100 and 100+FLOAT_EPS/2
   * the scale is capped at 1 and the difference is within FLOAT_EPS, so they are equal. NaN never
   * equals anything, itself included.
   */
  public static boolean equals(double d1, double d2) {
    if(d1==d2) return true;
    // numbers with magnitude below 1 are compared relatively,
    // larger numbers are compared absolutely ( diff <= FLOAT_EPS )
    double max = Math.max( Math.abs(d1),Math.abs(d2) );
    max = Math.min(max,1);
    double diff = Math.abs( d1 - d2);
    return diff <= max*StateConstants.FLOAT_EPS;
  }

}
