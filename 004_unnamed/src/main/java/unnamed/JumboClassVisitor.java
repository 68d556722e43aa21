/*
 * Second link of the jumbo chain: each method visitor from the wrapped class visitor is wrapped,
 * so its string instructions pass through the converter's rewriting.
 */
package unnamed;

import org.ow2.asmdex.ClassVisitor;
import org.ow2.asmdex.MethodVisitor;

/**
 * Class visitor that wraps every method in a JumboMethodVisitor.
 */
class JumboClassVisitor extends ClassVisitor {
	final JumboConverter jumbo;

	public JumboClassVisitor(JumboConverter jumbo, int api, ClassVisitor cv) {
		super(api, cv);
		this.jumbo = jumbo;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String descriptor,
			String[] signature, String[] exceptions) {
		MethodVisitor mv = cv.visitMethod(access, name, descriptor, signature, exceptions);
		return new JumboMethodVisitor(jumbo, api, mv);
	}
}
