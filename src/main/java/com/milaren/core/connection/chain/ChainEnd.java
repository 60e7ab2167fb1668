/*
 * One side of a chain: the value it carries and an optional constant string.
 */
package com.milaren.core.connection.chain;

public interface ChainEnd<T> {

    T getValue();

    String getConstant();

}
