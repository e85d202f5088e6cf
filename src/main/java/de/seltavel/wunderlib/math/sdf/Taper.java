/*
 * How far a flat foot's floor drops below its cut plane when there is no ground: rate blocks for
 * each block inward from the foot's edge, moved by up to jitter blocks with the noise, and never
 * more than depth blocks.
 */
package de.seltavel.wunderlib.math.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * The thickness of a flat foot, growing inward.
 */
public record Taper(double rate, double jitter, int depth) {
	public static final Taper DEFAULT = new Taper(1.0, 1.0, 8);

	public static final Codec<Taper> CODEC = RecordCodecBuilder.<Taper>mapCodec(i -> i.group(
		Codec.DOUBLE.fieldOf("rate").forGetter(Taper::rate),
		Codec.DOUBLE.fieldOf("jitter").forGetter(Taper::jitter),
		Codec.INT.fieldOf("depth").forGetter(Taper::depth)
	).apply(i, Taper::new)).codec();

	/**
	 * Whole blocks below the plane at {@code inward} blocks in, with the noise {@code noise} in
	 * [-1, 1]. Example: the default at inward 3.5 and noise 0.4 gives floor(3.9) = 3.
	 */
	public int thickness(double inward, double noise) {
		return Math.clamp((long) Math.floor(rate * inward + jitter * noise), 0, depth);
	}
}
