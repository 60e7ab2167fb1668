/*
 * ChainEnd whose value and optional constant are fixed at construction.
 */
package com.milaren.core.connection.chain;

public final class LocalChainEnd<T> implements ChainEnd<T> {

    private final T value;
    private final String constant;

    public LocalChainEnd(T value) {
        // Without a constant argument, getConstant returns null.
        this(value, null);
    }

    public LocalChainEnd(T value, String constant) {
        this.value = value;
        this.constant = constant;
    }

    @Override
    public T getValue() {
        return value;
    }

    @Override
    public String getConstant() {
        return constant;
    }
}
