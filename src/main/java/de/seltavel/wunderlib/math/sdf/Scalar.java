/*
 * A number that a node reads per hit, such as BTerrain's offset. Stored as a plain number.
 */
package de.seltavel.wunderlib.math.sdf;

import com.mojang.serialization.Codec;

/**
 * A value for each hit.
 */
public sealed interface Scalar permits Scalar.Const {
	Codec<Scalar> CODEC = Codec.DOUBLE.xmap(Const::new, s -> switch (s) {
		case Const c -> c.value();
	});

	/** The value at this hit. */
	double at(SdfHit hit);

	/** The same value at every hit. */
	record Const(double value) implements Scalar {
		@Override
		public double at(SdfHit hit) {
			return value;
		}
	}
}
