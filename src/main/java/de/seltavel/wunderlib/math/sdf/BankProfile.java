/*
 * The shape of a stream's banks, carried with the stream for the code that places them; the
 * distance nodes only check whether a stream has one (BStream.findWithBanks).
 */
package de.seltavel.wunderlib.math.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * A bank's height above the water level and its slope.
 */
public record BankProfile(double height, double slope) {
	public static final Codec<BankProfile> CODEC = RecordCodecBuilder.<BankProfile>mapCodec(i -> i.group(
		Codec.DOUBLE.fieldOf("height").forGetter(BankProfile::height),
		Codec.DOUBLE.fieldOf("slope").forGetter(BankProfile::slope)
	).apply(i, BankProfile::new)).codec();
}
