package de.seltavel.wunderlib.math.sdf;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class BFootTest {
	// a pillar of radius 2 from y 60 to 80, cut at 64; r0 1, spread 2, length 6
	final BPath pillar = new BPath(1, 0, 1, new double[]{0, 60, 0, 2, 0, 80, 0, 2, 0, 1});
	final BFoot foot = foot(pillar);

	static BFoot foot(BNode child) {
		return new BFoot(child, 64, 1, 2, 6, Profile.LINEAR, 0, null, 1, 24, Taper.DEFAULT);
	}

	@Test
	void growsDownToTheGround() {
		var ground = SdfContext.withGround(8, (x, z) -> 60);
		// 1 above the ground: r = 1 + 2 * (1 - 1/6), section distance 2.5
		var hit = Trees.eval(foot, ground, 4.5, 61, 0);
		assertEquals(2.5 - (1 + 2 * (5.0 / 6)), hit.d, 1e-9);
		assertEquals(1, hit.role);
		// below the floor, sink 1 under the ground
		assertEquals(1, Trees.eval(foot, ground, 0, 58, 0).d, 1e-9);
	}

	@Test
	void isFlatAndTaperedWithoutAGround() {
		// inward 0.5 from the grown section: 1 block thick
		assertEquals(1, Trees.eval(foot, SdfContext.DEFAULT, 2.5, 62, 0).d, 1e-9);
		// inward 3: 4 blocks thick
		assertEquals(-2, Trees.eval(foot, SdfContext.DEFAULT, 0, 62, 0).d, 1e-9);
		// a ground deeper than max_depth below the plane counts as none
		var deep = SdfContext.withGround(8, (x, z) -> 30);
		assertEquals(1, Trees.eval(foot, deep, 2.5, 62, 0).d, 1e-9);
		// the top part is cut at the plane
		assertEquals(-2, Trees.eval(foot, SdfContext.DEFAULT, 0, 70, 0).d, 1e-9);
	}

	@Test
	void samplesTheChildWithinTheCallersReach() {
		// 20 from the pillar: beyond rMax + 1 but within the caller's reach of 50
		double exact = Trees.eval(foot, SdfContext.EXACT, 22, 70, 0).d;
		assertEquals(19, exact, 1e-9);
		assertEquals(exact, Trees.eval(foot, SdfContext.withReach(50), 22, 70, 0).d, 1e-9);
	}

	@Test
	void nestedScratchHitsStaySeparate() {
		var grouped = foot(new BGroup(List.of(new BGroup.Slot(pillar, null))));
		var ctx = SdfContext.withGround(8, (x, z) -> 60);
		for (double x = -6; x <= 6; x += 1.5)
			for (double y = 56; y <= 70; y += 1.75)
				assertEquals(Trees.eval(foot, ctx, x, y, 0.5).d, Trees.eval(grouped, ctx, x, y, 0.5).d, 1e-12);
	}

	@Test
	void boundsCullAndRestrict() {
		// the pillar, and the section grown by rMax 3 reaching 26 below the plane
		assertEquals(new Aabb(-5, 38, -5, 5, 82, 5), foot.bounds(0));
		assertNull(foot.cull(new Aabb(100, 100, 100, 101, 101, 101), 0));
		assertNotNull(foot.cull(new Aabb(4, 40, 4, 5, 41, 5), 0));
		assertNull(foot.restrict(Set.of(2)));
		assertEquals(-2, Trees.eval(foot.restrict(Set.of(1)), SdfContext.DEFAULT, 0, 62, 0).d, 1e-9);
	}
}
