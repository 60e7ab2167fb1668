/*
 * Turns absolute positions into per-call relative moves: each call swaps components 1 and 2 of the
 * input, subtracts the stored previous position, rotates the difference by the owner rotation
 * offset when one is set, and can snap it to the grid. The fields current, previous and relative
 * carry this state between calls. Angle deltas from index 3 are tracked separately by the Rotator.
 * Calling reset makes the next call of either method start again from zero.
 */
package com.milaren.motion;

import com.milaren.util.geometry.Matrix3f;
import com.milaren.util.geometry.Rotation;
import com.milaren.util.geometry.Vector3f;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoveCalculator {
	private static final Logger logger = LoggerFactory.getLogger(MoveCalculator.class);

	private float[] current= null;
	private float[] previous= null;
	private float[] relative= null;
	private Rotation rotationOffset= null;
	private static final float[] NULLMOVE = {0,0,0};
	
	private boolean fixToGrid= false;
	private int gridsize= 1;

	public MoveCalculator() {
		reset();

		current = new float[] { 0, 0, 0 };
		relative = new float[] { 0, 0, 0 };
	}

	/**
	 * Needs at least three elements. Right after a reset, previous is seeded from this position,
	 * so the move is zero. Example: previous (0,0,0) and input (2,3,5) give current (2,5,3) and
	 * relative (2,5,3).
	 */
	public float[] toRelative(float[] absolute){
		
		forceProjectToXZ(absolute);
		
		fixInitialTranslationForAbsoluteCoord();
		
		updateRelativeTranslation();

		modifyDirectionForOwnerRotation();
		updatePrevious(); //Update here always; to enable correct translation before actually moving stuff:
						  //if not updated, the  accumulated error  has detrimental effect on prediction

		if (fixToGrid){
			float[] snapped= fixToGrid(relative);
			
			//Reset the translation if the grid position was changed; the rotation goes on
			if (snapped != NULLMOVE){
				previous = null;
			}
			return snapped;
		}
		
		return relative;
	}
	
	private class Translator {
		
	}

	private class Rotator {
		private float[] init; //the absolute array; index 3 holds the angle
		private float[] work;
		private float currentangle= 0;

		Rotator(float[] absolute){
			init= absolute;
			currentangle= init[3];
		}
	}
	
	private Translator translator= new Translator();
	private Rotator rotator = null;
	
	
	/**
	 * The first call seeds the angle, so it returns a delta of 0. Angles 10 then 25 return 0, then
	 * 15. The input needs four elements, and the result is a fresh copy with only index 3 changed.
	 */
	public float[] toRelativeRotation(float[] absolute){
		
		if (rotator == null)
			rotator= new Rotator(absolute);
		
		float relative= absolute[3] - rotator.currentangle;
		rotator.currentangle= absolute[3];
		
		rotator.work= absolute.clone();
		rotator.work[3]= relative;
		
		logger.info("PROTOTYPING 17777 - Calculating relative rotation in='{}', returning='{}'", absolute, rotator.work);
		
		return rotator.work;
		
	}
	
	
	
	private float[] fixToGrid(float[] move) {
		logger.debug("fixToGrid -  pre round = {}", move);
		roundToGrid(move, gridsize);
		logger.debug("fixToGrid - post round = {}", move);
		
		//Check that the movement is big enough
		Vector3f rel= new Vector3f(move);
		// With gridsize 1, the move (0.4,0.3,0) rounds to (0,0,0), and length 0 < 1 returns
		// NULLMOVE.
		if (rel.length() < gridsize){
			logger.info("PROTOTYPE: Not moving because the relative move is only " + rel.length() + ". rel={}, org={}", rel, previous);
			return NULLMOVE;
		}
		
		return move;
	}
	
	
	/**
	 * Input (x,y,z) is stored in current as (x,z,y).
	 */
	private void forceProjectToXZ(float[] move){
		current[0] = move[0];
		current[2] = move[1];
		current[1] = move[2];
	}

	
	private void fixInitialTranslationForAbsoluteCoord() {
		if (previous == null) {
			previous = new float[3];
			for (int i = 0; i < 3; i++) {
				previous[i] = current[i];
			}
		}
	}

	private void subtract(float[] result, float[] one, float[] two) {
		for (int i = 0; i < 3; i++)
			result[i] = one[i] - two[i];
	}

	/**
	 * Each component becomes the nearest multiple of gridsize in place, so 2.6 becomes 3 for
	 * gridsize 1. A gridsize of 0 leaves the vector unchanged.
	 */
	private void roundToGrid(float[] vector, float gridsize) {
		if (gridsize == 0)
			return;
		
		for (int i = 0; i < 3; i++) {
			float tmp = vector[i] / gridsize;
			tmp = (float) Math.round(tmp);
			vector[i] = tmp * gridsize; 
		}
	}
	
	private void updateRelativeTranslation() {
		for (int i = 0; i < 3; i++)
			relative[i] = current[i] - previous[i];
	}

	private void updatePrevious() {
		for (int i = 0; i < 3; i++)
			previous[i] = current[i];
	}

	/**
	 * A null or zero-angle offset keeps relative as it is. Otherwise relative is replaced by a new
	 * rotated array.
	 */
	private void modifyDirectionForOwnerRotation() {
		if (rotationOffset == null)
			return;
		else if (rotationOffset.angle == 0)
			return;

		Vector3f direction = new Vector3f(relative);
		Matrix3f mTmp = new Matrix3f(rotationOffset);
		mTmp.set(rotationOffset);

		direction.mul(mTmp, direction);
		relative = direction.toFloatArray();
	}

	public void setRotationOffset(Rotation offset) {
		this.rotationOffset = offset == null ? null : new Rotation(offset); // Defensive copy
	}

	public void reset() {
		previous = null;
		rotator= null;
	}

}
