/*
 * The union of several children, each placed as it is or through a transform. A placed slot is
 * evaluated through a BTransform, so the group keeps one placed node per slot beside the slots.
 * eval keeps the nearest slot's result; bounds is the union of the slots' bounds; cull and
 * restrict keep the slots that survive and rebuild them around the surviving children.
 */
package de.seltavel.wunderlib.math.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;

import org.jetbrains.annotations.Nullable;

/**
 * The union of its slots.
 */
public final class BGroup implements BNode {
	static final MapCodec<BGroup> MAP = Slot.CODEC.listOf().xmap(BGroup::new, BGroup::slots).fieldOf("slots");

	/**
	 * One child, placed through {@code forward}, or as it is when that is null.
	 */
	public record Slot(BNode child, @Nullable Affine forward) {
		static final Codec<Slot> CODEC = RecordCodecBuilder.<Slot>mapCodec(i -> i.group(
			BNode.CODEC.fieldOf("child").forGetter(Slot::child),
			Affine.CODEC.optionalFieldOf("transform").forGetter(s -> Optional.ofNullable(s.forward()))
		).apply(i, (child, forward) -> new Slot(child, forward.orElse(null)))).codec();
	}

	private final List<Slot> slots;
	/** Each slot's child, wrapped in a BTransform where the slot has a transform. */
	private final BNode[] placed;

	public BGroup(List<Slot> slots) {
		this.slots = List.copyOf(slots);
		this.placed = new BNode[slots.size()];
		for (int i = 0; i < placed.length; i++) {
			var s = this.slots.get(i);
			placed[i] = s.forward() == null ? s.child() : new BTransform(s.forward(), s.child());
		}
	}

	public List<Slot> slots() {
		return slots;
	}

	@Override
	public String type() {
		return "group";
	}

	@Override
	public int leafCount() {
		int n = 0;
		for (var p : placed) n += p.leafCount();
		return n;
	}

	@Override
	public void eval(double x, double y, double z, SdfHit out) {
		var slot = out.acquire();
		out.setFar();
		for (var p : placed) {
			p.eval(x, y, z, slot);
			// The strict comparison leaves a tie with the earlier slot.
			if (slot.d < out.d) out.copyResult(slot);
		}
		out.release();
	}

	@Override
	public Aabb bounds(double margin) {
		var box = Aabb.EMPTY;
		for (var p : placed) box = box.union(p.bounds(margin));
		return box;
	}

	@Override
	public @Nullable BNode cull(Aabb box, double margin) {
		return keep(p -> p.cull(box, margin));
	}

	@Override
	public @Nullable BNode restrict(Set<Integer> roles) {
		return keep(p -> p.restrict(roles));
	}

	/** The group of the slots whose placed node survives {@code op}, or null when none does. */
	private @Nullable BNode keep(UnaryOperator<BNode> op) {
		var kept = new ArrayList<Slot>();
		for (int i = 0; i < placed.length; i++) {
			var c = op.apply(placed[i]);
			var f = slots.get(i).forward();
			// A placed slot's node is a BTransform, and so is what survives of it.
			if (c != null) kept.add(new Slot(f == null ? c : ((BTransform) c).child(), f));
		}
		return kept.isEmpty() ? null : new BGroup(kept);
	}
}
