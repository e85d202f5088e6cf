/*
 * The node of a signed-distance tree. eval fills a hit with the distance and attribution at a
 * point; bounds, cull and restrict answer for the subtree. CODEC reads and writes a whole tree,
 * told apart by each node's type and looked up only when a node is decoded or encoded, so the
 * node classes, whose own codecs nest this one, are not needed while this interface is set up.
 */
package de.seltavel.wunderlib.math.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * A shape given by its signed distance: negative inside, positive outside.
 */
public interface BNode {
	/** Any node tree, as a map with a "type" field and the fields of that node's codec. */
	Codec<BNode> CODEC = Codec.STRING.dispatch("type", BNode::type, BNode::codecFor);

	/** The codec of a node type, or null for a type this library does not know. */
	private static @Nullable MapCodec<? extends BNode> codecFor(String type) {
		return switch (type) {
			case "transform" -> BTransform.MAP;
			case "displace" -> BDisplace.MAP;
			case "foot" -> BFoot.MAP;
			case "path" -> BPath.MAP;
			case "stream" -> BStream.MAP;
			case "terrain" -> BTerrain.MAP;
			case "group" -> BGroup.MAP;
			default -> null;
		};
	}

	/** The name this node is stored under in {@link #CODEC}. */
	String type();

	/** How many primitive pieces the subtree holds. */
	int leafCount();

	/**
	 * Fills {@code out} for the local point {@code (x, y, z)}; the world position is already on
	 * {@code out}.
	 */
	void eval(double x, double y, double z, SdfHit out);

	/** The box holding every point whose distance is below {@code margin}. */
	Aabb bounds(double margin);

	/** The subtree needed within {@code margin} of {@code box}, or null when nothing is. */
	@Nullable BNode cull(Aabb box, double margin);

	/** The subtree with only the given roles, or null when none is left. */
	@Nullable BNode restrict(Set<Integer> roles);

	/** The shape rounded by {@code r}; a node with no rounding of its own stays as it is. */
	default BNode rounded(double r) {
		return this;
	}

	/**
	 * The smooth minimum of a and b over blend radius k: the plain minimum once they differ by k or
	 * more, and at most k / 4 below it where they are equal. Example: a = b = 2 and k = 1 give 1.75.
	 */
	static double smin(double a, double b, double k) {
		double h = Math.max(k - Math.abs(a - b), 0.0) / k;
		return Math.min(a, b) - h * h * k * 0.25;
	}
}
