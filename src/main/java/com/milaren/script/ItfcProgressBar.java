/*
 * Abstracts a progress display with status text, a current value and a maximum.
 */
package com.milaren.script;

public interface ItfcProgressBar {

	public abstract void setString(String s);

	public abstract void setValue(int n);

	public abstract void setMaximum(int n);

	public abstract int getValue();
}
