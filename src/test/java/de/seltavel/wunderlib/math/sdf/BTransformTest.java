/*
 * Checks that an affine transform over a unit ball scales the child's distance by its smallest
 * axis scale, moves bounds along, and allows rounding only under a uniform non-zero scale.
 */
package de.seltavel.wunderlib.math.sdf;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BTransformTest {
	final BPath ball = Trees.ball(1, 0, 0, 0, 1);

	@Test
	void scalesDistanceByTheSmallestScale() {
		var t = new BTransform(Affine.scale(2, 2, 2).then(Affine.rotation(0, 0, 90)), ball);
		// The point at height 8 maps to 4 from the ball's centre, 3 from its surface, and scale 2
		// doubles that to 6.
		assertEquals(6, Trees.eval(t, SdfContext.EXACT, 0, 8, 0).d, 1e-12);
		// scales 2 and 0.5: a child distance of 3 becomes 1.5
		assertEquals(1.5, Trees.eval(new BTransform(Affine.scale(2, 0.5, 1), ball), SdfContext.EXACT, 0, 2, 0).d, 1e-12);
		var b = new BTransform(Affine.translation(10, 0, 0), ball).bounds(0);
		assertEquals(new Aabb(9, -1, -1, 11, 1, 1), b);
	}

	@Test
	void roundsOnlyUnderAUniformScale() {
		var rounded = new BTransform(Affine.scale(2, 2, 2), ball).rounded(4);
		assertEquals(4, Trees.eval(rounded, SdfContext.EXACT, 6, 0, 0).d, 1e-12);
		assertThrows(IllegalArgumentException.class, () -> new BTransform(Affine.scale(1, 2, 1), ball).rounded(1));
		assertThrows(IllegalArgumentException.class, () -> new BTransform(Affine.scale(1, 0, 1), ball));
	}
}
