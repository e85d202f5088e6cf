/*
 * A node whose distance is the height of the world point above the context's ground surface, minus
 * an offset computed per hit. It reads the world coordinates stored on the hit, not the local
 * point passed in, so the local point only reaches lx, ly and lz. Bounds are infinite and cull
 * never removes it.
 */
package de.seltavel.wunderlib.math.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Set;
import java.util.function.DoubleBinaryOperator;

import org.jetbrains.annotations.Nullable;

/**
 * The ground surface from the context, as a height field shifted by an
 * offset. Without a ground in the context this never hits.
 */
public final class BTerrain implements BNode {
	/**
	 * The offset defaults to a constant zero when the field is absent.
	 */
	static final MapCodec<BTerrain> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
		Codec.INT.fieldOf("role").forGetter(n -> n.role),
		Scalar.CODEC.optionalFieldOf("offset", new Scalar.Const(0)).forGetter(n -> n.offset)
	).apply(i, BTerrain::new));

	private final int role;
	private final Scalar offset;

	public BTerrain(int role, Scalar offset) {
		this.role = role;
		this.offset = offset;
	}

	@Override
	public String type() {
		return "terrain";
	}

	@Override
	public int leafCount() {
		return 1;
	}

	@Override
	public void eval(double x, double y, double z, SdfHit out) {
		DoubleBinaryOperator ground = out.ctx.ground();
		if (ground == null) {
			out.setFar();
			return;
		}
		// Positive above the shifted ground. Example: ground 64, offset 2 and world y 70 give d =
		// 4.
		out.d = out.wy - ground.applyAsDouble(out.wx, out.wz) - offset.at(out);
		out.role = role;
		out.instance = 0;
		out.index = -1;
		out.lx = x;
		out.ly = y;
		out.lz = z;
		out.depth = 0;
		out.pathT = 0;
		out.axis = 1;
	}

	@Override
	public Aabb bounds(double margin) {
		// A height field has no finite extent, so the bounds cover everything.
		return Aabb.INFINITE;
	}

	@Override
	public @Nullable BNode cull(Aabb box, double margin) {
		// The node is kept for any box, since its bounds are infinite.
		return this;
	}

	@Override
	public @Nullable BNode restrict(Set<Integer> roles) {
		return roles.contains(role) ? this : null;
	}
}
