/*
 * Models a stream course as a distance node built from a flat array of pieces, with STRIDE numbers
 * per piece. The constructor checks each piece and precomputes its unit direction, its length and
 * a box widened by its bed and bank, along with the union of all these boxes. eval projects the
 * point onto each piece's axis, keeps the smallest distance for each of the four roles, and then
 * picks one role. nearest, blendedLevel and rampedLevel answer horizontal water-level queries over
 * the same pieces. cull and restrict build new streams from a subset of pieces or roles, and
 * findWithBanks walks a node tree while summing translations.
 */
package de.seltavel.wunderlib.math.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * A stream course made of pieces. Each piece is a channel segment between two
 * points with its own widths, depths, level and height, and can yield water,
 * bed, air and bank roles.
 */
public final class BStream implements BNode {
    /** Numbers per piece: ax, az, bx, bz, wa, wb, da, db, level, h, t at a, t at b, caps, start cap point and normal (x, z, nx, nz), end cap point and normal (x, z, nx, nz). */
    public static final int STRIDE = 21;
    /** Edge distance over which neighbouring pieces fade out of the blended level. */
    private static final double BLEND_EDGE = 5.0;
    /**
     * Distance past a cap over which a piece's weight falls to zero in blendedLevel, and the
     * shortest ramp in rampedLevel; it is also added above level plus height in each piece box.
     */
    private static final double BLEND_PLANE = 3.0;

