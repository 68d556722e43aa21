package unnamed;

import org.ow2.asmdex.MethodVisitor;

/**
 * Passes every instruction through to mv without change.
 */
public class CountingMethodVisitor extends MethodVisitor {
	final DexCopier outer;

	public CountingMethodVisitor(DexCopier outer, int api, MethodVisitor mv) {
		super(api, mv);
		this.outer = outer;
	}

}
