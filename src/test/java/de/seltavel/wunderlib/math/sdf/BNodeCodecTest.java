/*
 * Encodes a tree holding every node type with BNode.CODEC, decodes it again and compares both
 * trees point by point, then checks that malformed trees fail with messages naming the cause.
 */
package de.seltavel.wunderlib.math.sdf;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import org.junit.jupiter.api.Test;

class BNodeCodecTest {
	/**
	 * The slots hold a displaced path scaled by 2 and raised 70, a foot around a pillar path moved
	 * 10 along x, a stream and a terrain; several fields are left out and still decode.
	 */
	static final String EVERY_TYPE = """
		{"type": "group", "slots": [
		  {"child": {"type": "transform", "transform": [2, 0, 0, 0, 2, 0, 0, 0, 2, 0, 70, 0],
		    "child": {"type": "displace", "amplitude": 0.5, "noise": {"seed": 3, "frequency": 0.2},
		      "child": {"type": "path", "role": 1, "k": 1, "segments": [0, 0, 0, 1, 3, 0, 0, 1, 0, 1]}}}},
		  {"child": {"type": "foot", "cut_y": 64, "r0": 1, "spread": 2, "profile": "linear",
		    "taper": {"rate": 1, "jitter": 0, "depth": 5},
		    "child": {"type": "path", "role": 2, "segments": [0, 60, 0, 2, 0, 80, 0, 2, 0, 1]}},
		   "transform": [1, 0, 0, 0, 1, 0, 0, 0, 1, 10, 0, 0]},
		  {"child": {"type": "stream", "water": 3, "bed": 4, "air": 5, "bank": 6, "bed_thickness": 1,
		    "bank_width": 2, "banks": {"height": 1, "slope": 0.5},
		    "pieces": [20, 0, 20, 20, 3, 3, 2, 2, 62, 4, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0, 0]}},
		  {"child": {"type": "terrain", "role": 7, "offset": 2}}
		]}""";

	@Test
	void everyTypeDecodesEncodesAndDecodesAgain() {
		var tree = Trees.node(EVERY_TYPE);
		var json = BNode.CODEC.encodeStart(JsonOps.INSTANCE, tree).getOrThrow();
		var again = BNode.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow();
		assertEquals(4, tree.leafCount());
		// The foot and terrain nodes read this ground at y 60; the reach is 8.
		var ctx = SdfContext.withGround(8, (x, z) -> 60);
		double[][] points = {{2, 70, 0}, {10, 62, 1}, {12.5, 61, 0}, {20, 63, 10}, {20, 61, 10}, {40, 61, 40}};
		for (var p : points) {
			var a = Trees.eval(tree, ctx, p[0], p[1], p[2]);
			var b = Trees.eval(again, ctx, p[0], p[1], p[2]);
			// Exact equality: the second decode must give the very same numbers.
			assertEquals(a.d, b.d);
			assertEquals(a.role, b.role);
		}
		// each slot wins somewhere
		assertEquals(1, Trees.eval(tree, ctx, 2, 70, 0).role);
		assertEquals(2, Trees.eval(tree, ctx, 10, 62, 0).role);
		// The stream answers here with its air role, 5.
		assertEquals(5, Trees.eval(tree, ctx, 20, 63, 10).role);
		// At (40, 61, 40) the other slots are far off, and the terrain's role 7 wins.
		assertEquals(7, Trees.eval(tree, ctx, 40, 61, 40).role);
	}

	@Test
	void badTreesGiveErrors() {
		// An unknown type name gets no codec from codecFor, so the dispatch fails.
		assertError("{\"type\": \"sphere\"}", "Unknown type: sphere");
		assertError("{\"type\": \"terrain\"}", "Missing field: role");
		assertError("{\"type\": \"terrain\", \"role\": \"x\"}", "Not a number");
		assertError("{\"type\": \"terrain\", \"role\": 1.5}", "Not a whole number");
		assertError("{\"type\": \"foot\", \"cut_y\": 0, \"profile\": \"cubic\", \"child\": {\"type\": \"terrain\", \"role\": 1}}",
			"Unknown profile: cubic");
		// a constructor's rejection is an error result too
		assertError("{\"type\": \"path\", \"role\": 1, \"segments\": [1, 2, 3]}", "10 numbers each");
	}

	/**
	 * A failed parse is checked both ways: there is no result, and getOrThrow throws an
	 * IllegalStateException whose message must hold the expected text.
	 */
	private static void assertError(String json, String message) {
		var r = BNode.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(json));
		assertTrue(r.result().isEmpty());
		var e = assertThrows(IllegalStateException.class, r::getOrThrow);
		assertTrue(e.getMessage().contains(message), e.getMessage());
	}
}
