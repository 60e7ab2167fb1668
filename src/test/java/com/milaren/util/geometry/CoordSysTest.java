/*
 * Checks CoordSys composition with xform, which of its two arguments acts first, inversion and
 * identity, and how VBCoordSys's dual coordinate joins a slave plug to a master plug. Every result
 * is measured by the apply helper, which maps a point through a placement.
 */
package com.milaren.util.geometry;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CoordSysTest {

    /**
     * Absorbs float rounding from quarter-turn rotations.
     */
    private static final float EPS = 1e-4f;
    private static final float HALF_PI = (float) (Math.PI / 2);

    /** maps a point by composing the placement with a pure translation to that point */
    private static float[] apply(CoordSys cs, Vector3f p) {
        // The position of cs composed with a pure translation to p is where cs sends p.
        final CoordSys result = new CoordSys();
        result.xform(cs, new CoordSys(p, null));
        return result.getPosition().toFloatArray();
    }

    @Test
    void placementWithCenterComposedWithItsInverseIsIdentity() {
        // First argument is the translation T, second the centre C. Tracing (2,0,0): minus C gives
        // (1,0,0), the quarter turn about y gives (0,0,-1), plus C gives (1,0,-1), plus T gives
        // (1,0,4).
        final CoordSys a = new CoordSys(new Vector3f(0, 0, 5), new Vector3f(1, 0, 0), new Rotation(0, 1, 0, HALF_PI));
        // p' = R(p - C) + C + T
        assertArrayEquals(new float[] {1, 0, 4}, apply(a, new Vector3f(2, 0, 0)), EPS);
        assertFalse(a.isIdentity());

        final CoordSys inv = new CoordSys();
        inv.inverse(a);
        final CoordSys c = new CoordSys();
        c.xform(a, inv);
        assertTrue(c.isIdentity(), c.toString());
        c.xform(inv, a);
        assertTrue(c.isIdentity(), c.toString());

        // The one-argument inverse and xform change the object in place.
        final CoordSys self = new CoordSys(a);
        self.inverse();
        self.xform(a);
        assertTrue(self.isIdentity(), self.toString());
    }

    @Test
    void xformAppliesTheSecondArgumentFirstAndPreMultipliesWithOneArgument() {
        final CoordSys move = new CoordSys(new Vector3f(1, 0, 0), null);
        final CoordSys turn = new CoordSys(new Vector3f(), new Rotation(0, 1, 0, HALF_PI));
        final Vector3f p = new Vector3f(1, 0, 0);

        final CoordSys moveAfterTurn = new CoordSys();
        // turn acts first: (1,0,0) becomes (0,0,-1), then the move gives (1,0,-1).
        moveAfterTurn.xform(move, turn);
        assertArrayEquals(new float[] {1, 0, -1}, apply(moveAfterTurn, p), EPS);

        final CoordSys turned = new CoordSys(turn);
        // Matches move composed with turn, so the one-argument xform puts its argument on the
        // left.
        turned.xform(move);
        assertArrayEquals(new float[] {1, 0, -1}, apply(turned, p), EPS);

        // Output aliasing its first argument still works: move gives (2,0,0), the turn gives
        // (0,0,-2), and turned's move gives (1,0,-2).
        turned.xform(turned, move);
        assertArrayEquals(new float[] {1, 0, -2}, apply(turned, p), EPS);
    }

    @Test
    void dualCoordinateJoinsSlavePlugFacingTheMasterPlug() {
        final VBCoordSys slavePlug = new VBCoordSys();
        slavePlug.setPosition(new Vector3f(0, 1, 2));
        slavePlug.setRotation(new Rotation(1, 0, 0, HALF_PI));
        final CoordSys masterPlugWorld = new CoordSys(new Vector3f(5, 0, 0), null);

        // as RoleVar.placeInWorld: slave world = master plug world o dual
        final CoordSys slaveWorld = new CoordSys(masterPlugWorld);
        // The slave plug's origin lands on the master plug at (5,0,0), and its +z axis points
        // along world -z, opposite the unrotated master plug's +z.
        slaveWorld.xform(slaveWorld, slavePlug.getDualCoordinate());

        final CoordSys slavePlugWorld = new CoordSys();
        slavePlugWorld.xform(slaveWorld, slavePlug);
        assertArrayEquals(new float[] {5, 0, 0}, apply(slavePlugWorld, new Vector3f()), EPS);
        assertArrayEquals(new float[] {5, 0, -1}, apply(slavePlugWorld, new Vector3f(0, 0, 1)), EPS);
    }
}
