// Stand-in for ASMDEX (org.ow2.asmdex): reads a dex file and sends its classes to a visitor.
package org.ow2.asmdex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.builder.BuilderDebugItem;
import org.jf.dexlib2.builder.BuilderInstruction;
import org.jf.dexlib2.builder.BuilderTryBlock;
import org.jf.dexlib2.builder.Label;
import org.jf.dexlib2.builder.MethodLocation;
import org.jf.dexlib2.builder.MutableMethodImplementation;
import org.jf.dexlib2.dexbacked.DexBackedClassDef;
import org.jf.dexlib2.dexbacked.DexBackedDexFile;
import org.jf.dexlib2.dexbacked.DexBackedMethod;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.iface.instruction.NarrowLiteralInstruction;
import org.jf.dexlib2.iface.instruction.OneRegisterInstruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.iface.instruction.formats.Instruction35c;
import org.jf.dexlib2.iface.instruction.formats.Instruction3rc;
import org.jf.dexlib2.iface.reference.MethodReference;
import org.jf.dexlib2.iface.reference.StringReference;

/**
 * Reads a dex file (through dexlib2). Invokes, operand-less and single-register instructions,
 * literal loads and const-strings go through the public callbacks; everything else (labels,
 * branches, switches, try blocks, debug items, fields, annotations) passes on unchanged.
 */
public class ApplicationReader {
	/**
	 * Unlike ASMDEX's reader, which reports labels, branches, try-catch blocks and line numbers
	 * through public callbacks such as visitLabel, visitJumpInsn, visitTryCatchBlock and
	 * visitLineNumber, this one parses the dex with dexlib2 and hands those items over only
	 * through the package-private visitDexItem and visitDexClass. A visitor outside this package
	 * cannot override those two methods, so it cannot see, change or remove the items, and they
	 * reach the end of the chain unchanged.
	 */
	private final DexBackedDexFile dex;

	public ApplicationReader(int api, File file) throws IOException {
		dex = new DexBackedDexFile(null, Files.readAllBytes(file.toPath()));
	}

	/** Flags (skip code, debug...) are not supported; the callers always pass 0. */
	public void accept(ApplicationVisitor av, int flags) {
		av.visit();
		for (DexBackedClassDef c : dex.getClasses()) {
			String[] interfaces = c.getInterfaces().toArray(new String[0]);
			ClassVisitor cv = av.visitClass(c.getAccessFlags(), c.getType(), null, c.getSuperclass(), interfaces);
			if (cv == null) continue;
			cv.visit(0, c.getAccessFlags(), c.getType(), null, c.getSuperclass(), interfaces);
			cv.visitDexClass(c);
			for (DexBackedMethod m : c.getMethods()) {
				MethodVisitor mv = cv.visitMethod(m.getAccessFlags(), m.getName(), descriptor(m.getReturnType(), m.getParameterTypes()), null, null);
				if (mv != null) readMethod(m, mv);
			}
			cv.visitEnd();
		}
		av.visitEnd();
	}

	static String descriptor(String returnType, List<? extends CharSequence> parameterTypes) {
		StringBuilder sb = new StringBuilder(returnType);
		for (CharSequence p : parameterTypes) sb.append(p);
		return sb.toString();
	}

	private void readMethod(DexBackedMethod m, MethodVisitor mv) {
		mv.visitDexItem(m);
		MethodImplementation impl = m.getImplementation();
		if (impl != null) {
			MutableMethodImplementation code = new MutableMethodImplementation(impl);
			mv.visitCode();
			mv.visitMaxs(code.getRegisterCount(), 0);
			List<BuilderInstruction> insns = code.getInstructions();
			for (BuilderInstruction insn : insns) {
				located(insn.getLocation(), null, mv);
				instruction(insn, mv);
			}
			Label end = code.newLabelForIndex(insns.size());
			located(end.getLocation(), end, mv);
			for (BuilderTryBlock t : code.getTryBlocks()) mv.visitDexItem(t);
		}
		mv.visitEnd();
	}

	private static void located(MethodLocation location, Label skip, MethodVisitor mv) {
		for (Label l : location.getLabels()) {
			if (l != skip) mv.visitDexItem(l);
		}
		for (BuilderDebugItem d : location.getDebugItems()) mv.visitDexItem(d);
	}

	private void instruction(BuilderInstruction insn, MethodVisitor mv) {
		Opcodes opcodes = dex.getOpcodes();
		int op = opcodes.getOpcodeValue(insn.getOpcode());
		switch (insn.getOpcode()) {
		case INVOKE_VIRTUAL: case INVOKE_SUPER: case INVOKE_DIRECT: case INVOKE_STATIC: case INVOKE_INTERFACE: {
			Instruction35c i = (Instruction35c) insn;
			int[] all = { i.getRegisterC(), i.getRegisterD(), i.getRegisterE(), i.getRegisterF(), i.getRegisterG() };
			int[] regs = new int[i.getRegisterCount()];
			System.arraycopy(all, 0, regs, 0, regs.length);
			invoke(op, (MethodReference) i.getReference(), regs, mv);
			break;
		}
		case INVOKE_VIRTUAL_RANGE: case INVOKE_SUPER_RANGE: case INVOKE_DIRECT_RANGE: case INVOKE_STATIC_RANGE: case INVOKE_INTERFACE_RANGE: {
			Instruction3rc i = (Instruction3rc) insn;
			int[] regs = new int[i.getRegisterCount()];
			for (int k = 0; k < regs.length; k++) regs[k] = i.getStartRegister() + k;
			invoke(op, (MethodReference) i.getReference(), regs, mv);
			break;
		}
		case NOP: case RETURN_VOID:
			mv.visitInsn(op);
			break;
		case MOVE_RESULT: case MOVE_RESULT_WIDE: case MOVE_RESULT_OBJECT: case MOVE_EXCEPTION: case RETURN: case RETURN_WIDE:
		case RETURN_OBJECT: case MONITOR_ENTER: case MONITOR_EXIT: case THROW:
			mv.visitIntInsn(op, ((OneRegisterInstruction) insn).getRegisterA());
			break;
		case CONST_4: case CONST_16: case CONST: case CONST_HIGH16:
			mv.visitVarInsn(op, ((OneRegisterInstruction) insn).getRegisterA(), ((NarrowLiteralInstruction) insn).getNarrowLiteral());
			break;
		case CONST_STRING: case CONST_STRING_JUMBO:
			mv.visitStringInsn(op, ((OneRegisterInstruction) insn).getRegisterA(), ((StringReference) ((ReferenceInstruction) insn).getReference()).getString());
			break;
		default:
			mv.visitDexItem(insn);
		}
	}

	private static void invoke(int op, MethodReference ref, int[] regs, MethodVisitor mv) {
		mv.visitMethodInsn(op, ref.getDefiningClass(), ref.getName(), descriptor(ref.getReturnType(), ref.getParameterTypes()), regs);
	}
}
