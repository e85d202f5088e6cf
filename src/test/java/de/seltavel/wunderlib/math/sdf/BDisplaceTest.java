/*
 * Checks that BDisplace shifts its child's distance by amplitude times noise read at the world
 * position, and that NoiseSource is bounded, smooth, repeatable and differs by seed.
 */
package de.seltavel.wunderlib.math.sdf;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BDisplaceTest {
	@Test
	void movesTheSurfaceByTheNoiseAtTheWorldPosition() {
		var noise = new NoiseSource(7, 0.1);
		var d = new BDisplace(Trees.ball(1, 0, 0, 0, 1), -2, noise);
		var hit = new SdfHit(SdfContext.EXACT);
		hit.wx = 100;
		hit.wy = 50;
		hit.wz = 30;
		d.eval(3, 0, 0, hit);
		// The child gives 2 at local (3, 0, 0), but the noise is read at the hit's world position,
		// so amplitude -2 gives 2 - 2 * noise there.
		assertEquals(2 - 2 * noise.sample(100, 50, 30), hit.d, 1e-12);
		assertEquals(new Aabb(-3, -3, -3, 3, 3, 3), d.bounds(0));
	}

	@Test
	void noiseIsSmoothAndWithinOne() {
		var noise = new NoiseSource(1, 0.37);
		double min = 1, max = -1;
		for (int i = 0; i < 2000; i++) {
			double x = i * 0.731, y = i * 0.173 - 40, z = i * 0.419;
			double v = noise.sample(x, y, z);
			min = Math.min(min, v);
			max = Math.max(max, v);
			assertTrue(Math.abs(noise.sample(x + 1e-4, y, z) - v) < 1e-3);
			assertEquals(v, new NoiseSource(1, 0.37).sample(x, y, z));
		}
		// A spread above 1 shows the noise is not nearly constant.
		assertTrue(min >= -1 && max <= 1 && max - min > 1, min + " " + max);
		assertNotEquals(noise.sample(5.5, 5.5, 5.5), new NoiseSource(2, 0.37).sample(5.5, 5.5, 5.5));
	}
}
