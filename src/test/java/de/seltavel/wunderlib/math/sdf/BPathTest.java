/*
 * Checks BPath's distance, role, path coordinate and axis on small pieces, smooth blending, the
 * section ratio and the minimum core, that the DEFAULT context matches the EXACT one near the
 * path, and the refusal of bad input.
 */
package de.seltavel.wunderlib.math.sdf;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Random;

import org.junit.jupiter.api.Test;

class BPathTest {
	@Test
	void distanceAndAttribution() {
		// One piece from (0, 0, 0), radius 2, to (4, 0, 0), radius 1, with path coordinate 10 to
		// 20, built with role 3, k 0 and ratio 1.
		var p = new BPath.Builder().add(0, 0, 0, 2, 4, 0, 0, 1, 10, 20).build(3, 0, 1);
		// the cone side: rad 3, along 2
		var hit = Trees.eval(p, SdfContext.EXACT, 2, 3, 0);
		// The radius falls 1 over length 4, a side slope whose sine is 1/4; halfway along, pathT
		// is 15, and the piece runs along x, so axis is 0.
		assertEquals(3 * Math.sqrt(1 - 1 / 16.0) + 0.5 - 2, hit.d, 1e-12);
		assertEquals(3, hit.role);
		assertEquals(15, hit.pathT, 1e-12);
		assertEquals(0, hit.axis);
		// past end b: the sphere there
		assertEquals(2, Trees.eval(p, SdfContext.EXACT, 7, 0, 0).d, 1e-12);
		assertEquals(20, Trees.eval(p, SdfContext.EXACT, 7, 0, 0).pathT);
	}

	@Test
	void blendsPiecesSmoothly() {
		// Two radius-1 balls at x 0 and x 4; at x 2 each is 1 away, and k 1 lowers the minimum by
		// k / 4 to 0.75.
		double[] two = {0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 4, 0, 0, 1, 4, 0, 0, 1, 5, 5};
		assertEquals(1, Trees.eval(new BPath(1, 0, 1, two), SdfContext.EXACT, 2, 0, 0).d, 1e-12);
		var blended = Trees.eval(new BPath(1, 1, 1, two), SdfContext.EXACT, 2, 0, 0);
		assertEquals(0.75, blended.d, 1e-12);
		// a tie keeps the earlier piece
		assertEquals(0, blended.pathT);
		// The bounds reach that same 0.25 beyond the balls' -1 to 5 on x.
		assertEquals(new Aabb(-1.25, -1.25, -1.25, 5.25, 1.25, 1.25), new BPath(1, 1, 1, two).bounds(0));
	}

	@Test
	void ratioStretchesAndThinPiecesKeepTheirCore() {
		double[] run = {0, 0, 0, 1, 4, 0, 0, 1, 0, 1};
		assertEquals(0, Trees.eval(new BPath(1, 0, 2, run), SdfContext.EXACT, 2, 2, 0).d, 1e-12);
		// Here the ratio scales the section in y: 2 puts the surface at y 2, and 0.5 leaves y 1
		// half a block outside.
		assertEquals(0.5, Trees.eval(new BPath(1, 0, 0.5, run), SdfContext.EXACT, 2, 1, 0).d, 1e-12);
		var thin = new BPath(1, 0, 1, new double[]{0, 0, 0, 0.3, 4, 0, 0, 0.3, 0, 1});
		// The 0.3 radius gives way to BPath.CORE_HALF.
		assertEquals(0.45 - BPath.CORE_HALF, Trees.eval(thin, SdfContext.EXACT, 2, 0.45, 0).d, 1e-12);
	}

	@Test
	void gridAnswersAsThePlainScan() {
		var rnd = new Random(5);
		var b = new BPath.Builder();
		double x = 0, y = 0, z = 0;
		for (int i = 0; i < 40; i++) {
			double nx = x + rnd.nextDouble() * 6 - 3, ny = y + rnd.nextDouble() * 4 - 2, nz = z + rnd.nextDouble() * 6 - 1;
			b.add(x, y, z, 0.5 + rnd.nextDouble() * 2, nx, ny, nz, 0.5 + rnd.nextDouble() * 2, i, i + 1);
			x = nx;
			y = ny;
			z = nz;
		}
		var p = b.build(1, 0, 1.5);
		var box = p.bounds(4);
		int near = 0;
		for (int i = 0; i < 3000; i++) {
			double px = box.minX() + rnd.nextDouble() * (box.maxX() - box.minX());
			double py = box.minY() + rnd.nextDouble() * (box.maxY() - box.minY());
			double pz = box.minZ() + rnd.nextDouble() * (box.maxZ() - box.minZ());
			var plain = Trees.eval(p, SdfContext.EXACT, px, py, pz);
			var grid = Trees.eval(p, SdfContext.DEFAULT, px, py, pz);
			// Within 8 the two must match in d and pathT; beyond 8 only a DEFAULT distance of at
			// least 8 is required, and near > 500 makes sure enough points were close.
			if (plain.d < 8) {
				near++;
				assertEquals(plain.d, grid.d, 1e-12);
				assertEquals(plain.pathT, grid.pathT, 1e-12);
			} else assertTrue(grid.d >= 8);
		}
		assertTrue(near > 500);
	}

	@Test
	void rejectsBadPieces() {
		// 25 numbers do not split into pieces of 10, a start radius of 0 is refused, and the last
		// two pass ratios of 0.05 and NaN.
		assertThrows(IllegalArgumentException.class, () -> new BPath(1, 0, 1, new double[25]));
		assertThrows(IllegalArgumentException.class, () -> new BPath.Builder().add(0, 0, 0, 0, 1, 0, 0, 1, 0, 1).build(1, 0, 1));
		assertThrows(IllegalArgumentException.class, () -> new BPath(1, 0, 0.05, new double[0]));
		assertThrows(IllegalArgumentException.class, () -> new BPath(1, 0, Double.NaN, new double[0]));
	}
}
