/*
 * The two grid directions of a rack: X for columns, Y for rows.
 */
package com.milaren.core.frame.rack;

public enum Axis {
    X, Y
}
