/*
 * Combines an upper part, which is the child clipped to stay above the plane y = cutY, with a foot
 * below the plane built from the child's distance sampled on that plane. eval runs the child up to
 * twice per query, once at the point itself and once projected onto the plane, and keeps whichever
 * part is nearer. The foot's radius comes from r0, spread and noise. Its floor follows the
 * context's ground when one is given and close enough, and otherwise comes from the taper. Bounds
 * and culling are widened by the largest radius and depth the foot can reach, using a cached box
 * of the child's section with the plane.
 */
package de.seltavel.wunderlib.math.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.Set;
import java.util.function.DoubleBinaryOperator;

import org.jetbrains.annotations.Nullable;

/**
 * Cuts its child at a horizontal plane and grows a foot below it from the
 * child's section with that plane. When the context provides a ground, the foot
 * reaches down to it; otherwise it is a flat foot shaped by the taper.
 */
public final class BFoot implements BNode {
    /**
     * Lowers the top part's cut slightly, so the top overlaps the foot's ceiling at the plane
     * rather than meeting it edge to edge.
     */
    private static final double CUT_EPSILON = 1e-6;

    static final MapCodec<BFoot> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
            BNode.CODEC.fieldOf("child").forGetter(n -> n.child),
            Codec.DOUBLE.fieldOf("cut_y").forGetter(n -> n.cutY),
            Codec.DOUBLE.optionalFieldOf("r0", 0.0).forGetter(n -> n.r0),
            Codec.DOUBLE.optionalFieldOf("spread", 0.0).forGetter(n -> n.spread),
            Codec.DOUBLE.optionalFieldOf("length", 6.0).forGetter(n -> n.length),
            Profile.CODEC.optionalFieldOf("profile", Profile.LINEAR).forGetter(n -> n.profile),
            Codec.DOUBLE.optionalFieldOf("noise_amplitude", 0.0).forGetter(n -> n.noiseAmp),
            NoiseSource.CODEC.optionalFieldOf("noise").forGetter(n -> Optional.ofNullable(n.noise)),
            Codec.DOUBLE.optionalFieldOf("sink", 1.0).forGetter(n -> n.sink),
            Codec.DOUBLE.optionalFieldOf("max_depth", 24.0).forGetter(n -> n.maxDepth),
            Taper.CODEC.optionalFieldOf("taper", Taper.DEFAULT).forGetter(n -> n.taper)
    ).apply(i, (c, cut, r0, spread, length, profile, na, noise, sink, maxDepth, taper) ->
            new BFoot(c, cut, r0, spread, length, profile, na, noise.orElse(null), sink, maxDepth, taper)));

    private final BNode child;
    private final double cutY;
    private final double r0;
    private final double spread;
    private final double length;
    private final Profile profile;
    private final double noiseAmp;
    @Nullable
    private final NoiseSource noise;
    private final double sink;
    private final double maxDepth;
    private final Taper taper;

    /** The largest radius the foot can grow by. */
    private final double rMax;
    /** How far below the plane the foot can reach. */
    private final double down;

    /** Cached bounds of the child's section with the cut plane. */
    private volatile Aabb section;

    public BFoot(BNode child, double cutY, double r0, double spread, double length, Profile profile, double noiseAmp,
                 @Nullable NoiseSource noise, double sink, double maxDepth, Taper taper) {
        if (!(length > 0)) throw new IllegalArgumentException("foot: length must be positive");
        if (r0 < 0 || spread < 0 || sink < 0 || !(maxDepth > 0))
            throw new IllegalArgumentException("foot: r0, spread and sink must not be negative");
        this.child = child;
        this.cutY = cutY;
        this.r0 = r0;
        this.spread = spread;
        this.length = length;
        this.profile = profile;
        // The amplitude is zeroed when there is no noise source and stored as a magnitude
        // otherwise, so rMax grows only by noise that can actually be added.
        this.noiseAmp = noise == null ? 0.0 : Math.abs(noiseAmp);
        this.noise = noise;
        this.sink = sink;
        this.maxDepth = maxDepth;
        this.taper = taper;
        // For example, r0 = 1, spread = 2 and a noise amplitude of 0.5 give rMax = 3.5.
        this.rMax = r0 + spread + this.noiseAmp;
        // With the defaults maxDepth 24 and sink 1 this is 26, unless the taper reaches deeper.
        // The extra 1 adds room below the deepest floor.
        this.down = Math.max(maxDepth + sink, taper.depth()) + 1.0;
    }

    @Override
    public String type() {
        return "foot";
    }

    @Override
    public int leafCount() {
        return child.leafCount();
    }

    @Override
    public void eval(double x, double y, double z, SdfHit out) {
        double reach = out.ctx.reach();
        // The top part lies at least -dy away when the point is below the plane, and the foot lies
        // at least dy away when the point is above it. Each part is evaluated only when that lower
        // bound is within reach.
        double dy = y - cutY;

        // only evaluate the parts whose plane distance is within reach
        boolean wantTop = dy >= 0 || -dy <= reach;
        boolean wantFoot = dy <= 0 || dy <= reach;
        if (!wantTop && !wantFoot) {
            out.setFar();
            return;
        }

        // Both child samples use scratch hits from a copy with the reach plus rMax + 1, because the
        // foot surface can lie up to rMax from the section. Both are released once the result has
        // been copied out.
        SdfHit wide = out.withReach(reach + rMax + 1.0);
        var top = wide.acquire();
        var foot = wide.acquire();

        // 1e30 marks a part that was not evaluated, so the min below picks the other part.
        double dTop = 1e30;
        double dFoot = 1e30;
        if (wantTop) {
            child.eval(x, y, z, top);
            // the child cut off below the plane
            dTop = Math.max(top.d, -dy - CUT_EPSILON);
        }
        if (wantFoot) {
            // the child's section on the plane, grown into the foot
            child.eval(x, cutY, z, foot);
            // foot.d is the section's distance at this x and z on the plane, and footDistance
            // turns it into the foot's distance at height y.
            dFoot = footDistance(foot.d, y, dy, out);
        }

        // The nearer part supplies the hit's remaining results, and a tie goes to the top part.
        if (dTop <= dFoot) out.copyResult(top);
        else out.copyResult(foot);
        out.d = Math.min(dTop, dFoot);

        wide.release();
        wide.release();
    }

    /**
     * The foot's distance from the child's distance {@code s} on the plane: the
     * section grown by the foot radius, bounded below by the ground or the taper
     * and above by the plane.
     */
    private double footDistance(double s, double y, double dy, SdfHit at) {
        // Noise is sampled once at out's world position and feeds both the ground-based radius and
        // the flat taper.
        double n = noise == null ? 0.0 : noise.sample(at.wx, at.wy, at.wz);
        DoubleBinaryOperator ground = at.ctx.ground();
        if (ground != null) {
            // Taking at.wy - y as the shift from local to world y, base + cutY is the plane's
            // world height, and the test asks whether the ground lies at most maxDepth below it.
            double base = at.wy - y;
            double g = ground.applyAsDouble(at.wx, at.wz);
            if (base + cutY - g <= maxDepth) {
                double h = at.wy - g;
                // t is the height above ground as a fraction of length. With length 6, a point 3
                // above the ground gets t = 0.5, and a point 6 or more above it gets t = 1.
                double t = Math.clamp(h / length, 0.0, 1.0);
                double r = r0 + spread * (1.0 - profile.eval(t)) + noiseAmp * n;
                // Intersects three limits: inside the section grown by r, above a floor sink below
                // the ground, and below the plane.
                return Math.max(Math.max(s - r, g - sink - at.wy), dy);
            }
        }
        // no ground, or the ground is deeper than maxDepth: fall back to the flat foot
        double r = r0 + noiseAmp * n;
        double inward = r - s;
        // Outside the grown section the taper adds no thickness. Inside it, the inward depth plus
        // 1 and the noise choose how far the floor drops below the plane.
        int thick = inward <= 0 ? 0 : taper.thickness(inward + 1.0, n);
        return Math.max(Math.max(s - r, cutY - thick - y), dy);
    }

    private Aabb sectionBounds() {
        // Reads the volatile field once. The box is built on first use and stored, and concurrent
        // first calls may each build it before one of the stores remains.
        var s = section;
        if (s == null) {
            var cb = child.bounds(0);
            var result = Aabb.EMPTY;
            // For finite child bounds, the child is culled to a zero-height slab on the plane and
            // the remainder is bounded. An infinite child keeps its whole bounds, and an empty one
            // gives EMPTY.
            if (cb.isFinite()) {
                var near = child.cull(new Aabb(cb.minX(), cutY, cb.minZ(), cb.maxX(), cutY, cb.maxZ()), 0);
                if (near != null) result = near.bounds(0);
            } else if (!cb.isEmpty()) {
                result = cb;
            }
            section = s = result;
        }
        return s;
    }

    @Override
    public Aabb bounds(double margin) {
        var cb = child.bounds(margin);
        var s = sectionBounds();
        // With no section there is no foot, so only the child's bounds count.
        if (s.isEmpty()) return cb;
        // the child's bounds, plus the section grown by the foot radius and extended down
        double m = rMax + margin;
        // The foot box spans from down + margin below the plane up to margin above it, and extends
        // rMax + margin sideways around the section.
        return cb.union(new Aabb(
                s.minX() - m, cutY - down - margin, s.minZ() - m,
                s.maxX() + m, cutY + margin, s.maxZ() + m));
    }

    @Override
    @Nullable
    public BNode cull(Aabb area, double margin) {
        if (!bounds(margin).intersects(area)) return null;
        // the foot is evaluated on the cut plane, so the child must also keep the part of
        // the plane that lies within the foot radius of the area
        double m = rMax + margin;
        var plane = new Aabb(area.minX() - m, cutY, area.minZ() - m,
                area.maxX() + m, cutY, area.maxZ() + m);
        // The child margin plus rMax + 1 matches the reach that eval gives the child's samples.
        var c = child.cull(area.union(plane), margin + rMax + 1);
        // noiseAmp is already a magnitude or zero, so the rebuilt node keeps the same rMax.
        return c == null ? null : new BFoot(c, cutY, r0, spread, length, profile, noiseAmp, noise, sink, maxDepth, taper);
    }

    @Override
    @Nullable
    public BNode restrict(Set<Integer> roles) {
        BNode c = child.restrict(roles);
        // Drops the node when restriction leaves no child. The rebuilt node starts with an empty
        // section cache.
        return c == null ? null : new BFoot(c, cutY, r0, spread, length, profile, noiseAmp, noise, sink, maxDepth, taper);
    }
}
