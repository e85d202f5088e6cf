/*
 * Samples random points to check that a tree culled to a box keeps the whole tree's distance and
 * role where that distance is under 8, the number passed to cull. It also checks that restricting
 * to roles 2 and 3 gives only those roles or -1, and that shape bounds hold every point within 1.
 */
package de.seltavel.wunderlib.math.sdf;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.Test;

class TreeCullTest {
	@Test
	void culledTreeAnswersAsTheWholeInsideTheBox() {
		var tree = Trees.node(BNodeCodecTest.EVERY_TYPE);
		var ctx = SdfContext.withGround(8, (x, z) -> 60);
		var box = new Aabb(5, 55, -5, 25, 75, 15);
		var culled = tree.cull(box, 8);
		var restricted = tree.restrict(Set.of(2, 3));
		var rnd = new Random(3);
		var bounds = tree.bounds(1);
		for (int i = 0; i < 2000; i++) {
			double x = 5 + rnd.nextDouble() * 20, y = 55 + rnd.nextDouble() * 20, z = -5 + rnd.nextDouble() * 20;
			var whole = Trees.eval(tree, ctx, x, y, z);
			var part = Trees.eval(culled, ctx, x, y, z);
			// Only distances under 8 are compared, since farther points may answer differently
			// after culling.
			if (whole.d < 8) {
				assertEquals(whole.d, part.d, 1e-9);
				assertEquals(whole.role, part.role);
			}
			int role = Trees.eval(restricted, ctx, x, y, z).role;
			assertTrue(role == -1 || role == 2 || role == 3, "role " + role);
		}
		// the terrain is never culled; without it every point within 1 lies in bounds(1)
		var shapes = tree.restrict(Set.of(1, 2, 3, 4, 5, 6));
		var shapeBounds = shapes.bounds(1);
		for (int i = 0; i < 2000; i++) {
			double x = -10 + rnd.nextDouble() * 50, y = 50 + rnd.nextDouble() * 30, z = -10 + rnd.nextDouble() * 40;
			if (Trees.eval(shapes, ctx, x, y, z).d < 1) assertTrue(shapeBounds.intersects(new Aabb(x, y, z, x, y, z)));
		}
		// With the terrain in, the whole tree's bounds are unbounded, and restricting to no roles
		// leaves nothing.
		assertFalse(bounds.isFinite());
		assertNull(tree.restrict(Set.of()));
	}
}
