/*
 * Float vector state value with type code 5, whose components are parsed from the same text handed
 * to Generic.
 */
package com.milaren.core.state.value;

import com.milaren.reader.ParserUtil;

public class Vectorf extends Generic{

  private final float[] arrvalue;
  private final int length;

  public Vectorf(final String text) {
    super(5, text);
    arrvalue = ParserUtil.parseFloats(text);
    length = arrvalue.length;
  }
  public float[] getValue() { return arrvalue; }

  /**
   * Vectors of different length differ; otherwise each component pair must match under SvFloat's
   * tolerance.
   */
  public boolean equals(Vectorf v) {
    if (v.length != length) {
      return false;
    }
    for (int i = 0; i < length; i++) {
      if (!SvFloat.equals(arrvalue[i], v.arrvalue[i])) {
        return false;
      }
    }
    return true;
  }
}
