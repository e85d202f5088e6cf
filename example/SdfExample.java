/*
 * Example caller: reads a node tree as JSON, decodes it with BNode.CODEC and prints its bounds and,
 * for each point, the distance, role, path coordinate and axis.
 *
 *   java ... SdfExample.java TREE.json [--ground HEIGHT] X Y Z [X Y Z ...]
 *
 * --ground gives the context a flat ground at that height, for terrain and foot nodes.
 */
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import de.seltavel.wunderlib.math.sdf.BNode;
import de.seltavel.wunderlib.math.sdf.SdfContext;
import de.seltavel.wunderlib.math.sdf.SdfHit;

import java.nio.file.Files;
import java.nio.file.Path;

public class SdfExample {
	public static void main(String[] args) throws Exception {
		var json = JsonParser.parseString(Files.readString(Path.of(args[0])));
		BNode tree;
		try {
			tree = BNode.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow();
		} catch (IllegalStateException e) {
			System.err.println("cannot decode " + args[0] + ": " + e.getMessage());
			System.exit(1);
			return;
		}
		int at = 1;
		var ctx = SdfContext.DEFAULT;
		if (args.length > 2 && args[1].equals("--ground")) {
			double ground = Double.parseDouble(args[2]);
			ctx = SdfContext.withGround(ctx.reach(), (x, z) -> ground);
			at = 3;
		}
		System.out.println("bounds: " + tree.bounds(0));
		var hit = new SdfHit(ctx);
		for (; at + 2 < args.length; at += 3) {
			hit.wx = Double.parseDouble(args[at]);
			hit.wy = Double.parseDouble(args[at + 1]);
			hit.wz = Double.parseDouble(args[at + 2]);
			tree.eval(hit.wx, hit.wy, hit.wz, hit);
			System.out.printf("(%s, %s, %s): d %.3f, role %d, pathT %.3f, axis %d%n",
				args[at], args[at + 1], args[at + 2], hit.d, hit.role, hit.pathT, hit.axis);
		}
	}
}
