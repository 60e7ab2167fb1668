package com.milaren.util;

public interface Pickable {
	public void pick(double ultrasoundCutoff);
	public void mouseOver(boolean restricted, double ultrasoundCutoff);
	public void mousePressed(boolean restricted,double ultrasoundCutoff);
}
