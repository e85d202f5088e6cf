package de.seltavel.wunderlib.math.sdf;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

/** Test helper: decodes trees from JSON and evaluates them at a world point. */
final class Trees {
	static BNode node(String json) {
		return BNode.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(json)).getOrThrow();
	}

	static SdfHit eval(BNode node, SdfContext ctx, double x, double y, double z) {
		var hit = new SdfHit(ctx);
		hit.wx = x;
		hit.wy = y;
		hit.wz = z;
		node.eval(x, y, z, hit);
		return hit;
	}

	/** A ball of radius r at (x, y, z): a path of one piece whose ends coincide. */
	static BPath ball(int role, double x, double y, double z, double r) {
		return new BPath(role, 0, 1, new double[]{x, y, z, r, x, y, z, r, 0, 0});
	}
}
