package unnamed;

import org.ow2.asmdex.ClassVisitor;
import org.ow2.asmdex.MethodVisitor;

class CountingClassVisitor extends ClassVisitor {
	final DexCopier outer;

	public CountingClassVisitor(DexCopier outer, int api, ClassVisitor cv) {
		super(api, cv);
		this.outer = outer;
	}

	/**
	 * Forwards each method unchanged; the wrapper adds no counting of its own.
	 */
	@Override
	public MethodVisitor visitMethod(int access, String name, String signature, String[] exceptions, String[] debug) {
		MethodVisitor mv = cv.visitMethod(
				access, name, signature, exceptions, debug
		);
		return new CountingMethodVisitor(outer, api, mv);
	}

}
