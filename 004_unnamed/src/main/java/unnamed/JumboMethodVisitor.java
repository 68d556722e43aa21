/*
 * Last link of the jumbo chain: string-load instructions go out with opcode 27 and are tallied in
 * the shared converter's counters and string sets.
 */
package unnamed;

import org.ow2.asmdex.MethodVisitor;

/**
 * Visit the method and make const-string instruction to jumbo version.
 *
 */
public class JumboMethodVisitor extends MethodVisitor {
	final JumboConverter jumbo;

	public JumboMethodVisitor(JumboConverter jumbo, int api, MethodVisitor mv) {
		super(api, mv);
		this.jumbo = jumbo;
	}

	@Override
	public void visitStringInsn(int opcode, int reg, String value) {

		// 26: const-string, 27: const-string/jumbo
		if (opcode == 26) {
			jumbo.madeJumboStrings.add(value);
			jumbo.madeJumboCount++;
			// The count grows for every instruction, but the set holds each string once, so two
			// loads of one string count 2 and add 1.
			super.visitStringInsn(27, reg, value);
		} else if (opcode == 27){
			jumbo.alreadyJumboStrings.add(value);
			jumbo.alreadyJumboCount++;
			super.visitStringInsn(opcode, reg, value);
		}
	}

}
