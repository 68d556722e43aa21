/*
 * Passes every class on to a wrapped visitor while counting the classes in the owning DexCopier.
 */
package unnamed;

import org.ow2.asmdex.ApplicationVisitor;
import org.ow2.asmdex.ClassVisitor;

class CountingApplicationVisitor extends ApplicationVisitor {
	final DexCopier copier;

	public CountingApplicationVisitor(DexCopier copier, int api, ApplicationVisitor av) {
		super(api, av);
		this.copier = copier;
	}

	@Override
	public ClassVisitor visitClass(int access, String name, String[] signature, String superName, String[] interfaces) {

		// Logs the zero-based index before incrementing, so after a full pass classCount equals
		// the number of classes read.
		DexCopier.logger.fine(copier.classCount + ": classname=" + name);
		copier.classCount++;

		ClassVisitor cv = av.visitClass(
				access,
				name,
				signature,
				superName,
				interfaces
		);
		return new CountingClassVisitor(copier, api, cv);
	}
}
