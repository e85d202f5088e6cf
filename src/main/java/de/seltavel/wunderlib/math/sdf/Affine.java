/*
 * Holds a 3D affine transform as an immutable record with a row-major 3x3 linear part and a
 * translation, and builds, composes, inverts and measures such transforms. The factory methods
 * make pure translations, scales and rotations. then multiplies two transforms so that the
 * receiver acts first, and about wraps a transform in a pair of translations to move its fixed
 * point. The applyX, applyY and applyZ methods map a point one component at a time, while
 * determinant, uniformScale and minScale read only the linear part. Every method returns a new
 * instance and never changes its receiver.
 */
package de.seltavel.wunderlib.math.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3D affine transform: 12 numbers in row-major order. It maps a point
 * {@code p} to {@code linear * p + translation}. Build one from its
 * {@link #translation}, {@link #scale} and {@link #rotation}, combine
 * several with {@link #then}, or take one apart again with {@link #inverse}.
 */
public record Affine(
        double m00, double m01, double m02,
        double m10, double m11, double m12,
        double m20, double m21, double m22,
        double tx, double ty, double tz
) {
    /**
     * Maps every point to itself: identity linear part and zero translation.
     */
    public static final Affine IDENTITY = new Affine(
            1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0);

    /** A list of 12 numbers: the three rows of the transform, then the translation. */
    public static final Codec<Affine> CODEC = Codec.DOUBLE.listOf().comapFlatMap(
            doubles -> doubles.size() == 12
                    ? DataResult.success(new Affine(
                    doubles.get(0), doubles.get(1), doubles.get(2),
                    doubles.get(3), doubles.get(4), doubles.get(5),
                    doubles.get(6), doubles.get(7), doubles.get(8),
                    doubles.get(9), doubles.get(10), doubles.get(11)))
                    : DataResult.error(() -> "An affine transform needs 12 numbers, got " + doubles.size()),
            a -> {
                // Writes the nine linear values in the same row-major order the decoder reads at
                // indices 0 to 8, then the translation at 9 to 11, so a round trip keeps every
                // field in its place.
                List<Double> doubles = new ArrayList<>(12);
                for (var v : a.linear()) doubles.add(v);
                doubles.add(a.tx);
                doubles.add(a.ty);
                doubles.add(a.tz);
                return doubles;
            }
    );

    /** The same shift for every point. */
    public static Affine translation(double x, double y, double z) {
        // Identity linear part, so the determinant is 1 and inverse yields translation(-x, -y,
        // -z).
        return new Affine(1, 0, 0, 0, 1, 0, 0, 0, 1, x, y, z);
    }

    /** Scales each axis around the origin. */
    public static Affine scale(double sx, double sy, double sz) {
        // The determinant is sx * sy * sz, so a zero factor makes inverse throw, and a negative
        // factor mirrors that axis.
        return new Affine(sx, 0, 0, 0, sy, 0, 0, 0, sz, 0, 0, 0);
    }

    /**
     * Rotates by {@code degX}, {@code degY} and {@code degZ} degrees about the
     * x, y and z axes, applied x first, then y, then z. Around the origin.
     * <p>
     * Exact angles hold exactly: a quarter turn loses no precision. Other
     * angles lose a tiny bit of precision.
     */
    public static Affine rotation(double degX, double degY, double degZ) {
        // Every sine and cosine comes from sinDeg, so a quarter turn yields exact 0 and ±1 entries
        // instead of tiny leftovers such as 6e-17.
        double cx = cosDeg(degX), sx = sinDeg(degX);
        double cy = cosDeg(degY), sy = sinDeg(degY);
        double cz = cosDeg(degZ), sz = sinDeg(degZ);
        // This is Rz * Ry * Rx written out. For degZ = 90 with the others zero, the rows reduce to
        // (0, -1, 0), (1, 0, 0), (0, 0, 1), which maps (1, 0, 0) to (0, 1, 0).
        return new Affine(
                cy * cz, cz * sy * sx - sz * cx, cz * sy * cx + sz * sx,
                sz * cy, sz * sy * sx + cz * cx, sz * sy * cx - cz * sx,
                -sy, cy * sx, cy * cx,
                0, 0, 0);
    }

    /**
     * The cosine of an angle given in degrees, exact at multiples of 90.
     */
    public static double cosDeg(double deg) {
        // Shifts by a quarter turn and reuses sinDeg, so the exact cases carry over: cosDeg(90) is
        // sinDeg(180), which is exactly 0.
        return sinDeg(deg + 90);
    }

    /**
     * The sine of an angle given in degrees, exact at multiples of 90, so a
     * rotation of 90, 180 or 270 is mirror-image exact. Uses the strict sine
     * so the result is the same across platforms.
     */
    public static double sinDeg(double deg) {
        // Java's % keeps the sign of deg, so r lies in (-360, 360) and both signs of each special
        // angle are listed. For example, -450 gives r = -90 and returns -1.
        double r = deg % 360;
        if (r == 0 || r == 180 || r == -180) return 0.0;
        if (r == 90 || r == -270) return 1.0;
        if (r == 270 || r == -90) return -1.0;
        // Any other angle goes to StrictMath. An infinite or NaN input leaves r as NaN, and the
        // result is NaN.
        return StrictMath.sin(StrictMath.toRadians(r));
    }

    /**
     * Applies {@code shape} around the point {@code (px, py, pz)} instead of
     * the origin: that point stays put and the shape turns about it.
     */
    public static Affine about(Affine shape, double px, double py, double pz) {
        // Moves the pivot to the origin, applies shape, then moves back. For a 90-degree z
        // rotation about (1, 0, 0), the point (2, 0, 0) goes to (1, 0, 0), then to (0, 1, 0), then
        // to (1, 1, 0).
        return translation(-px, -py, -pz).then(shape).then(translation(px, py, pz));
    }

    /** Applies this transform first, then the {@code outer} on top of it. */
    public Affine then(Affine outer) {
        // Computes outer times this. Each linear entry is a row of outer dotted with a column of
        // this, and the translation is this translation mapped through outer's linear part plus
        // outer's own. So translation(1, 0, 0).then(scale(2, 2, 2)) maps p to 2p + (2, 0, 0),
        // while the reverse order gives 2p + (1, 0, 0).
        return new Affine(
                outer.m00 * m00 + outer.m01 * m10 + outer.m02 * m20,
                outer.m00 * m01 + outer.m01 * m11 + outer.m02 * m21,
                outer.m00 * m02 + outer.m01 * m12 + outer.m02 * m22,
                outer.m10 * m00 + outer.m11 * m10 + outer.m12 * m20,
                outer.m10 * m01 + outer.m11 * m11 + outer.m12 * m21,
                outer.m10 * m02 + outer.m11 * m12 + outer.m12 * m22,
                outer.m20 * m00 + outer.m21 * m10 + outer.m22 * m20,
                outer.m20 * m01 + outer.m21 * m11 + outer.m22 * m21,
                outer.m20 * m02 + outer.m21 * m12 + outer.m22 * m22,
                outer.m00 * tx + outer.m01 * ty + outer.m02 * tz + outer.tx,
                outer.m10 * tx + outer.m11 * ty + outer.m12 * tz + outer.ty,
                outer.m20 * tx + outer.m21 * ty + outer.m22 * tz + outer.tz);
    }

    /** The nine numbers of the linear part, in row-major order. */
    public double[] linear() {
        // Builds a fresh array on each call, so a caller can change it without touching the
        // record.
        return new double[]{m00, m01, m02, m10, m11, m12, m20, m21, m22};
    }

    /** The determinant of the linear part. */
    public double determinant() {
        // Cofactor expansion along the first row. The result is the signed volume factor, for
        // example 24 for scale(2, 3, 4), and it is negative when the transform mirrors space.
        return m00 * (m11 * m22 - m12 * m21)
                - m01 * (m10 * m22 - m12 * m20)
                + m02 * (m10 * m21 - m11 * m20);
    }

    /**
     * The opposite transform: it maps a point back to where it came from,
     * so applying it undoes this one.
     * <p>
     * The transform must not squash a dimension away, otherwise it has no
     * reverse.
     */
    public Affine inverse() {
        double det = determinant();
        // The test is negated so that a NaN determinant also throws, because every comparison with
        // NaN is false.
        if (!(Math.abs(det) > 1e-300)) {
            throw new IllegalArgumentException("The transform is degenerate (not invertible)");
        }
        // The linear inverse is the adjugate (transposed cofactors) times 1 / det.
        double id = 1 / det;
        double i00 = (m11 * m22 - m12 * m21) * id;
        double i01 = (m02 * m21 - m01 * m22) * id;
        double i02 = (m01 * m12 - m02 * m11) * id;
        double i10 = (m12 * m20 - m10 * m22) * id;
        double i11 = (m00 * m22 - m02 * m20) * id;
        double i12 = (m02 * m10 - m00 * m12) * id;
        double i20 = (m10 * m21 - m11 * m20) * id;
        double i21 = (m01 * m20 - m00 * m21) * id;
        double i22 = (m00 * m11 - m01 * m10) * id;
        // Solving q = A p + t gives p = A^-1 q - A^-1 t, so the new translation is minus the
        // inverse linear part applied to (tx, ty, tz).
        return new Affine(i00, i01, i02, i10, i11, i12, i20, i21, i22,
                -(i00 * tx + i01 * ty + i02 * tz),
                -(i10 * tx + i11 * ty + i12 * tz),
                -(i20 * tx + i21 * ty + i22 * tz));
    }

    /**
     * The x component of the transformed point: {@code m00*x + m01*y + m02*z + tx}.
     */
    public double applyX(double x, double y, double z) {
        return m00 * x + m01 * y + m02 * z + tx;
    }

    /**
     * Second row plus ty. Like applyX, it reads raw components, so all three calls must be given
     * the same untransformed (x, y, z).
     */
    public double applyY(double x, double y, double z) {
        return m10 * x + m11 * y + m12 * z + ty;
    }

    /**
     * Third row of the linear part plus tz.
     */
    public double applyZ(double x, double y, double z) {
        return m20 * x + m21 * y + m22 * z + tz;
    }

    /**
     * The single scale of this transform, or {@link Double#NaN} when it does not
     * have one. A rotation adds nothing to the scale. A transform with any shearing
     * part or differently scaled axes has no single uniform scale.
     */
    public double uniformScale() {
        // the gram matrix of the linear part: the transform maps a unit direction u to
        // sqrt(u^T G u), which is one scale in every direction exactly when G is that scale
        // squared times the identity. that holds for a pure rotation and for a rotation
        // scaled uniformly, and not for anything else, however it is composed.
        double g00 = m00 * m00 + m10 * m10 + m20 * m20;
        double g11 = m01 * m01 + m11 * m11 + m21 * m21;
        double g22 = m02 * m02 + m12 * m12 + m22 * m22;
        double g01 = m00 * m01 + m10 * m11 + m20 * m21;
        double g02 = m00 * m02 + m10 * m12 + m20 * m22;
        double g12 = m01 * m02 + m11 * m12 + m21 * m22;
        // the off-diagonal part is only rounding when it is small against the diagonal, so
        // the tolerance is relative to the squared length of the first column. a sheared
        // transform fails here and falls through to NaN.
        double eps = 1e-9 * g00;
        if (Math.abs(g11 - g00) > eps || Math.abs(g22 - g00) > eps
                || Math.abs(g01) > eps || Math.abs(g02) > eps || Math.abs(g12) > eps) {
            return Double.NaN;
        }
        // For scale(2, 2, 2), g00 = g11 = g22 = 4 and the off-diagonal entries are zero, so the
        // result is 2. For scale(1, 2, 1), g11 = 4 against g00 = 1, and the method returns NaN.
        return StrictMath.sqrt(g00);
    }

    /**
     * The smallest factor by which any direction is scaled: the square
     * root of the gram matrix's smallest eigenvalue.
     */
    public double minScale() {
        // These are the same gram entries as in uniformScale. The eigenvalues of this matrix are
        // the squared scale factors along the transform's principal directions.
        double g00 = m00 * m00 + m10 * m10 + m20 * m20;
        double g11 = m01 * m01 + m11 * m11 + m21 * m21;
        double g22 = m02 * m02 + m12 * m12 + m22 * m22;
        double g01 = m00 * m01 + m10 * m11 + m20 * m21;
        double g02 = m00 * m02 + m10 * m12 + m20 * m22;
        double g12 = m01 * m02 + m11 * m12 + m21 * m22;
        // The off-diagonal test is relative to the largest diagonal entry, so an axis-aligned
        // scale takes the exact shortcut: scale(1, 2, 3) returns 1.
        if (Math.abs(g01) <= 1e-12 * Math.max(g00, Math.max(g11, g22))
                && Math.abs(g02) <= 1e-12 * Math.max(g00, Math.max(g11, g22))
                && Math.abs(g12) <= 1e-12 * Math.max(g00, Math.max(g11, g22))) {
            // the gram matrix is diagonal: the smallest axis length
            return StrictMath.sqrt(Math.min(g00, Math.min(g11, g22)));
        }
        // the smallest root of the characteristic cubic of a symmetric 3x3, by the
        // trigonometric method.
        double q = (g00 + g11 + g22) / 3.0;
        double p2 = (g00 - q) * (g00 - q) + (g11 - q) * (g11 - q) + (g22 - q) * (g22 - q)
                + 2 * (g01 * g01 + g02 * g02 + g12 * g12);
        // p measures how far the eigenvalues spread around their mean q, and B = (G - qI) / p is
        // the normalised matrix whose determinant fixes the angle below.
        double p = StrictMath.sqrt(p2 / 6.0);
        double b00 = (g00 - q) / p, b11 = (g11 - q) / p, b22 = (g22 - q) / p;
        double b01 = g01 / p, b02 = g02 / p, b12 = g12 / p;
        double detB = b00 * (b11 * b22 - b12 * b12)
                - b01 * (b01 * b22 - b12 * b02)
                + b02 * (b01 * b12 - b11 * b02);
        // Rounding can push detB / 2 just outside [-1, 1], where acos would return NaN, so the
        // value is clamped.
        double r = Math.max(-1.0, Math.min(1.0, detB / 2.0));
        double phi = StrictMath.acos(r) / 3.0;
        // The three eigenvalues are q + 2p cos(phi + 2πk/3) for k = 0, 1, 2. Because phi lies in
        // [0, π/3], k = 1 gives the smallest.
        double min = q + 2 * p * StrictMath.cos(phi + 2 * StrictMath.PI / 3.0);
        // rounding can push the smallest root slightly below zero
        return StrictMath.sqrt(Math.max(min, 0.0));
    }
}
