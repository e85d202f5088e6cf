/*
 * Checks Affine through what it computes: rotations, translations and scales, chaining them with
 * then, inverting, rotating about a point, measuring scale, and the twelve-number codec.
 */
package de.seltavel.wunderlib.math.sdf;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import org.junit.jupiter.api.Test;

class AffineTest {
	@Test
	void buildsCombinesInvertsAndApplies() {
		// The rotation takes (1, 0, 0) to (0, 1, 0), and the translation then adds (1, 2, 3),
		// giving (1, 3, 3); the inverse brings (1, 3, 3) back to (1, 0, 0).
		var a = Affine.rotation(0, 0, 90).then(Affine.translation(1, 2, 3));
		assertEquals(1, a.applyX(1, 0, 0));
		assertEquals(3, a.applyY(1, 0, 0));
		assertEquals(3, a.applyZ(1, 0, 0));
		var back = a.inverse();
		assertEquals(1, back.applyX(1, 3, 3), 1e-12);
		assertEquals(0, back.applyY(1, 3, 3), 1e-12);
		assertEquals(0, back.applyZ(1, 3, 3), 1e-12);
		// the receiver acts first
		assertEquals(2, Affine.translation(1, 0, 0).then(Affine.scale(2, 2, 2)).applyX(0, 0, 0));
		// About (1, 0, 0), the point (2, 0, 0) sits 1 along x, turns to 1 along y and lands at (1,
		// 1, 0).
		var about = Affine.about(Affine.rotation(0, 0, 90), 1, 0, 0);
		assertEquals(1, about.applyX(2, 0, 0), 1e-12);
		assertEquals(1, about.applyY(2, 0, 0), 1e-12);
		// A zero scale on y cannot be inverted.
		assertThrows(IllegalArgumentException.class, () -> Affine.scale(1, 0, 1).inverse());
	}

	@Test
	void measuresScale() {
		assertEquals(1, Affine.scale(1, 2, 3).minScale());
		// a rotation inside the scale leaves the gram matrix full: the eigenvalue path
		assertEquals(2, Affine.rotation(10, 20, 30).then(Affine.scale(2, 3, 4)).minScale(), 1e-9);
		assertEquals(2, Affine.rotation(10, 20, 30).then(Affine.scale(2, 2, 2)).uniformScale(), 1e-12);
		// A scale that differs per axis, or the identity with one extra off-diagonal 1, has no
		// single scale and gives NaN.
		assertTrue(Double.isNaN(Affine.scale(1, 2, 1).uniformScale()));
		assertTrue(Double.isNaN(new Affine(1, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0).uniformScale()));
	}

	@Test
	void codecKeepsEveryNumberInPlace() {
		var a = Affine.rotation(10, 20, 30).then(Affine.scale(1, 2, 3)).then(Affine.translation(4, 5, 6));
		var json = Affine.CODEC.encodeStart(JsonOps.INSTANCE, a).getOrThrow();
		assertEquals(12, json.getAsJsonArray().size());
		assertEquals(a, Affine.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow());
		// Eleven numbers fail both ways, as an empty result and as the message getOrThrow throws.
		var bad = Affine.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString("[1,0,0,0,1,0,0,0,1,0,0]"));
		assertTrue(bad.result().isEmpty());
		assertTrue(assertThrows(IllegalStateException.class, bad::getOrThrow).getMessage().contains("12 numbers, got 11"));
	}
}
