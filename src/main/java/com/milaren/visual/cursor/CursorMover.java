package com.milaren.visual.cursor;

import com.milaren.core.Movable;
import com.milaren.util.geometry.Rotation;
import com.milaren.util.geometry.Vector3f;
import com.milaren.visual.component.VisualComponent;

/**
 * standard mover implementation, using visualnodes to translate/rotate (no
 * interpolation or smoothness)
 * 
 */
class CursorMover implements Movable {
	/**
	 * Fixed step of pi/8 (22.5°), so 16 steps make a full turn.
	 */
	private static final float TURN_RAD = (float) (Math.PI / 8);
	/**
	 * Scratch vector reused on every move call.
	 */
	private final Vector3f T = new Vector3f();

	private final VisualComponent visual;
	private Vector3f curpos = new Vector3f();
	private Rotation currot = new Rotation();

	public CursorMover(VisualComponent visual) {
		this.visual = visual;
	}

	@Override
	public boolean canMove() {
		return true;
	}

	/**
	 * rel is a delta: curpos (1,0,0) plus rel (0,2,0) gives (1,2,0).
	 */
	@Override
	public boolean move(float[] rel) {
		// move visualnode
		T.set(rel);
		curpos.addThis(T);

		visual.setPosition(curpos);

		return true;
	}

	/**
	 * Only the sign of direction counts, and 0 turns forward. The axis is unchanged; the angle
	 * grows by one TURN_RAD step.
	 */
	@Override
	public void turn(int direction) {
		int dir = (direction >= 0 ? 1 : -1);

		// rotate by a fixed step around the current axis
		float rad = dir * TURN_RAD + currot.getAngle();
		currot.setAngle(rad);
		visual.setRotation(currot);

	}

	/**
	 * rot must have at least 4 entries. The angle in rot[3] is added to the current angle, while
	 * the axis is replaced outright by rot[0..2].
	 */
	@Override
	public boolean turn(float[] rot) {
		// rot holds axis (x, y, z) and angle
		float rad = rot[3] + currot.getAngle();
		currot.setAngle(rad);
		currot.setAxis(new Vector3f(rot[0], rot[1], rot[2]));

		visual.setRotation(currot);
		return true;
	}

	/**
	 * Keeps the current rotation; only the position base is replaced.
	 */
	@Override
	public boolean place(Vector3f pos) {
		// place visualnode
		curpos.set(pos); // set base

		visual.setPosition(curpos);
		return true;
	}

	@Override
	public boolean place(Vector3f pos, Rotation turn) {
		// place visualnode
		curpos = new Vector3f(pos); // set base and direction
		currot = new Rotation(turn);

		visual.setPosition(curpos);
		visual.setRotation(currot);
		return true;
	}

	@Override
	public float[] getWorldPosition() {
		return curpos.toFloatArray();
	}

	/**
	 * @return current rotation as array
	 */
	public float[] getWorldOrientation() {
		return currot.toArray();
	}

}
