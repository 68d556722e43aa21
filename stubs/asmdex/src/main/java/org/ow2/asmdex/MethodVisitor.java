// Stand-in for ASMDEX (org.ow2.asmdex): visits the code of one method. Opcodes are Dalvik's values.
package org.ow2.asmdex;

/** Visits a method; each call passes on to the delegate when there is one. */
public class MethodVisitor {
	protected final int api;
	protected MethodVisitor mv;

	public MethodVisitor(int api) {
		this(api, null);
	}

	public MethodVisitor(int api, MethodVisitor mv) {
		this.api = api;
		this.mv = mv;
	}

	public void visitCode() {
		if (mv != null) mv.visitCode();
	}

	/** The method's register count; the reader sends it before the instructions. */
	public void visitMaxs(int maxStack, int maxLocals) {
		if (mv != null) mv.visitMaxs(maxStack, maxLocals);
	}

	/** Invokes (110-120); a /range form takes consecutive registers. */
	public void visitMethodInsn(int opcode, String owner, String name, String desc, int[] arguments) {
		if (mv != null) mv.visitMethodInsn(opcode, owner, name, desc, arguments);
	}

	/** Instructions without operands (nop, return-void). */
	public void visitInsn(int opcode) {
		if (mv != null) mv.visitInsn(opcode);
	}

	/** Instructions on one register (move-result*, move-exception, return*, monitor-*, throw). */
	public void visitIntInsn(int opcode, int register) {
		if (mv != null) mv.visitIntInsn(opcode, register);
	}

	/** Literal loads (const/4, const/16, const, const/high16) with the value loaded. */
	public void visitVarInsn(int opcode, int destinationRegister, int var) {
		if (mv != null) mv.visitVarInsn(opcode, destinationRegister, var);
	}

	/** const-string (26) and const-string/jumbo (27). */
	public void visitStringInsn(int opcode, int destinationRegister, String string) {
		if (mv != null) mv.visitStringInsn(opcode, destinationRegister, string);
	}

	public void visitEnd() {
		if (mv != null) mv.visitEnd();
	}

	/**
	 * Carries what no public callback covers, unchanged from reader to writer: the method itself
	 * (annotations, parameters), labels, debug items, try blocks and the other instructions.
	 */
	void visitDexItem(Object item) {
		if (mv != null) mv.visitDexItem(item);
	}
}
