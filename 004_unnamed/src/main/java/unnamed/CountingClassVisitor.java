/*
 * Forwards each method to the wrapped class visitor and wraps the returned method visitor, so the
 * counting chain reaches method level.
 */
package unnamed;

import org.ow2.asmdex.ClassVisitor;
import org.ow2.asmdex.MethodVisitor;

class CountingClassVisitor extends ClassVisitor {
	final DexCopier copier;

	public CountingClassVisitor(DexCopier copier, int api, ClassVisitor cv) {
		super(api, cv);
		this.copier = copier;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String[] signature, String[] exceptions) {
		MethodVisitor mv = cv.visitMethod(
				access, name, desc, signature, exceptions
		);
		return new CountingMethodVisitor(copier, api, mv);
	}

}
