/*
 * Numeric base for state values; equality against a double uses SvFloat's tolerance on getDouble.
 */
package com.milaren.core.state.value;

public abstract class SvNumber extends Generic{

  public SvNumber(int type, String id, String name) {
    super(type,id,name);
  }

  public abstract double getDouble();

  public boolean equals(double othervalue){
    return SvFloat.equals(getDouble(),othervalue);
  }

}
