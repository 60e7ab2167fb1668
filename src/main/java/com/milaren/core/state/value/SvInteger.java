/*
 * Integer state value with type code 3 holding a long, whose ID is its decimal form.
 */
package com.milaren.core.state.value;

public class SvInteger extends SvNumber{

  private final long value;

  public SvInteger(long i) {
    this(i, Long.toString(i));
  }

  public SvInteger(long i, String name) {
    super(3, Long.toString(i), name);
    value = i;
  }

  public boolean equals(SvInteger sel) {
    return sel.value == this.value;
  }

  /**
   * Integers compare exactly. Against code 4, the other value's equals(SvNumber) decides, so the
   * float tolerance applies. Other codes are never equal.
   */
  @Override
  public boolean equals(SvNumber sel) {
    if(sel.getSelectableType() == 3) {
      return equals((SvInteger)sel);
    } else if(sel.getSelectableType() == 4) {
      return sel.equals(this);
    } else {
      return false;
    }
  }

  public long getInt() { return value; }

  @Override
  public double getDouble() { return value; }

}