    /** Cap flags in a piece's caps number. */
    public static final int CAP_START = 1, CAP_END = 2;
    /**
     * Pieces are written as one flat list of doubles and rebuilt through buildStream, which calls
     * the main constructor so decoded data gets the same checks; a missing banks field becomes
     * null.
     */
    static final MapCodec<BStream> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
        Codec.INT.fieldOf("water").forGetter(s -> s.water),
        Codec.INT.fieldOf("bed").forGetter(s -> s.bed),
        Codec.INT.fieldOf("air").forGetter(s -> s.air),
        Codec.INT.fieldOf("bank").forGetter(s -> s.bank),
        Codec.DOUBLE.fieldOf("bed_thickness").forGetter(s -> s.bedThickness),
        Codec.DOUBLE.fieldOf("bank_width").forGetter(s -> s.bankWidth),
        BankProfile.CODEC.optionalFieldOf("banks").forGetter(s -> Optional.ofNullable(s.banks)),
        Codec.DOUBLE.listOf().fieldOf("pieces").forGetter(s -> {
            // Boxes each number, because the list codec works on Double objects.
            var l = new ArrayList<Double>(s.data.length);
            for (var v : s.data) l.add(v);
            return l;
        })
    ).apply(
        i,
        (water, bed, air, bank, bedThickness, bankWidth, banks, pieces) -> buildStream(water, bed, air, bank,
            bedThickness, bankWidth, banks, pieces)
    ));

    /**
     * The four role ids: a negative id turns that shape off in eval, and restrict sets the ids of
     * dropped roles to -1.
     */
    private final int water;
    private final int bed;
    private final int air;
    private final int bank;
    private final double bedThickness;
    private final double bankWidth;
    private final @Nullable BankProfile banks;
    /**
     * Private copy of the pieces; piece i starts at offset i * STRIDE.
     */
    private final double[] data;
    private final int count;
    // Per-piece direction, length and expanded bound.
    private final double[] dx;
    private final double[] dz;
    private final double[] len;
    /**
     * Six numbers per piece: minX, minY, minZ, maxX, maxY, maxZ.
     */
    private final double[] box;
    /**
     * Union of the piece boxes, or Aabb.EMPTY when there are no pieces.
     */
    private final Aabb total;

    public BStream(int water, int bed, int air, int bank, double bedThickness, double bankWidth, double[] data) {
        this(water, bed, air, bank, bedThickness, bankWidth, null, data);
    }

    public BStream(
        int water, int bed, int air, int bank, double bedThickness, double bankWidth,
        @Nullable BankProfile banks, double[] data
    ) {
        // An empty array passes this check and gives a stream with zero pieces.
        if (data.length % STRIDE != 0)
            throw new IllegalArgumentException("stream: the pieces need " + STRIDE + " numbers each");
        // The negated comparisons also reject NaN, which would pass a plain less-than-zero test.
        if (!(bedThickness >= 0) || !(bankWidth >= 0))
            throw new IllegalArgumentException("stream: bed and bank must not be negative");
        this.water = water;
        this.bed = bed;
        this.air = air;
        this.bank = bank;
        this.bedThickness = bedThickness;
        this.bankWidth = bankWidth;
        this.banks = banks;
        this.data = data.clone();
        this.count = data.length / STRIDE;
        dx = new double[count];
        dz = new double[count];
        len = new double[count];
        box = new double[count * 6];

        double mnx = Double.POSITIVE_INFINITY, mny = mnx, mnz = mnx;
        double mxx = Double.NEGATIVE_INFINITY, mxy = mxx, mxz = mxx;
        for (int i = 0; i < count; i++) {
            int o = i * STRIDE;
            double ax = data[o], az = data[o + 1], bx = data[o + 2], bz = data[o + 3];
            double wa = data[o + 4], wb = data[o + 5], da = data[o + 6], db = data[o + 7];
            double level = data[o + 8], h = data[o + 9];
            // NaN widths, depths and heights are rejected in the same way; level, the t values and
            // caps are not checked.
            if (!(wa > 0) || !(wb > 0) || !(da > 0) || !(db > 0) || !(h > 0))
                throw new IllegalArgumentException("stream: widths, depths and heights must be positive");
            double l = Math.sqrt((bx - ax) * (bx - ax) + (bz - az) * (bz - az));
            len[i] = l;
            // When both ends coincide, the direction falls back to +x; the other methods then
            // force u to 0, so the piece acts as a round patch around its start point.
            if (l > 1.0e-9) {
                dx[i] = (bx - ax) / l;
                dz[i] = (bz - az) / l;
            } else {
                dx[i] = 1.0;
                dz[i] = 0.0;
            }
            // The bed and bank ride on maximum widths, so the box covers
            // their full extent.
            double r = Math.max(wa, wb) + bedThickness + bankWidth;
            // Example: wa 2, wb 4, bedThickness 1, bankWidth 3 gives r = 8. The box runs from one
            // below the bottom of the bed, or of the bank 2 below the level when that is lower, up
            // to BLEND_PLANE above the top of the air.
            double depth = Math.max(da, db) + bedThickness;
            box[i * 6] = Math.min(ax, bx) - r;
            box[i * 6 + 1] = level - Math.max(depth, 1.0) - 1.0;
            box[i * 6 + 2] = Math.min(az, bz) - r;
            box[i * 6 + 3] = Math.max(ax, bx) + r;
            box[i * 6 + 4] = level + h + BLEND_PLANE;
            box[i * 6 + 5] = Math.max(az, bz) + r;
            mnx = Math.min(mnx, box[i * 6]);
            mny = Math.min(mny, box[i * 6 + 1]);
            mnz = Math.min(mnz, box[i * 6 + 2]);
            mxx = Math.max(mxx, box[i * 6 + 3]);
            mxy = Math.max(mxy, box[i * 6 + 4]);
            mxz = Math.max(mxz, box[i * 6 + 5]);
        }
        // With no pieces the loop leaves the bounds infinite, so EMPTY is used instead.
        this.total = count == 0 ? Aabb.EMPTY : new Aabb(mnx, mny, mnz, mxx, mxy, mxz);
    }

    /**
     * The nearest piece to a point, as returned by
     * {@link #nearest(double, double, double)}.
     *
     * @param level  water level of the piece
     * @param bank   level blended over the nearby pieces; the piece level
     *               when the point lies past every piece's caps
     * @param edge   horizontal distance beyond the water edge
     * @param width  water width of the piece at the point
     * @param piece  index of the piece
     */
    public record Near(double level, double bank, double edge, double width, int piece) {}

    /**
     * A stream with banks found by {@link #findWithBanks}, together with the
     * translation it is placed at.
     *
     * @param stream the stream
     * @param dx     x offset
     * @param dy     y offset
     * @param dz     z offset
     */
    public record Placed(BStream stream, double dx, double dy, double dz) {}

    public int pieceCount() { return count; }

    /** The bank profile; may be {@code null}. */
    public @Nullable BankProfile banks() { return banks; }

    /** The bed thickness. */
    public double bedThickness() { return bedThickness; }

    /**
     * Finds the piece nearest to a horizontal point, preferring pieces whose
     * caps the point lies within.
     *
     * @param maxEdge largest accepted distance beyond the water edge
     * @return the nearest piece, or {@code null} if none is within {@code maxEdge}
     */
    public @Nullable Near nearest(double x, double z, double maxEdge) {
        // best, level, width and piece track the nearest piece whose caps hold the point; the Any
        // variants track the nearest of all pieces in range, as a fallback.
        double best = Double.POSITIVE_INFINITY;
        double bestAny = Double.POSITIVE_INFINITY;
        double level = 0, width = 0, levelAny = 0, widthAny = 0;
        int piece = -1, pieceAny = -1;
        // Edge distance and distance past the caps of every piece in range;
        // NaN marks pieces out of range.
        var edges = new double[count];
        var excess = new double[count];
        // Only edges marks skipped pieces, because excess keeps its default zero.
        Arrays.fill(edges, Double.NaN);
        for (int i = 0; i < count; i++) {
            int b = i * 6;
            // Pieces whose box, widened by maxEdge, misses the point are skipped; a piece can
            // still pass this test with an edge distance above maxEdge.
            if (x < box[b] - maxEdge || x > box[b + 3] + maxEdge || z < box[b + 2] - maxEdge || z > box[b + 5]
                + maxEdge) continue;
            int o = i * STRIDE;
            double qx = x - data[o], qz = z - data[o + 1];
            double along = qx * dx[i] + qz * dz[i];
            // u is the projection clamped to 0..1. Example: len 10 and along 15 give u = 1, so the
            // nearest axis point is the end b.
            double u = len[i] < 1.0e-9 ? 0 : Math.min(1.0, Math.max(0, along / len[i]));
            double ex = qx - dx[i] * len[i] * u;
            double ez = qz - dz[i] * len[i] * u;
            // Width is interpolated linearly along the piece, so e is negative inside the water.
            // Example: wa 2, wb 4, u 0.5 give w 3, and a point 5 from the axis gives e = 2.
            double w = data[o + 4] + (data[o + 5] - data[o + 4]) * u;
            double e = Math.sqrt(ex * ex + ez * ez) - w;
            // Caps is stored as a double and read back as a bit set of CAP_START and CAP_END.
            int caps = (int) data[o + 12];
            boolean inRun = true;
            double out = 0;
            // A point lies past the start cap when it is on the negative side of the start normal,
            // and past the end cap when it is on the positive side of the end normal; out is the
            // larger overshoot.
            if ((caps & CAP_START) != 0)
                out = Math.max(out, -((x - data[o + 13]) * data[o + 15] + (z - data[o + 14]) * data[o + 16]));
            if ((caps & CAP_END) != 0)
                out = Math.max(out, (x - data[o + 17]) * data[o + 19] + (z - data[o + 18]) * data[o + 20]);
            if (out > 0) inRun = false;
            edges[i] = e;
            excess[i] = out;
            if (e < bestAny) {
                bestAny = e;
                levelAny = data[o + 8];
                widthAny = w;
                pieceAny = i;
            }
            // Pieces past their caps only count for the fallback.
            if (inRun && e < best) {
                best = e;
                level = data[o + 8];
                width = w;
                piece = i;
            }
        }
        // When some piece holds the point within its caps, no fallback is tried: a best edge above
        // maxEdge gives null even if another piece is nearer.
        if (piece >= 0)
            return best > maxEdge ? null : new Near(
                level,
                blendedLevel(piece, best, edges, excess, x, z),
                best,
                width,
                piece
            );
        // Past every cap: fall back to the nearest piece, unblended.
        return pieceAny >= 0 && !(bestAny > maxEdge) ? new Near(levelAny, levelAny, bestAny, widthAny, pieceAny) : null;
    }

    /**
     * Level averaged over the pieces in range, weighted down by how far their
     * edge is beyond the best one and how far the point lies past their caps.
     */
    private double blendedLevel(int piece, double bestEdge, double[] edges, double[] excess, double x, double z) {
        // Each weight is f times g squared. f is 1 for the chosen piece; for the others it falls
        // linearly to 0 at BLEND_PLANE past their cap. g falls from 1 at the best edge to 0 at
        // BLEND_EDGE beyond it. Example: excess 1.5 gives f = 0.5, and an edge 2.5 past the best
        // gives g = 0.5, so the weight is 0.125.
        double sum = 0, weights = 0;
        for (int i = 0; i < count; i++) {
            double e = edges[i];
            if (Double.isNaN(e)) continue;
            double f = i == piece ? 1.0 : 1.0 - Math.min(1.0, excess[i] / BLEND_PLANE);
            double g = 1.0 - Math.min(1.0, Math.max(0, e - bestEdge) / BLEND_EDGE);
            double w = f * g * g;
            if (w <= 0) continue;
            sum += w * rampedLevel(i, x, z);
            weights += w;
        }
        // The chosen piece always has weight 1, since its edge equals bestEdge, so weights is
        // never zero here.
        return sum / weights;
    }

    /**
     * Level of a piece near its start cap, eased in from the nearest earlier
     * piece of a different level. Without a start cap the level stays.
     */
    private double rampedLevel(int i, double x, double z) {
        // Eases from the earlier level to this piece's level with a smoothstep over span, measured
        // along the start cap normal. Example: upper 70, level 66 gives span 8; d = 4 gives t =
        // 0.5, s = 0.5 and level 68. Negative d gives the upper level.
        int o = i * STRIDE;
        double level = data[o + 8];
        if (((int) data[o + 12] & CAP_START) == 0) return level;
        // Nearest earlier piece with a different level.
        int j = i - 1;
        while (j >= 0 && data[j * STRIDE + 8] == level) j--;
        if (j < 0) return level;
        double upper = data[j * STRIDE + 8];
        double d = (x - data[o + 13]) * data[o + 15] + (z - data[o + 14]) * data[o + 16];
        // The ramp runs at least BLEND_PLANE and twice the drop.
        double span = Math.max(BLEND_PLANE, 2 * (upper - level));
        if (d >= span) return level;
        double t = Math.max(0, d) / span;
        double s = t * t * (3 - 2 * t);
        return upper + (level - upper) * s;
    }

    /**
     * Finds every non-empty stream with banks under a node, following groups
     * and translation-only transforms; streams under any other transform are
     * skipped.
     */
    public static List<Placed> findWithBanks(BNode root) {
        // The walk starts at zero offset and adds each translation it passes through.
        var out = new ArrayList<Placed>();
        collect(root, 0, 0, 0, out);
        return out;
    }

    /**
     * True only when the linear part is exactly the identity, so the transform is a pure
     * translation.
     */
    private static boolean isTranslation(Affine a) {
        return a.m00() == 1 && a.m11() == 1 && a.m22() == 1 && a.m01() == 0
            && a.m02() == 0 && a.m10() == 0 && a.m12() == 0 && a.m20() == 0 && a.m21() == 0;
    }

    private static void collect(BNode n, double dx, double dy, double dz, List<Placed> out) {
        // Streams without banks or without pieces are left out; a transform with any other linear
        // part drops its whole subtree.
        if (n instanceof BStream s) {
            if (s.banks != null && s.count > 0) out.add(new Placed(s, dx, dy, dz));
        } else if (n instanceof BTransform t) {
            if (isTranslation(t.forward()))
                collect(t.child(), dx + t.forward().tx(), dy + t.forward().ty(), dz + t.forward().tz(), out);
        } else if (n instanceof BGroup g) for (var slot : g.slots()) {
            var f = slot.forward();
            // A slot without a transform passes the offset on unchanged.
            if (f == null) collect(slot.child(), dx, dy, dz, out);
            else if (isTranslation(f)) collect(slot.child(), dx + f.tx(), dy + f.ty(), dz + f.tz(), out);
        }
    }

    /** A copy of the raw piece numbers. */
    public double[] pieces() {
        return data.clone();
    }

    @Override
    public String type() {
        return "stream";
    }

    @Override
    public int leafCount() {
        return count;
    }

    @Override
    public BNode rounded(double r) {
        // Rounding has no effect on a stream, so the radius is ignored.
        return this;
    }

    @Override
    public void eval(double x, double y, double z, SdfHit out) {
        // With a finite reach, pieces whose box widened by reach misses the point are skipped; an
        // infinite reach checks every piece.
        double reach = out.ctx.reach();
        // 1e30 marks a role that no piece reached; if every role stays at it, the result below is
        // setFar.
        double dA = 1.0e30, dW = 1.0e30, dB = 1.0e30, dK = 1.0e30;
        double tA = 0, tW = 0, tB = 0, tK = 0;
        for (int i = 0; i < count; i++) {
            int b = i * 6;
            if (Double.isFinite(reach)) {
                if (x < box[b] - reach || x > box[b + 3] + reach) continue;
                if (y < box[b + 1] - reach || y > box[b + 4] + reach) continue;
                if (z < box[b + 2] - reach || z > box[b + 5] + reach) continue;
            }
            int o = i * STRIDE;
            double ax = data[o], az = data[o + 1];
            double qx = x - ax, qz = z - az;
            // Nearest point on the piece's axis and the cross-section there.
            double along = qx * dx[i] + qz * dz[i];
            double u = len[i] < 1.0e-9 ? 0 : Math.min(1.0, Math.max(0, along / len[i]));
            double ex = qx - dx[i] * len[i] * u, ez = qz - dz[i] * len[i] * u;
            double r = Math.sqrt(ex * ex + ez * ez);
            double w = data[o + 4] + (data[o + 5] - data[o + 4]) * u;
            double depth = data[o + 6] + (data[o + 7] - data[o + 6]) * u;
            double level = data[o + 8], h = data[o + 9];
            // The path parameter is interpolated like the width and reported as pathT for the
            // piece that wins the chosen role.
            double t = data[o + 10] + (data[o + 11] - data[o + 10]) * u;
            int caps = (int) data[o + 12];
            // Capped ends clip the half space past their plane.
            double plane = -1.0e30;
            if ((caps & CAP_START) != 0)
                plane = Math.max(plane, -((x - data[o + 13]) * data[o + 15] + (z - data[o + 14]) * data[o + 16]));
            if ((caps & CAP_END) != 0)
                plane = Math.max(plane, (x - data[o + 17]) * data[o + 19] + (z - data[o + 18]) * data[o + 20]);
            // Air: the channel width from the level up to the height.
            if (air >= 0) {
                // The intersection, taken by max, of a round channel of width w, a floor at level,
                // a ceiling at level plus h, and the caps.
                double d = Math.max(
                    Math.max(r - w, level - y),
                    Math.max(y - (level + h), plane)
                );
                if (d < dA) {
                    dA = d;
                    tA = t;
                }
            }
            // e is the depth below the level as a fraction of the local depth.
            double e = (level - y) / depth;
            if (water >= 0) {
                // Elliptic bowl of the width and depth below the level.
                double m = Math.sqrt((r / w) * (r / w) + e * e);
                double d = Math.max(
                    Math.max((m - 1) * Math.min(w, depth), y - level),
                    plane
                );
                if (d < dW) {
                    dW = d;
                    tW = t;
                }
            }
            if (bed >= 0) {
                // The bed is the same bowl grown by bedThickness; its top is one below the level,
                // so the bed does not reach the water line.
                double w2 = w + bedThickness, d2 = depth + bedThickness;
                double e2 = (level - y) / d2;
                double m = Math.sqrt((r / w2) * (r / w2) + e2 * e2);
                double d = Math.max(
                    Math.max((m - 1) * Math.min(w2, d2), y - (level - 1)),
                    plane
                );
                if (d < dB) {
                    dB = d;
                    tB = t;
                }
            }
            // The bank ignores the caps.
            if (bank >= 0) {
                // A round channel bedThickness-independent, of width w plus bankWidth, running
                // from 2 below the level to 2 above level plus h.
                double d = Math.max(
                    r - (w + bankWidth),
                    Math.max(level - 2.0 - y, y - (level + h + 2.0))
                );
                if (d < dK) {
                    dK = d;
                    tK = t;
                }
            }
        }
        // Roles that are turned off keep 1e30 and never win the min.
        double d = Math.min(Math.min(dA, dW), Math.min(dB, dK));
        if (d >= 0.5e30) {
            out.setFar();
            return;
        }
        int role;
        double t;
        // Being inside wins over being nearest, in the order air, water, bed, bank.
        if (dA < 0) {
            role = air;
            t = tA;
        } else if (dW < 0) {
            role = water;
            t = tW;
        } else if (dB < 0) {
            role = bed;
            t = tB;
        } else if (dK < 0) {
            role = bank;
            t = tK;
        } else if (d == dA) {
            role = air;
            t = tA;
        } else if (d == dW) {
            role = water;
            t = tW;
        } else if (d == dB) {
            role = bed;
            t = tB;
        } else {
            role = bank;
            t = tK;
        }
        // The hit reports fixed instance, index, depth and axis values, and the local point equals
        // the query point.
        out.d = d;
        out.role = role;
        out.instance = 0;
        out.index = -1;
        out.lx = x;
        out.ly = y;
        out.lz = z;
        out.depth = 0;
        out.pathT = t;
        out.axis = 1;
    }

    @Override
    public Aabb bounds(double margin) {
        // The margin is not added for an empty stream.
        return count == 0 ? Aabb.EMPTY : total.expand(margin);
    }

    @Override
    public @Nullable BNode cull(Aabb area, double margin) {
        // Keeps the pieces whose box widened by margin overlaps the area. It returns null when
        // none are kept, this same object when all are kept, and otherwise a new stream, whose
        // constructor checks the copied pieces again.
        var keep = new ArrayList<Integer>();
        for (int i = 0; i < count; i++) {
            int b = i * 6;
            if (
                box[b] - margin <= area.maxX() && box[b + 3] + margin >= area.minX()
                    && box[b + 1] - margin <= area.maxY() && box[b + 4] + margin >= area.minY()
                    && box[b + 2] - margin <= area.maxZ() && box[b + 5] + margin >= area.minZ()
            ) keep.add(i);
        }
        if (keep.isEmpty()) return null;
        if (keep.size() == count) return this;
        var d = new double[keep.size() * STRIDE];
        for (int n = 0; n < keep.size(); n++)
            System.arraycopy(data, keep.get(n) * STRIDE, d, n * STRIDE, STRIDE);
        return new BStream(water, bed, air, bank, bedThickness, bankWidth, banks, d);
    }

    @Override
    public @Nullable BNode restrict(Set<Integer> roles) {
        // Roles missing from the set are turned off with -1; null is returned when no role is
        // left.
        int w = roles.contains(water) ? water : -1;
        int b = roles.contains(bed) ? bed : -1;
        int a = roles.contains(air) ? air : -1;
        int k = roles.contains(bank) ? bank : -1;
        if (w < 0 && b < 0 && a < 0 && k < 0) return null;
        return new BStream(w, b, a, k, bedThickness, bankWidth, banks, data);
    }

    private static BStream buildStream(
        Integer w, Integer b, Integer a, Integer k, Double bt, Double bw,
        Optional<BankProfile> banks, List<Double> list
    ) {
        // Unboxes the decoded list before calling the checking constructor.
        var d = new double[list.size()];
        for (int i = 0; i < d.length; i++) d[i] = list.get(i);
        return new BStream(w, b, a, k, bt, bw, banks.orElse(null), d);
    }
}
