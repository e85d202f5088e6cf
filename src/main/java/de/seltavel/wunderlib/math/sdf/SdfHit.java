/*
 * The result of one distance evaluation, filled in place by the nodes. The caller sets the world
 * position and the context; eval writes the distance and attribution. Nodes that evaluate a child
 * more than once take scratch hits with acquire and give them back with release, in reverse order;
 * the scratch hits are kept and shared by every hit derived from the caller's, so they are reused
 * across evals, and a node under another node takes the next ones on the stack.
 */
package de.seltavel.wunderlib.math.sdf;

import java.util.ArrayList;

/**
 * A distance and what it belongs to, at a world position and under a context.
 */
public final class SdfHit {
	/** The signed distance; {@link Double#POSITIVE_INFINITY} when nothing is within reach. */
	public double d;
	/** The role of the nearest shape, or -1 for none. */
	public int role;
	public int instance;
	public int index;
	/** The point in the nearest shape's own space. */
	public double lx, ly, lz;
	public double depth;
	/** The path coordinate of the nearest piece. */
	public double pathT;
	/** The dominant axis of the nearest piece: 0, 1 or 2 for x, y or z. */
	public int axis;
	/** The world position, set by the caller before eval. */
	public double wx, wy, wz;
	public SdfContext ctx;

	private final Scratch scratch;

	/** The stack of scratch hits shared by a caller's hit and all hits taken from it. */
	private static final class Scratch {
		final ArrayList<SdfHit> hits = new ArrayList<>();
		int used;
	}

	public SdfHit(SdfContext ctx) {
		this(ctx, new Scratch());
	}

	private SdfHit(SdfContext ctx, Scratch scratch) {
		this.ctx = ctx;
		this.scratch = scratch;
	}

	/** Nothing within reach: a distance that never wins a min, and no role. */
	public void setFar() {
		d = Double.POSITIVE_INFINITY;
		role = -1;
	}

	/** A hit at the same world position whose context has this reach; ground and filled are kept. */
	public SdfHit withReach(double reach) {
		var h = new SdfHit(new SdfContext(reach, ctx.ground(), ctx.filled()), scratch);
		h.wx = wx;
		h.wy = wy;
		h.wz = wz;
		return h;
	}

	/** A scratch hit with this context and world position, set far; give it back with release. */
	public SdfHit acquire() {
		if (scratch.used == scratch.hits.size()) scratch.hits.add(new SdfHit(ctx, scratch));
		var h = scratch.hits.get(scratch.used++);
		h.ctx = ctx;
		h.wx = wx;
		h.wy = wy;
		h.wz = wz;
		h.setFar();
		return h;
	}

	/** Gives back the scratch hit taken last. */
	public void release() {
		scratch.used--;
	}

	/** Copies the result, d through axis; the world position and context stay. */
	public void copyResult(SdfHit from) {
		d = from.d;
		role = from.role;
		instance = from.instance;
		index = from.index;
		lx = from.lx;
		ly = from.ly;
		lz = from.lz;
		depth = from.depth;
		pathT = from.pathT;
		axis = from.axis;
	}
}
