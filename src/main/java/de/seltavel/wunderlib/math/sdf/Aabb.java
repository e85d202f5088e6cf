/*
 * An axis-aligned box given by its two corners. EMPTY holds nothing and INFINITE holds everything;
 * both have infinite corners, so neither is finite. Every method returns a new box.
 */
package de.seltavel.wunderlib.math.sdf;

/**
 * An axis-aligned box from {@code (minX, minY, minZ)} to {@code (maxX, maxY, maxZ)}, edges included.
 */
public record Aabb(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
	public static final Aabb EMPTY = new Aabb(
		Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
		Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
	public static final Aabb INFINITE = new Aabb(
		Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
		Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);

	/** Grown by {@code margin} on every side; EMPTY stays empty. */
	public Aabb expand(double margin) {
		return new Aabb(minX - margin, minY - margin, minZ - margin, maxX + margin, maxY + margin, maxZ + margin);
	}

	/** The box around both; EMPTY adds nothing. */
	public Aabb union(Aabb o) {
		return new Aabb(Math.min(minX, o.minX), Math.min(minY, o.minY), Math.min(minZ, o.minZ),
			Math.max(maxX, o.maxX), Math.max(maxY, o.maxY), Math.max(maxZ, o.maxZ));
	}

	/** Whether the boxes share a point; touching edges count, and EMPTY shares none. */
	public boolean intersects(Aabb o) {
		return minX <= o.maxX && maxX >= o.minX && minY <= o.maxY && maxY >= o.minY
			&& minZ <= o.maxZ && maxZ >= o.minZ;
	}

	/**
	 * The box around the eight corners mapped by {@code a}. An empty box stays empty, and a box
	 * with an infinite side becomes INFINITE.
	 */
	public Aabb transform(Affine a) {
		if (isEmpty()) return EMPTY;
		if (!isFinite()) return INFINITE;
		double nx = Double.POSITIVE_INFINITY, ny = nx, nz = nx;
		double xx = Double.NEGATIVE_INFINITY, xy = xx, xz = xx;
		for (int c = 0; c < 8; c++) {
			// Bits 0, 1 and 2 of c pick the max side of x, y and z.
			double x = (c & 1) == 0 ? minX : maxX, y = (c & 2) == 0 ? minY : maxY, z = (c & 4) == 0 ? minZ : maxZ;
			double px = a.applyX(x, y, z), py = a.applyY(x, y, z), pz = a.applyZ(x, y, z);
			nx = Math.min(nx, px);
			ny = Math.min(ny, py);
			nz = Math.min(nz, pz);
			xx = Math.max(xx, px);
			xy = Math.max(xy, py);
			xz = Math.max(xz, pz);
		}
		return new Aabb(nx, ny, nz, xx, xy, xz);
	}

	public boolean isFinite() {
		return Double.isFinite(minX) && Double.isFinite(minY) && Double.isFinite(minZ)
			&& Double.isFinite(maxX) && Double.isFinite(maxY) && Double.isFinite(maxZ);
	}

	public boolean isEmpty() {
		return minX > maxX || minY > maxY || minZ > maxZ;
	}
}
