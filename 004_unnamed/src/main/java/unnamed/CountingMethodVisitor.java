/*
 * Adds no overrides; it behaves as the base MethodVisitor and only holds the DexCopier.
 */
package unnamed;

import org.ow2.asmdex.MethodVisitor;

public class CountingMethodVisitor extends MethodVisitor {
	final DexCopier copier;

	public CountingMethodVisitor(DexCopier copier, int api, MethodVisitor mv) {
		super(api, mv);
		this.copier = copier;
	}

}
