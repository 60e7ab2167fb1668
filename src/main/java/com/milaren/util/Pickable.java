/*
 * Callbacks for picking, mouse hover and mouse press, each given a time.
 */
package com.milaren.util;

public interface Pickable {
	public void pick(double time);
	public void mouseOver(boolean isOver, double time);
	public void mousePressed(boolean isDown,double time);
}
