/*
 * Checks a terrain node decoded from JSON: its distance is the height above the context's ground
 * less an optional offset, and with no ground it is infinite with role -1.
 */
package de.seltavel.wunderlib.math.sdf;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;

import org.junit.jupiter.api.Test;

class BTerrainTest {
	@Test
	void heightAboveTheShiftedGround() {
		var ground = SdfContext.withGround(8, (x, z) -> 64);
		var hit = Trees.eval(Trees.node("{\"type\": \"terrain\", \"role\": 7, \"offset\": 2}"), ground, 3, 70, 4);
		assertEquals(4, hit.d);
		assertEquals(7, hit.role);
		var plain = Trees.node("{\"type\": \"terrain\", \"role\": 7}");
		assertEquals(6, Trees.eval(plain, ground, 3, 70, 4).d);
		var far = Trees.eval(plain, SdfContext.DEFAULT, 3, 70, 4);
		assertEquals(Double.POSITIVE_INFINITY, far.d);
		assertEquals(-1, far.role);
		// A role set that lacks 7 restricts the terrain away to null.
		assertNull(plain.restrict(Set.of(1)));
	}
}
