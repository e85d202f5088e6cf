/*
 * Smooth, deterministic value noise in [-1, 1]: random values on the integer lattice of the point
 * scaled by frequency, blended between the eight corners around it with a quintic fade, so the
 * noise and its slope are continuous. The same seed and point always give the same value.
 */
package de.seltavel.wunderlib.math.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * Noise with values in [-1, 1] that change over about {@code 1 / frequency} blocks.
 */
public record NoiseSource(int seed, double frequency) {
	public static final Codec<NoiseSource> CODEC = RecordCodecBuilder.<NoiseSource>mapCodec(i -> i.group(
		Codec.INT.fieldOf("seed").forGetter(NoiseSource::seed),
		Codec.DOUBLE.fieldOf("frequency").forGetter(NoiseSource::frequency)
	).apply(i, NoiseSource::new)).codec();

	public double sample(double x, double y, double z) {
		x *= frequency;
		y *= frequency;
		z *= frequency;
		int ix = (int) Math.floor(x), iy = (int) Math.floor(y), iz = (int) Math.floor(z);
		double u = fade(x - ix), v = fade(y - iy), w = fade(z - iz);
		// Blends along x, then y, then z; each blend stays between its two values, so the result
		// stays in the corners' range.
		double y0 = lerp(v, lerp(u, corner(ix, iy, iz), corner(ix + 1, iy, iz)),
			lerp(u, corner(ix, iy + 1, iz), corner(ix + 1, iy + 1, iz)));
		double y1 = lerp(v, lerp(u, corner(ix, iy, iz + 1), corner(ix + 1, iy, iz + 1)),
			lerp(u, corner(ix, iy + 1, iz + 1), corner(ix + 1, iy + 1, iz + 1)));
		return lerp(w, y0, y1);
	}

	/** 6t^5 - 15t^4 + 10t^3: 0 at 0 and 1 at 1, with flat slope and curvature at both. */
	private static double fade(double t) {
		return t * t * t * (t * (t * 6 - 15) + 10);
	}

	private static double lerp(double t, double a, double b) {
		return a + (b - a) * t;
	}

	/** The lattice value at (x, y, z) for this seed, in [-1, 1). */
	private double corner(int x, int y, int z) {
		int h = x * 0x27d4eb2d ^ y * 0x165667b1 ^ z * 0x1b873593 ^ seed * 0x68e31da5;
		h ^= h >>> 15;
		h *= 0x2c1b3c6d;
		h ^= h >>> 12;
		h *= 0x297a2d39;
		h ^= h >>> 15;
		// The top 24 bits over 2^23 lie in [0, 2).
		return (h >>> 8) / (double) (1 << 23) - 1.0;
	}
}
