package de.seltavel.wunderlib.math.sdf;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class BStreamTest {
	// along z from 0 to 20: width 3, depth 2, level 62, height 4; water 2, bed 3, air 4, bank 5
	static double[] piece(double az, double bz, double level, int caps, double capZ) {
		return new double[]{0, az, 0, bz, 3, 3, 2, 2, level, 4, az, bz, caps, 0, capZ, 0, 1, 0, capZ, 0, 1};
	}

	final BStream stream = new BStream(2, 3, 4, 5, 1, 2, piece(0, 20, 62, 0, 0));

	@Test
	void rolesInsideAirWaterBedAndBank() {
		assertEquals(4, Trees.eval(stream, SdfContext.DEFAULT, 0, 63, 10).role);
		var water = Trees.eval(stream, SdfContext.DEFAULT, 0, 61, 10);
		assertEquals(2, water.role);
		assertEquals(10, water.pathT, 1e-12);
		assertEquals(3, Trees.eval(stream, SdfContext.DEFAULT, 0, 59.5, 10).role);
		assertEquals(5, Trees.eval(stream, SdfContext.DEFAULT, 4, 62.5, 10).role);
		// an end cap at z 10 clips the air, while the bank ignores caps
		var capped = new BStream(2, 3, 4, 5, 1, 2, piece(0, 20, 62, BStream.CAP_END, 10));
		assertEquals(5, Trees.eval(capped, SdfContext.DEFAULT, 0, 63, 15).role);
		assertEquals(-1, Trees.eval(stream, SdfContext.DEFAULT, 40, 63, 10).role);
	}

	@Test
	void nearestRampsAndBlendsLevels() {
		var upper = piece(0, 10, 70, BStream.CAP_END, 10);
		var lower = piece(10, 30, 66, BStream.CAP_START, 10);
		var both = new double[2 * BStream.STRIDE];
		System.arraycopy(upper, 0, both, 0, BStream.STRIDE);
		System.arraycopy(lower, 0, both, BStream.STRIDE, BStream.STRIDE);
		var s = new BStream(2, 3, 4, 5, 1, 2, both);
		// 4 past the start cap of a drop of 4: half way along a ramp of 8
		assertEquals(new BStream.Near(66, 68, -3, 3, 1), s.nearest(0, 14, 5));
		// 1 past: the upper piece still weighs in, 1/3 of the way to its own zero
		var n = s.nearest(0, 11, 5);
		double ramp = 70 - 4 * (0.125 * 0.125 * (3 - 0.25));
		double w = 2.0 / 3 * 0.8 * 0.8;
		assertEquals((w * 70 + ramp) / (w + 1), n.bank(), 1e-12);
		// within the box but 6 beyond the edge
		assertNull(s.nearest(9, 14, 5));
		// past every cap: the nearest piece, unblended
		assertEquals(new BStream.Near(70, 70, -1, 3, 0), new BStream(2, 3, 4, 5, 1, 2, upper).nearest(0, 12, 5));
	}

	@Test
	void findsStreamsWithBanksAtTheirTranslation() {
		var banks = new BankProfile(1, 0.5);
		var withBanks = new BStream(2, 3, 4, 5, 1, 2, banks, piece(0, 20, 62, 0, 0));
		var group = new BGroup(List.of(
			new BGroup.Slot(new BTransform(Affine.translation(0, 2, 0), withBanks), Affine.translation(5, 0, 0)),
			new BGroup.Slot(withBanks, Affine.rotation(0, 90, 0)),
			new BGroup.Slot(stream, null),
			new BGroup.Slot(new BStream(2, 3, 4, 5, 1, 2, banks, new double[0]), null)));
		assertEquals(List.of(new BStream.Placed(withBanks, 5, 2, 0)), BStream.findWithBanks(group));
	}

	@Test
	void rejectsBadPieces() {
		assertThrows(IllegalArgumentException.class, () -> new BStream(2, 3, 4, 5, 1, 2, new double[20]));
		var flat = piece(0, 20, 62, 0, 0);
		flat[4] = 0;
		assertThrows(IllegalArgumentException.class, () -> new BStream(2, 3, 4, 5, 1, 2, flat));
		assertThrows(IllegalArgumentException.class, () -> new BStream(2, 3, 4, 5, -1, 2, piece(0, 20, 62, 0, 0)));
	}
}
