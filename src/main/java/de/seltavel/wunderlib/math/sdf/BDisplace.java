/*
 * Wraps one child node and adds a noise-driven offset to its distance. Bounds and culling margins
 * are widened by the largest possible offset, so the displaced surface never falls outside them.
 */
package de.seltavel.wunderlib.math.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Moves the surface in and out with a noise source: the child's distance is
 * offset by {@code amplitude} times the noise sampled at the hit's world position.
 */
public final class BDisplace implements BNode {
    static final MapCodec<BDisplace> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
            BNode.CODEC.fieldOf("child").forGetter(n -> n.child),
            Codec.DOUBLE.fieldOf("amplitude").forGetter(n -> n.amplitude),
            NoiseSource.CODEC.fieldOf("noise").forGetter(n -> n.noise)
    ).apply(i, BDisplace::new));

    private final BNode child;
    /**
     * Can be negative, which flips the direction of the offset. Only its magnitude widens bounds
     * and margins.
     */
    private final double amplitude;
    private final NoiseSource noise;

    public BDisplace(BNode child, double amplitude, NoiseSource noise) {
        this.child = child;
        this.amplitude = amplitude;
        this.noise = noise;
    }

    @Override
    public String type() {
        return "displace";
    }

    @Override
    public int leafCount() {
        return child.leafCount();
    }

    @Override
    public void eval(double x, double y, double z, SdfHit out) {
        child.eval(x, y, z, out);
        // The noise is read at the world position the child wrote into out, after the child's
        // eval, so it follows the hit rather than the query coordinates.
        out.d += amplitude * noise.sample(out.wx, out.wy, out.wz);
    }

    // Displacement can push the surface out by up to |amplitude|, so widen the margin by the
    // same amount.
    @Override
    public Aabb bounds(double margin) {
        return child.bounds(margin + Math.abs(amplitude));
    }

    @Override
    @Nullable
    public BNode cull(Aabb box, double margin) {
        // Uses the same |amplitude| widening as bounds, so any box the displaced surface can reach
        // keeps the child.
        BNode c = child.cull(box, margin + Math.abs(amplitude));
        return c == null ? null : new BDisplace(c, amplitude, noise);
    }

    @Override
    @Nullable
    public BNode restrict(Set<Integer> roles) {
        // A null child means nothing survives, so this node disappears too. Otherwise the node is
        // rebuilt around the reduced child with the same amplitude and noise.
        BNode c = child.restrict(roles);
        return c == null ? null : new BDisplace(c, amplitude, noise);
    }
}
