/*
 * How BFoot's radius fades with the height above the ground: eval maps the height as a fraction of
 * the foot's length, t in [0, 1], to how much of the spread is gone. Stored by its lower-case name.
 */
package de.seltavel.wunderlib.math.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Locale;

/**
 * The shape of a foot's flare.
 */
public enum Profile {
	/** The spread fades evenly: t = 0.25 keeps three quarters of it. */
	LINEAR;

	public static final Codec<Profile> CODEC = Codec.STRING.comapFlatMap(name -> {
		for (var p : values())
			if (p.name().toLowerCase(Locale.ROOT).equals(name)) return DataResult.success(p);
		return DataResult.error(() -> "Unknown profile: " + name);
	}, p -> p.name().toLowerCase(Locale.ROOT));

	public double eval(double t) {
		return t;
	}
}
