/*
 * Checks BGroup with two slots, each a path whose one piece has both ends at the origin with
 * radius 1, so a ball; the second slot moves its ball 10 along x and has role 2.
 */
package de.seltavel.wunderlib.math.sdf;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;

import org.junit.jupiter.api.Test;

class BGroupTest {
	final BGroup group = (BGroup) Trees.node("""
		{"type": "group", "slots": [
		  {"child": {"type": "path", "role": 1, "segments": [0, 0, 0, 1, 0, 0, 0, 1, 0, 0]}},
		  {"child": {"type": "path", "role": 2, "segments": [0, 0, 0, 1, 0, 0, 0, 1, 0, 0]},
		   "transform": [1, 0, 0, 0, 1, 0, 0, 0, 1, 10, 0, 0]}]}""");

	@Test
	void unionOfSlots() {
		assertEquals(1, Trees.eval(group, SdfContext.DEFAULT, 1, 0, 0).role);
		var second = Trees.eval(group, SdfContext.DEFAULT, 8, 0, 0);
		assertEquals(2, second.role);
		// (8, 0, 0) is 2 from the second centre, so d is 1.
		assertEquals(1, second.d, 1e-12);
		var far = Trees.eval(group, SdfContext.DEFAULT, 5, 40, 0);
		assertEquals(-1, far.role);
		assertEquals(Double.POSITIVE_INFINITY, far.d);
		// x runs from -1 around the first ball to 11 around the moved one.
		assertEquals(new Aabb(-1, -1, -1, 11, 1, 1), group.bounds(0));
		assertEquals(2, group.leafCount());
	}

	@Test
	void cullAndRestrictDropSlots() {
		// The point (9, 0, 0) grown by 0.5 meets only the moved ball, and its slot keeps its
		// transform.
		var culled = (BGroup) group.cull(new Aabb(9, 0, 0, 9, 0, 0), 0.5);
		assertEquals(1, culled.slots().size());
		assertEquals(Affine.translation(10, 0, 0), culled.slots().get(0).forward());
		assertEquals(2, Trees.eval(culled, SdfContext.DEFAULT, 9, 0, 0).role);
		assertNull(group.cull(new Aabb(5, 5, 5, 6, 6, 6), 0));
		var restricted = (BGroup) group.restrict(Set.of(1));
		assertEquals(1, restricted.slots().size());
		// Without the second slot, the first ball, 7 away, wins at (8, 0, 0).
		assertEquals(1, Trees.eval(restricted, SdfContext.DEFAULT, 8, 0, 0).role);
		assertNull(group.restrict(Set.of(9)));
	}
}
