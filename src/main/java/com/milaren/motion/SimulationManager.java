package com.milaren.motion;

import com.milaren.motion.datatypes.CoordinateSystemState;
import com.milaren.motion.datatypes.GeoUnit;
import com.milaren.util.debug.DebugController;
import com.milaren.util.geometry.Matrix3f;
import com.milaren.util.geometry.Rotation;
import com.milaren.util.geometry.Vector3f;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performs collision detection and response over a deep hierarchy of geo units.
 */
public class SimulationManager {

	private static final Logger logger = LoggerFactory.getLogger("com.milaren.motion.SimulationManager");

	private final Vector3f temp = new Vector3f(); // Temporary vector

	private final Matrix3f R = new Matrix3f(); // matrix R
	
	private final Vector3f speed = new Vector3f(); // Velocity
	private final Rotation spin = new Rotation(); // Angular velocity
	private final Vector3f Vproj = new Vector3f(); // Projected velocity vector
	private final CoordinateSystemState S0 = new CoordinateSystemState();
	private final CoordinateSystemState S1 = new CoordinateSystemState();

	private static final int maxIterations = 50;

	private final List<GeoUnit> affected;
	private final List<GeoUnit> placed;
	private final int logic;
	
	private final CollisionManager collisionManager;
	
	public SimulationManager(CollisionManager collisionManger, List<GeoUnit> affected, List<GeoUnit> placed, int logic) {
		this.collisionManager = collisionManger;
		this.affected = affected;
		this.placed = placed;
		this.logic = logic;
	}

	/**
	 * This is actually the super-important function that allows moving an individual component
	 * inside a deeper hierarchy. 
	 * 
	 * @param dT Initial displacement vector.
	 * @param dR Initial rotation vector.
	 * @return False if there are no components to move, true otherwise.
	 */
	public boolean simulate(Vector3f dT, Rotation dR) {
		if (affected.isEmpty()) {
			logger.error("simulate: No components to move?");
			return false;
		}

		// Motion is parameterised over t from 0 to 1. parameterization copies dT and dR into speed
		// and spin.
		float t_cur = 0f, t_end = parameterization(dT, dR), t_next = t_end;

		boolean status = true;
		int iteration = 0;
		
		// Needed for later
		final GeoUnit com = affected.get(0);
		
		S0.set(com.state);
		
		// True for non-rotations
		if (spin.angle == 0){
			logger.trace(DebugController.MARK,"simulate: Hysterese applied on touching contacts");
			handleContacts();
		}
		
		while (t_cur < t_end) {
			// Each step stores state first, so rewind() undoes exactly that step.
			advance(t_cur, t_next);
			int test = collisionManager.collision(affected,placed,logic);

			switch (test) {
			// After a halved step succeeds, the next step covers half the rest: from 0.5 the next
			// target is 0.75.
			case 1: // no collision
				t_cur = t_next;
				if (iteration == 0)
					t_next = t_end;
				else
					t_next = 0.5f * (t_end - t_cur) + t_cur;
				break;

			case 4: // touching
				handleContacts();
				t_cur = t_next;
				t_next = t_end;
				break;

			// The step is halved from the current point: a target of 1 becomes 0.5, then 0.25.
			case 8: // collision, halve the step
				t_next = 0.5f * (t_next - t_cur) + t_cur;
				rewind();
				break;
			}
			
			// The cap stops endless halving when contact never resolves.
			if (++iteration >= SimulationManager.maxIterations) {
				logger.warn("simulate: exceeded maximum iteration limit.");
				status = true;
				break;
			}
		}
		
		logger.trace(DebugController.MARK, "simulate: required {} iterations", iteration);
		
		// dT and dR are overwritten with the motion actually achieved by the first affected unit.
		S1.set(com.state);
		computeAdjustedMotion(S0, S1, dT, dR);
		return status;
	}

	private float parameterization(Vector3f dT, Rotation dR) {
		speed.set(dT);
		spin.set(dR);
		return 1.0f;
	}

	private void advance(float t_cur, float t_next) {
		// Compute step size (keep interpolation in interval)
		float s = t_next - t_cur;

		for (Object element : affected) {
			// Get geounit and store its state
			final GeoUnit tree = (GeoUnit) element;
			tree.storeState();

			// Translate units
			if (!speed.equals(Vector3f.ZERO)) {
				// T += s*speed
				temp.set(speed);
				temp.mul(s);
				
				tree.state.T.addThis(temp);
				translateWorldCoordinates(tree, temp);
			}

			// Rotate the given unit around a given point
			if (spin.angle != 0.0f) {
				// Each step rotates by s times the total angle about the same axis, so the steps
				// add up to the full rotation.
				R.set(s * spin.angle, spin.x, spin.y, spin.z); // Generate the rotation for this step
				tree.state.R.mul(R, tree.state.R); // Fold in the step rotation
				GeoUnit.computeWorldCoordinates(tree);
			}
		}
	}

	private void rewind() {
		// Restore the system to the backedup state
		for (Object element : affected) {
			final GeoUnit tree = (GeoUnit) element;
			tree.restoreState();
			tree.restoreWorldCoordinates();
		}
	}

	private void handleContacts() {
		// Make the velocity compatible with the constraints
		for (Vector3f n : collisionManager.getResults()) {
			// Only components pointing into the contact are removed. With unit n = (0, 1, 0) and
			// speed (1, -2, 0), l = -2 and speed becomes (1, 0, 0).
			float l = (n.dot(speed));
			
			// We do not care if the normal goes outward (positive speed)
			if (l < 0) {
				// Compute and subtract projection on n
				Vproj.set(n);
				Vproj.mul(l);
				speed.subThis(Vproj);
			}
		}

		// Remove the angular velocity
		if (!collisionManager.getResults().isEmpty() && spin.angle != 0.0f) {
			spin.set(0f, 0f, 0f, 0f);
		}
	}

	private void computeAdjustedMotion(CoordinateSystemState Sbefore, CoordinateSystemState Safter, Vector3f dT, Rotation dR) {
		// Uses the transpose as the inverse, which holds for rotation matrices.
		Matrix3f newdR = Safter.R.mul(Sbefore.R.transpose()); // R_2 * R^-1
		dR.set(newdR);
		
		// T_2+C*(1-R_2)
		Vector3f oldPos = Sbefore.R.mul(Sbefore.C.negate()).add(Sbefore.C).add(Sbefore.T);
		
		Vector3f newPos = Safter.R.mul(Safter.C.negate()).add(Safter.C).add(Safter.T);
		
		
		Vector3f newdT = newPos.sub(oldPos);
		dT.set(newdT);
	}

	private void translateWorldCoordinates(GeoUnit com, Vector3f dT){
		// World coordinates are stored before shifting so rewind() can restore them. Children move
		// by the same offset.
		com.storeWorldCoordinates();
		com.Twcs.addThis(dT);
		
		for (GeoUnit child: com.children()){
			translateWorldCoordinates(child, dT);
		}
	}
	
}
