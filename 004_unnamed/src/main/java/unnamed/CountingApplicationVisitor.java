package unnamed;

import org.ow2.asmdex.ApplicationVisitor;
import org.ow2.asmdex.ClassVisitor;

class CountingApplicationVisitor extends ApplicationVisitor {
	final DexCopier outer;

	public CountingApplicationVisitor(DexCopier outer, int api, ApplicationVisitor av) {
		super(api, av);
		this.outer = outer;
	}

	/**
	 * Counts each class, passes it to the writer unchanged and wraps the returned visitor.
	 */
	@Override
	public ClassVisitor visitClass(int access, String name, String[] signature, String superName, String[] interfaces) {

		DexCopier.logger.fine(outer.classCount + ": classname=" + name);
		outer.classCount++;

		ClassVisitor cv = av.visitClass(
				access,
				name,
				signature,
				superName,
				interfaces
		);
		return new CountingClassVisitor(outer, api, cv);
	}
}
