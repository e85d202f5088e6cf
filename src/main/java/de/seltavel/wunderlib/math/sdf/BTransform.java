/*
 * Wraps a child shape. eval maps the point through the inverse into child space and scales the
 * child's distance by the smallest scale of the forward transform. bounds and cull convert margins
 * by that factor and map boxes through the forward or inverse transform. rounded, cull and
 * restrict rebuild the wrapper around the new child with the same forward transform.
 */
package de.seltavel.wunderlib.math.sdf;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Applies an affine transform to the inner shape. Distances are scaled by the
 * transform's smallest scale.
 */
public final class BTransform implements BNode {
	static final MapCodec<BTransform> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
		Affine.CODEC.fieldOf("transform").forGetter(t -> t.forward),
		BNode.CODEC.fieldOf("child").forGetter(t -> t.child)
	).apply(i, BTransform::new));

	private final Affine forward;
	private final Affine inverse;
	private final double factor;
	private final BNode child;

	public BTransform(Affine forward, BNode child) {
		this.forward = forward;
		// The inverse is computed once here and reused on every eval.
		this.inverse = forward.inverse();
		this.factor = forward.minScale();
		// The negated test also rejects NaN, not only zero and negative scales.
		if (!(factor > 0))
			throw new IllegalArgumentException("The transform is degenerate");
		this.child = child;
	}

	public Affine forward() {
		return forward;
	}

	public BNode child() {
		return child;
	}

	@Override
	public String type() {
		return "transform";
	}

	@Override
	public int leafCount() {
		return child.leafCount();
	}

	@Override
	public void eval(double x, double y, double z, SdfHit out) {
		child.eval(
			inverse.applyX(x, y, z), inverse.applyY(x, y, z),
			inverse.applyZ(x, y, z), out
		);
		// Example: scales 2 and 0.5 give a factor of 0.5, so a child distance of 3 becomes 1.5
		// outside.
		out.d *= factor;
	}

	/**
	 * The radius is given in the outer units, so it is divided by the uniform
	 * scale before it reaches the child; a non-uniform scale is rejected.
	 */
	@Override
	public BNode rounded(double r) {
		double s = forward.uniformScale();
		if (Double.isNaN(s))
			throw new IllegalArgumentException(
				"round needs a uniform scale: the radius cannot follow a scale that stretches " +
					"the axes differently; round the child inside the scale instead"
			);
		// Example: r 4 under a uniform scale of 2 makes the child round by 2.
		return new BTransform(forward, child.rounded(r / s));
	}

	@Override
	public Aabb bounds(double margin) {
		// The outer margin is turned into child units before the child box is mapped outward.
		// Example: margin 4 with factor 2 gives 2.
		return child.bounds(margin / factor).transform(forward);
	}

	@Override
	public @Nullable BNode cull(Aabb box, double margin) {
		// The cull box is mapped into child space, and the child result is wrapped again unless it
		// is null.
		var c = child.cull(box.transform(inverse), margin / factor);
		return c == null ? null : new BTransform(forward, c);
	}

	@Override
	public @Nullable BNode restrict(Set<Integer> roles) {
		var c = child.restrict(roles);
		return c == null ? null : new BTransform(forward, c);
	}
}
