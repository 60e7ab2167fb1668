/*
 * Callback contract for sensor pairs coming into range, moving in range and leaving range, with
 * their distance.
 */
package com.milaren.motion.datatypes;

public interface MotionSensorOwner {
    public void onSensorIn(String sensor1, String sensor2, float dist, boolean reported);
    public void onSensorMove(String sensor1, String sensor2, float dist, boolean reported);
    public void onSensorOut(String sensor1, String sensor2, float dist, boolean reported);
}
