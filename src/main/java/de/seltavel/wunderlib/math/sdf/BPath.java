/*
 * Computes a signed distance from a point to a chain of tapered pipe pieces and fills an SdfHit
 * with it. The constructor checks the flat segment array and caches per-piece values: the tangent
 * frame, cone slope, thin flag, dominant axis and grown bound. eval then visits candidate pieces,
 * either by scanning their bounds or through a lazily built grid kept in a volatile field and
 * rebuilt when the reach changes. It blends their distances with a smooth minimum and reports the
 * closest piece's axis and interpolated path coordinate. cull, bounds and the grid all read the
 * same cached bounds.
 */
package de.seltavel.wunderlib.math.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * A chain of pipe pieces, each running from one end to the other with its own radius at each end.
 *
 * <p>Pieces are joined with a smooth minimum of blend radius {@code k} when it is positive. Each piece
 * carries a path coordinate from {@code t0} to {@code t1}, reported for the piece nearest to the point.
 *
 * <p>Fields: role, k, ratio, then one group of {@link #STRIDE} numbers per piece, in this order:
 * ax ay az ra bx by bz rb t0 t1.
 *
 * <p>{@code ratio} stretches the cross-section along each piece's second side axis.
 */
public final class BPath implements BNode {
	/**
	 * Decoding goes through the constructor, so decoded data is checked the same way; a missing k
	 * reads as 0 and a missing ratio as 1.
	 */
	static final MapCodec<BPath> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
			Codec.INT.fieldOf("role").forGetter(p -> p.role),
			Codec.DOUBLE.optionalFieldOf("k", 0.0).forGetter(p -> p.k),
			Codec.DOUBLE.optionalFieldOf("ratio", 1.0).forGetter(p -> p.ratio),
			Codec.DOUBLE.listOf().fieldOf("segments").forGetter(p -> {
				final List<Double> l = new ArrayList<>(p.data.length);
				for (final double v : p.data) l.add(v);
				return l;
			})).apply(i, (role, k, ratio, list) -> {
				final double[] d = new double[list.size()];
				for (int n = 0; n < d.length; n++) d[n] = list.get(n);
				return new BPath(role, k, ratio, d);
			}));

	public static final int STRIDE = 10;

	/**
	 * Half the diagonal of a unit cube. A piece with a smaller radius at either end counts as thin
	 * and keeps a block core along its run.
	 */
	public static final double CORE_RADIUS = Math.sqrt(0.75);
	/**
	 * Half a block, nudged out: the Chebyshev reach of a thin piece's core.
	 */
	public static final double CORE_HALF = 0.500001;

	/**
	 * Paths with fewer pieces than this are scanned directly instead of through a grid.
	 */
	private static final int GRID_MIN_SEGMENTS = 24;
	/**
	 * The most cells a grid may have; the cell size grows until the grid fits.
	 */
	private static final int GRID_MAX_CELLS = 262144;

	private final int role;
	private final double k, ratio;
	private final double[] data;
	private final int count;
	/** Cached per-piece values. Depend on nothing but data which is immutable. */
	private final double[] ux, uy, uz, sx, sy, sz, vx, vy, vz, len, slope, cone;
	private final boolean[] thin;
	private final int[] axis;
	/** The bound of every piece, six numbers each. The scan, the grid and culling read this. */
	private final double[] box;
	/** min(1, ratio), applied to the stretched distance. */
	private final double scale;
	/** max(ratio, 1/ratio), the largest stretch over the slab-test distance. */
	private final double reachScale;
	private final Aabb total;

	private volatile Grid grid;

	public BPath(final int role, final double k, final double ratio, final double[] segments) {
		// For example, 25 numbers are rejected, but an empty array is allowed and gives a path
		// with no pieces.
		if (segments.length % STRIDE != 0)
			throw new IllegalArgumentException("path: the segments need " + STRIDE + " numbers each");
		// The negated range test also rejects NaN.
		if (!(ratio >= 0.1 && ratio <= 10.0))
			throw new IllegalArgumentException("path: the section ratio must be between 0.1 and 10");
		this.role = role;
		this.k = k;
		this.ratio = ratio;
		// The array is cloned so that later changes by the caller cannot drift from the cached
		// per-piece values.
		this.data = segments.clone();
		this.count = segments.length / STRIDE;
		this.scale = Math.min(1.0, ratio);
		// For example, ratio 0.5 gives reachScale 2 and scale 0.5.
		this.reachScale = ratio == 1.0 ? 1.0 : Math.max(ratio, 1.0 / ratio);

		this.ux = new double[count];
		this.uy = new double[count];
		this.uz = new double[count];
		this.sx = new double[count];
		this.sy = new double[count];
		this.sz = new double[count];
		this.vx = new double[count];
		this.vy = new double[count];
		this.vz = new double[count];
		this.len = new double[count];
		this.slope = new double[count];
		this.cone = new double[count];
		this.axis = new int[count];
		this.thin = new boolean[count];
		this.box = new double[count * 6];

		double mnx = Double.POSITIVE_INFINITY, mny = mnx, mnz = mnx;
		double mxx = Double.NEGATIVE_INFINITY, mxy = mxx, mxz = mxx;
		// Dividing the up coordinate by the ratio stretches the section by that ratio along v, so
		// bounds grow by the larger radius times max(1, ratio).
		final double wide = Math.max(1.0, ratio);
		for (int i = 0; i < count; i++) {
			final int o = i * STRIDE;
			final double ax = segments[o], ay = segments[o + 1], az = segments[o + 2], ra = segments[o + 3];
			final double bx = segments[o + 4], by = segments[o + 5], bz = segments[o + 6], rb = segments[o + 7];
			// The negated tests reject zero and NaN as well as negative radii.
			if (!(ra > 0) || !(rb > 0)) throw new IllegalArgumentException("path: a radius is not positive");

			double dx = bx - ax, dy = by - ay, dz = bz - az;
			final double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
			len[i] = l;
			// A piece whose ends lie within 1e-9 of each other gets a tangent along +Y so its
			// frame stays defined.
			if (l > 1.0e-9) {
				ux[i] = dx / l;
				uy[i] = dy / l;
				uz[i] = dz / l;
			} else {
				ux[i] = 0;
				uy[i] = 1;
				uz[i] = 0;
			}
			// A horizontal side axis perpendicular to the tangent; a vertical tangent falls back to X.
			double hx = uz[i], hz = -ux[i];
			// hl nears zero only when the tangent is close to vertical.
			double hl = Math.sqrt(hx * hx + hz * hz);
			if (hl < 1.0e-6) {
				hx = 1;
				hz = 0;
				hl = 1;
			}
			sx[i] = hx / hl;
			sy[i] = 0;
			sz[i] = hz / hl;
			// v is u cross s, which completes a right-handed orthonormal frame (u, s, v), because
			// s is a unit vector perpendicular to u.
			vx[i] = uy[i] * sz[i] - uz[i] * sy[i];
			vy[i] = uz[i] * sx[i] - ux[i] * sz[i];
			vz[i] = ux[i] * sy[i] - uy[i] * sx[i];

			final double ax0 = Math.abs(ux[i]), ay0 = Math.abs(uy[i]), az0 = Math.abs(uz[i]);
			// Picks the index of the largest tangent component, with ties going to Y and then X;
			// for example, u = (0.6, 0.6, 0.53) gives 1.
			axis[i] = ay0 >= ax0 && ay0 >= az0 ? 1 : ax0 >= az0 ? 0 : 2;

			// slope is (ra - rb) / l and cone is its cosine partner. For ra 2, rb 1 and l 4 that
			// is 0.25 and about 0.968. When one end's sphere holds the other, slope stays NaN, and
			// segment then uses only the sphere at the end with the larger radius.
			if (l > Math.abs(ra - rb) + 1.0e-9) {
				final double a = (ra - rb) / l;
				slope[i] = a;
				cone[i] = Math.sqrt(Math.max(0, 1 - a * a));
			} else slope[i] = Double.NaN;

			// CORE_RADIUS is about 0.866, so a piece counts as thin when either end radius is
			// below that.
			thin[i] = Math.min(ra, rb) < CORE_RADIUS;
			// For ra 0.3, rb 0.4 and ratio 1, r becomes 0.500001, so the box still covers the
			// block core.
			final double r = thin[i] ? Math.max(Math.max(ra, rb) * wide, CORE_HALF) : Math.max(ra, rb) * wide;
			box[i * 6]     = Math.min(ax, bx) - r;
			box[i * 6 + 1] = Math.min(ay, by) - r;
			box[i * 6 + 2] = Math.min(az, bz) - r;
			box[i * 6 + 3] = Math.max(ax, bx) + r;
			box[i * 6 + 4] = Math.max(ay, by) + r;
			box[i * 6 + 5] = Math.max(az, bz) + r;
			mnx = Math.min(mnx, box[i * 6]); mny = Math.min(mny, box[i * 6 + 1]); mnz = Math.min(mnz, box[i * 6 + 2]);
			mxx = Math.max(mxx, box[i * 6 + 3]); mxy = Math.max(mxy, box[i * 6 + 4]); mxz = Math.max(mxz, box[i * 6 + 5]);
		}
		// A path with no pieces reports the empty box instead of the infinite extremes.
		this.total = count == 0 ? Aabb.EMPTY : new Aabb(mnx, mny, mnz, mxx, mxy, mxz);
	}

	public int segmentCount() { return count; }

	/**
	 * A copy is returned so callers cannot change the cached data.
	 */
	public double[] segments() { return data.clone(); }

	@Override
	public String type() { return "path"; }

	@Override
	public int leafCount() { return count; }

	@Override
	public BNode rounded(final double r) { return this; }

	/**
	 * The grid for this reach, rebuilt whenever the reach differs from the cached one.
	 */
	private Grid gridFor(final double reach) {
		// The volatile field is read once into a local. Each caller keeps a consistent grid even
		// if another thread replaces the field with a grid built for a different reach.
		Grid g = grid;
		if (g == null || g.reach != reach) grid = g = new Grid(this, reach);
		return g;
	}

	/** Distance to one piece, scaled for the section ratio. */
	private double segment(final int i, final double x, final double y, final double z) {
		final int o = i * STRIDE;
		// q is the point relative to end a; along, side and up are its coordinates in the piece's
		// frame.
		final double qx = x - data[o], qy = y - data[o + 1], qz = z - data[o + 2];
		final double along = qx * ux[i] + qy * uy[i] + qz * uz[i];
		double side = qx * sx[i] + qy * sy[i] + qz * sz[i];
		double up = qx * vx[i] + qy * vy[i] + qz * vz[i];
		// With ratio 2, a point 2 units out along v counts as 1 unit, which makes the section
		// twice as tall.
		if (ratio != 1.0) up /= ratio;
		final double rad = Math.sqrt(side * side + up * up);

		final double ra = data[o + 3], rb = data[o + 7];
		final double a = slope[i];
		final double d;
		// The NaN case measures only to the sphere at the end with the larger radius; h is
		// squared, so its sign does not matter.
		if (Double.isNaN(a)) {
			if (ra >= rb) d = Math.sqrt(rad * rad + along * along) - ra;
			else {
				final double h = len[i] - along;
				d = Math.sqrt(rad * rad + h * h) - rb;
			}
		} else {
			final double ca = cone[i];
			// The value k splits space into three cases: below 0 the sphere at end a is nearest,
			// above ca * len the sphere at end b is nearest, and in between the cone surface is.
			// With ra 2, rb 1, len 4, rad 3 and along 2, k is about 1.19, so d = 3 * 0.968 + 2 *
			// 0.25 - 2, which is about 1.40.
			final double k = rad * (-a) + along * ca;
			if (k < 0) d = Math.sqrt(rad * rad + along * along) - ra;
			else if (k > ca * len[i]) {
				final double h = along - len[i];
				d = Math.sqrt(rad * rad + h * h) - rb;
			} else d = rad * ca + along * a - ra;
		}

		// scale is min(1, ratio), so a flattened section (ratio below 1) scales its distance down,
		// for example halving it at ratio 0.5.
		if (!thin[i]) return d * scale;

		// A thin pipe also keeps the blocks its axis passes through, measured in Chebyshev distance.
		return Math.min(d * scale, core(qx, qy, qz,
				data[o + 4] - data[o], data[o + 5] - data[o + 1], data[o + 6] - data[o + 2]) - CORE_HALF);
	}

	/**
	 * The Chebyshev distance from {@code q} to the segment running from the origin to {@code v}.
	 *
	 * <p>It is tested at both ends, where one axis term reaches zero, and where two axis terms are
	 * equal in size.
	 */
	static double core(final double qx, final double qy, final double qz, final double vx, final double vy, final double vz) {
		// The parameters t = 0 and t = 1 are the two ends of the segment.
		double best = cheb(qx, qy, qz, vx, vy, vz, 0);
		best = Math.min(best, cheb(qx, qy, qz, vx, vy, vz, 1));
		final double[] q = {qx, qy, qz}, v = {vx, vy, vz};
		for (int a = 0; a < 3; a++) {
			// Axis term a reaches zero at t = q_a / v_a; cheb clamps t to the segment.
			if (v[a] != 0) best = Math.min(best, cheb(qx, qy, qz, vx, vy, vz, q[a] / v[a]));
			for (int b = a + 1; b < 3; b++) {
				// Two axis terms are equal where q_a - t*v_a = +-(q_b - t*v_b).
				final double dm = v[a] - v[b], dp = v[a] + v[b];
				if (dm != 0) best = Math.min(best, cheb(qx, qy, qz, vx, vy, vz, (q[a] - q[b]) / dm));
				if (dp != 0) best = Math.min(best, cheb(qx, qy, qz, vx, vy, vz, (q[a] + q[b]) / dp));
			}
		}
		return best;
	}

	private static double cheb(final double qx, final double qy, final double qz,
							   final double vx, final double vy, final double vz, final double t) {
		// Clamping keeps every candidate on the segment, so out-of-range roots fall back to an
		// end.
		final double u = t < 0 ? 0 : t > 1 ? 1 : t;
		return Math.max(Math.abs(qx - u * vx), Math.max(Math.abs(qy - u * vy), Math.abs(qz - u * vz)));
	}

	@Override
	public void eval(final double x, final double y, final double z, final SdfHit out) {
		final double reach = out.ctx.reach();
		// The value 1E30 is only a placeholder; measured marks whether any piece has been
		// measured yet.
		double acc = 1E30, nearest = 1E30;
		int closest = -1;
		boolean measured = false;

		// The bounds are grown by the reach plus the blend radius, times the stretch. For example,
		// reach 2, k 1 and ratio 0.5 give (2 + 1) * 2 = 6; an infinite reach gives 0.
		final double m = Double.isInfinite(reach) ? 0.0 : (reach + k) * reachScale;
		// A grid is built only for paths with 24 or more pieces and only when the reach is finite.
		final Grid g = count >= GRID_MIN_SEGMENTS && !Double.isInfinite(reach) ? gridFor(reach) : null;

		// With a grid, only the pieces listed for the point's cell are visited; without one, every
		// piece is scanned against its grown bound.
		final int[] near = g == null ? null : g.at(x, y, z);
		// When a grid exists but the point lies outside it, nothing is visited and the hit is set
		// far.
		final int visit = g == null ? count : near == null ? 0 : near.length;
		for (int n = 0; n < visit; n++) {
			final int i = near == null ? n : near[n];
			// The box test runs only in the plain scan with a finite reach, because a grid cell's
			// list already reflects the grown bounds.
			if (near == null && !Double.isInfinite(reach)) {
				final int b = i * 6;
				if (x < box[b] - m || x > box[b + 3] + m || y < box[b + 1] - m || y > box[b + 4] + m
						|| z < box[b + 2] - m || z > box[b + 5] + m) continue;
			}
			final double d = segment(i, x, y, z);
			// The first distance is taken as it is, so the 1E30 placeholder never enters smin.
			acc = !measured ? d : k > 0 ? BNode.smin(acc, d, k) : Math.min(acc, d);
			measured = true;
			// The strict comparison means that on a tie the earlier piece keeps the attribution.
			if (d < nearest) {
				nearest = d;
				closest = i;
			}
		}
		if (!measured) {
			out.setFar();
			return;
		}

		// Attribution and the path coordinate follow the closest piece.
		final int o = closest * STRIDE;
		double t = 0;
		final double l = len[closest];
		// A degenerate piece keeps t at 0, which reports t0.
		if (l > 1.0e-9) {
			final double proj = (x - data[o]) * ux[closest] + (y - data[o + 1]) * uy[closest] + (z - data[o + 2]) * uz[closest];
			// For proj 6 and l 4, t is clamped to 1; a negative proj gives 0.
			t = proj <= 0 ? 0 : Math.min(proj / l, 1);
		}

		out.d = acc;
		out.role = role;
		out.instance = 0;
		out.index = -1;
		out.lx = x;
		out.ly = y;
		out.lz = z;
		out.depth = 0.0;
		// The path coordinate is interpolated linearly: for t0 10, t1 20 and t 0.25, pathT is
		// 12.5.
		out.pathT = data[o + 8] + (data[o + 9] - data[o + 8]) * t;
		out.axis = axis[closest];
	}

	@Override
	public Aabb bounds(final double margin) {
		// With no pieces, total is already empty, and this returns the empty box directly.
		if (count == 0) return Aabb.EMPTY;
		// The margin and a quarter of the blend radius are both widened by the section stretch.
		return total.expand((margin + k * 0.25) * reachScale);
	}

	@Override
	@Nullable
	public BNode cull(final Aabb area, final double margin) {
		// This uses the same growth as eval's m, so a kept piece covers every point in the area
		// where eval could reach it.
		final double m = (margin + k) * reachScale;
		final List<Integer> keep = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			final int b = i * 6;
			if (box[b] - m <= area.maxX() && box[b + 3] + m >= area.minX()
					&& box[b + 1] - m <= area.maxY() && box[b + 4] + m >= area.minY()
					&& box[b + 2] - m <= area.maxZ() && box[b + 5] + m >= area.minZ()) keep.add(i);
		}
		if (keep.isEmpty()) return null;
		// When no piece is dropped, the same instance is returned.
		if (keep.size() == count) return this;
		final double[] d = new double[keep.size() * STRIDE];
		for (int n = 0; n < keep.size(); n++)
			System.arraycopy(data, keep.get(n) * STRIDE, d, n * STRIDE, STRIDE);
		// Kept pieces stay in their original order; the new instance recomputes its caches and has
		// no grid until one is needed.
		return new BPath(role, k, ratio, d);
	}

	@Override
	@Nullable
	public BNode restrict(final Set<Integer> roles) {
		return roles.contains(role) ? this : null;
	}

	/** Collects pieces one call to {@link #add} at a time. */
	public static final class Builder {
		/**
		 * Numbers are stored flat in STRIDE groups, in the constructor's order.
		 */
		private final List<Double> values = new ArrayList<>();

		public Builder add(final double ax, final double ay, final double az, final double ra,
						   final double bx, final double by, final double bz, final double rb,
						   final double t0, final double t1) {
			values.add(ax); values.add(ay); values.add(az); values.add(ra);
			values.add(bx); values.add(by); values.add(bz); values.add(rb);
			values.add(t0); values.add(t1);
			return this;
		}

		public int size() { return values.size() / STRIDE; }

		/**
		 * Radii, ratio and the array length are checked only here, by the constructor.
		 */
		public BPath build(final int role, final double k, final double ratio) {
			final double[] d = new double[values.size()];
			for (int i = 0; i < d.length; i++) d[i] = values.get(i);
			return new BPath(role, k, ratio, d);
		}
	}

	/**
	 * A uniform grid listing, per cell, the pieces whose bound grown by the reach touches that cell.
	 */
	private static final class Grid {
		/**
		 * gridFor compares this value exactly, so any change in reach causes a rebuild.
		 */
		final double reach;
		final double minX, minY, minZ, cell;
		final int nx, ny, nz;
		final int[][] cells;

		Grid(final BPath p, final double reach) {
			this.reach = reach;
			// This matches eval's m, so each cell lists every piece whose grown box reaches it.
			final double m = (reach + p.k) * p.reachScale;
			final Aabb t = p.total;
			minX = t.minX() - m;
			minY = t.minY() - m;
			minZ = t.minZ() - m;

			// Start with cells of at least four blocks and grow them until the grid fits under the cap.
			double c = Math.max(4.0, reach);
			for (;;) {
				// The extra cell covers points that land exactly on the far edge; for example, an
				// extent of 40 with cells of 4 gives 11 cells.
				final int cx = (int) Math.ceil((t.maxX() + m - minX) / c) + 1;
				final int cy = (int) Math.ceil((t.maxY() + m - minY) / c) + 1;
				final int cz = (int) Math.ceil((t.maxZ() + m - minZ) / c) + 1;
				// The product is computed in long so that large counts cannot overflow int.
				if ((long) cx * cy * cz <= GRID_MAX_CELLS) {
					cell = c;
					nx = cx;
					ny = cy;
					nz = cz;
					break;
				}
				// Each pass grows the cell by half, which divides the cell count roughly by 3.4,
				// until it fits under GRID_MAX_CELLS.
				c *= 1.5;
			}

			// The first pass only counts entries per cell. The arrays are then sized exactly, and
			// the counts reset to zero serve as write cursors for the second pass.
			final int[] sizes = new int[nx * ny * nz];
			fill(p, m, sizes, null);
			final int[][] lists = new int[sizes.length][];
			for (int i = 0; i < sizes.length; i++) lists[i] = new int[sizes[i]];
			Arrays.fill(sizes, 0);
			fill(p, m, sizes, lists);
			cells = lists;
		}

		private void fill(final BPath p, final double m, final int[] sizes, final int[][] lists) {
			for (int i = 0; i < p.count; i++) {
				final int x0 = cellOf(p.box[i * 6] - m - minX), x1 = cellOf(p.box[i * 6 + 3] + m - minX);
				final int y0 = cellOf(p.box[i * 6 + 1] - m - minY), y1 = cellOf(p.box[i * 6 + 4] + m - minY);
				final int z0 = cellOf(p.box[i * 6 + 2] - m - minZ), z1 = cellOf(p.box[i * 6 + 5] + m - minZ);
				// Cell ranges are clamped to the grid, although by construction the grown boxes
				// lie inside it.
				for (int x = Math.max(0, x0); x <= Math.min(nx - 1, x1); x++)
				for (int y = Math.max(0, y0); y <= Math.min(ny - 1, y1); y++)
				for (int z = Math.max(0, z0); z <= Math.min(nz - 1, z1); z++) {
					// The index uses x-major order with z varying fastest, which is the same order
					// at() uses.
					final int idx = (x * ny + y) * nz + z;
					if (lists != null) lists[idx][sizes[idx]] = i;
					sizes[idx]++;
				}
			}
		}

		private int cellOf(final double v) {
			// Using floor sends points below the minimum to negative cells, which at() rejects.
			return (int) Math.floor(v / cell);
		}

		/** The pieces listed for this point's cell, or null when the point sits outside the grid. */
		int[] at(final double x, final double y, final double z) {
			final int cx = cellOf(x - minX), cy = cellOf(y - minY), cz = cellOf(z - minZ);
			if (cx < 0 || cy < 0 || cz < 0 || cx >= nx || cy >= ny || cz >= nz) return null;
			return cells[(cx * ny + cy) * nz + cz];
		}
	}
}
