/*
 * Immutable settings for one distance evaluation, read from the hit's context: BStream uses reach
 * to skip far pieces, and BTerrain reads ground. The factories fill in the ground and the filled
 * flag.
 */
package de.seltavel.wunderlib.math.sdf;

import java.util.function.DoubleBinaryOperator;

import org.jetbrains.annotations.Nullable;

/**
 * Settings for one distance evaluation.
 *
 * @param reach  how far from a shape the distance has to be exact; parts farther away may be skipped.
 *               {@link Double#POSITIVE_INFINITY} means everywhere.
 * @param ground the terrain surface height at {@code (x, z)}, or {@code null}; read by {@link BTerrain}.
 * @param filled whether the result is meant as a filled volume.
 */
public record SdfContext(double reach, @Nullable DoubleBinaryOperator ground, boolean filled) {
	/**
	 * EXACT checks every part with no ground; DEFAULT only needs exact distances within 8.
	 */
	public static final SdfContext EXACT = new SdfContext(Double.POSITIVE_INFINITY, null);
	public static final SdfContext DEFAULT = new SdfContext(8.0, null);

	/**
	 * The two-argument form always leaves filled false.
	 */
	public SdfContext(double reach, @Nullable DoubleBinaryOperator ground) {
		this(reach, ground, false);
	}

	/** Same reach and ground, with {@code filled} set. */
	public SdfContext asVolume() {
		return new SdfContext(reach, ground, true);
	}

	public static SdfContext withReach(double reach) {
		return new SdfContext(reach, null);
	}

	/**
	 * Builds a context with filled false; the ground is what makes BTerrain produce hits.
	 */
	public static SdfContext withGround(double reach, DoubleBinaryOperator ground) {
		return new SdfContext(reach, ground);
	}
}
