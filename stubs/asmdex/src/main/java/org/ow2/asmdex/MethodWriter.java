// Stand-in for ASMDEX (org.ow2.asmdex): the writer's visitor of one method.
package org.ow2.asmdex;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.jf.dexlib2.Format;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.builder.BuilderInstruction;
import org.jf.dexlib2.builder.BuilderOffsetInstruction;
import org.jf.dexlib2.builder.BuilderTryBlock;
import org.jf.dexlib2.builder.Label;
import org.jf.dexlib2.builder.MethodImplementationBuilder;
import org.jf.dexlib2.builder.SwitchLabelElement;
import org.jf.dexlib2.builder.instruction.*;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.iface.MethodParameter;
import org.jf.dexlib2.iface.debug.*;
import org.jf.dexlib2.iface.instruction.OneRegisterInstruction;
import org.jf.dexlib2.iface.instruction.TwoRegisterInstruction;
import org.jf.dexlib2.immutable.ImmutableMethod;
import org.jf.dexlib2.immutable.ImmutableMethodImplementation;
import org.jf.dexlib2.immutable.ImmutableMethodParameter;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.jf.dexlib2.immutable.reference.ImmutableStringReference;
import org.ow2.asmdex.structureWriter.CodeItem;
import org.ow2.asmdex.structureWriter.Method;

/**
 * Collects the code of one method for the ApplicationWriter; visitEnd builds it (offsets, branches
 * and try ranges recomputed by dexlib2) and hands it to its class.
 */
public class MethodWriter extends MethodVisitor {
	/** Dalvik opcode values as in dex 035. */
	private static final Opcodes OPCODES = Opcodes.getDefault();

	/**
	 * Unlike ASMDEX's MethodWriter, which encodes code itself from callbacks such as
	 * visitJumpInsn, visitLabel and visitTryCatchBlock, this one keeps each instruction and each
	 * item passed to visitDexItem in order. In visitEnd, dexlib2's MethodImplementationBuilder
	 * then lays them out. Branches, switches, try blocks and debug items therefore reach it only
	 * from ApplicationReader through the package-private visitDexItem; a visitor outside this
	 * package has no public way to add them.
	 */
	private final ClassWriter owner;
	private final Method method;
	private org.jf.dexlib2.iface.Method source;
	private final List<Object> items = new ArrayList<Object>();
	private final Map<Label, String> labelNames = new IdentityHashMap<Label, String>();
	private boolean code;
	private int registers = -1;

	MethodWriter(ClassWriter owner, Method method) {
		super(owner.api);
		this.owner = owner;
		this.method = method;
	}

	public Method getMethod() {
		return method;
	}

	@Override
	public void visitCode() {
		code = true;
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		registers = maxStack;
	}

	/** Throws IllegalArgumentException when the registers can't be encoded by the opcode. */
	@Override
	public void visitMethodInsn(int opcode, String owner, String name, String desc, int[] arguments) {
		Opcode op = opcode(opcode);
		org.ow2.asmdex.structureWriter.Prototype proto = new org.ow2.asmdex.structureWriter.Prototype(desc);
		ImmutableMethodReference ref = new ImmutableMethodReference(owner, name, java.util.Arrays.asList(proto.getParameterTypes().getTypeList()), proto.getReturnType());
		int[] r = arguments;
		if (op.format == Format.Format35c) {
			if (r.length > 5) throw new IllegalArgumentException("More than 5 registers for " + op.name);
			int[] g = new int[5];
			System.arraycopy(r, 0, g, 0, r.length);
			items.add(new BuilderInstruction35c(op, r.length, g[0], g[1], g[2], g[3], g[4], ref));
		} else if (op.format == Format.Format3rc) {
			for (int k = 1; k < r.length; k++) {
				if (r[k] != r[0] + k) throw new IllegalArgumentException("Registers not consecutive for " + op.name);
			}
			items.add(new BuilderInstruction3rc(op, r.length > 0 ? r[0] : 0, r.length, ref));
		} else {
			throw new IllegalArgumentException("Not an invoke: " + opcode);
		}
	}

	@Override
	public void visitInsn(int opcode) {
		Opcode op = opcode(opcode);
		check(op, Format.Format10x);
		items.add(new BuilderInstruction10x(op));
	}

	@Override
	public void visitIntInsn(int opcode, int register) {
		Opcode op = opcode(opcode);
		check(op, Format.Format11x);
		items.add(new BuilderInstruction11x(op, register));
	}

	@Override
	public void visitVarInsn(int opcode, int destinationRegister, int var) {
		Opcode op = opcode(opcode);
		switch (op.format) {
		case Format11n: items.add(new BuilderInstruction11n(op, destinationRegister, var)); break;
		case Format21s: items.add(new BuilderInstruction21s(op, destinationRegister, var)); break;
		case Format21ih: items.add(new BuilderInstruction21ih(op, destinationRegister, var)); break;
		case Format31i: items.add(new BuilderInstruction31i(op, destinationRegister, var)); break;
		default: throw new IllegalArgumentException("Not a literal load: " + opcode);
		}
	}

	@Override
	public void visitStringInsn(int opcode, int destinationRegister, String string) {
		Opcode op = opcode(opcode);
		ImmutableStringReference s = new ImmutableStringReference(string);
		if (op == Opcode.CONST_STRING) items.add(new BuilderInstruction21c(op, destinationRegister, s));
		else if (op == Opcode.CONST_STRING_JUMBO) items.add(new BuilderInstruction31c(op, destinationRegister, s));
		else throw new IllegalArgumentException("Not a const-string: " + opcode);
	}

	@Override
	void visitDexItem(Object item) {
		if (item instanceof org.jf.dexlib2.iface.Method) source = (org.jf.dexlib2.iface.Method) item;
		else items.add(item);
	}

	@Override
	public void visitEnd() {
		String ret = method.getPrototype().getReturnType();
		String[] params = method.getPrototype().getParameterTypes().getTypeList();
		MethodImplementation impl = null;
		if (code || !items.isEmpty()) {
			MethodImplementationBuilder b = new MethodImplementationBuilder(registers >= 0 ? registers : parameterRegisters(params));
			List<BuilderTryBlock> tries = new ArrayList<BuilderTryBlock>();
			for (Object o : items) {
				if (o instanceof Label) b.addLabel(name((Label) o));
				else if (o instanceof DebugItem) debug(b, (DebugItem) o);
				else if (o instanceof BuilderTryBlock) tries.add((BuilderTryBlock) o);
				else b.addInstruction(relabel((BuilderInstruction) o, b));
			}
			for (BuilderTryBlock t : tries) {
				b.addCatch(t.exceptionHandler.getExceptionTypeReference(), label(t.start, b), label(t.end, b), label(t.exceptionHandler.getHandler(), b));
			}
			impl = ImmutableMethodImplementation.of(b.getMethodImplementation());
			int size = 0;
			for (org.jf.dexlib2.iface.instruction.Instruction i : impl.getInstructions()) size += i.getCodeUnits();
			method.setCodeItem(new CodeItem(size));
		}
		List<MethodParameter> parameters = new ArrayList<MethodParameter>();
		// Parameter names and annotations, method annotations and hidden-API flags come only from
		// the method read, and only while its name and descriptor still match. ASMDEX's
		// visitAnnotation has no counterpart here, so a renamed, retyped or newly added method is
		// written without them.
		boolean same = source != null && source.getName().equals(method.getMethodName())
				&& ApplicationReader.descriptor(source.getReturnType(), source.getParameterTypes()).equals(method.getPrototype().getDescriptor());
		if (same) parameters.addAll(source.getParameters());
		else for (String p : params) parameters.add(new ImmutableMethodParameter(p, null, null));
		owner.methods.add(new ImmutableMethod(owner.name, method.getMethodName(), parameters, ret, method.getAccess(),
				same ? source.getAnnotations() : null, same ? source.getHiddenApiRestrictions() : null, impl));
	}

	private int parameterRegisters(String[] params) {
		int n = method.isStatic() ? 0 : 1;
		for (String p : params) n += p.equals("J") || p.equals("D") ? 2 : 1;
		return n;
	}

	private static Opcode opcode(int value) {
		Opcode op = OPCODES.getOpcodeByValue(value);
		if (op == null) throw new IllegalArgumentException("Unknown opcode " + value);
		return op;
	}

	private static void check(Opcode op, Format format) {
		if (op.format != format) throw new IllegalArgumentException("Wrong callback for " + op.name);
	}

	private String name(Label key) {
		String n = labelNames.get(key);
		if (n == null) labelNames.put(key, n = "L" + labelNames.size());
		return n;
	}

	private Label label(Label key, MethodImplementationBuilder b) {
		return b.getLabel(name(key));
	}

	/** The same instruction, its branch or switch targets turned into this method's labels. */
	private BuilderInstruction relabel(BuilderInstruction i, MethodImplementationBuilder b) {
		Opcode op = i.getOpcode();
		if (i instanceof BuilderOffsetInstruction) {
			Label t = label(((BuilderOffsetInstruction) i).getTarget(), b);
			switch (op.format) {
			case Format10t: return new BuilderInstruction10t(op, t);
			case Format20t: return new BuilderInstruction20t(op, t);
			case Format30t: return new BuilderInstruction30t(op, t);
			case Format21t: return new BuilderInstruction21t(op, ((OneRegisterInstruction) i).getRegisterA(), t);
			case Format22t: return new BuilderInstruction22t(op, ((TwoRegisterInstruction) i).getRegisterA(), ((TwoRegisterInstruction) i).getRegisterB(), t);
			case Format31t: return new BuilderInstruction31t(op, ((OneRegisterInstruction) i).getRegisterA(), t);
			default: throw new IllegalStateException("Unexpected offset instruction " + op.name);
			}
		}
		if (i instanceof BuilderPackedSwitchPayload) {
			List<BuilderSwitchElement> elements = ((BuilderPackedSwitchPayload) i).getSwitchElements();
			List<Label> targets = new ArrayList<Label>();
			for (BuilderSwitchElement e : elements) targets.add(label(e.getTarget(), b));
			return new BuilderPackedSwitchPayload(elements.isEmpty() ? 0 : elements.get(0).getKey(), targets);
		}
		if (i instanceof BuilderSparseSwitchPayload) {
			List<SwitchLabelElement> targets = new ArrayList<SwitchLabelElement>();
			for (BuilderSwitchElement e : ((BuilderSparseSwitchPayload) i).getSwitchElements()) targets.add(new SwitchLabelElement(e.getKey(), label(e.getTarget(), b)));
			return new BuilderSparseSwitchPayload(targets);
		}
		return i;
	}

	private static void debug(MethodImplementationBuilder b, DebugItem d) {
		if (d instanceof LineNumber) b.addLineNumber(((LineNumber) d).getLineNumber());
		else if (d instanceof StartLocal) {
			StartLocal s = (StartLocal) d;
			b.addStartLocal(s.getRegister(), s.getNameReference(), s.getTypeReference(), s.getSignatureReference());
		} else if (d instanceof EndLocal) b.addEndLocal(((EndLocal) d).getRegister());
		else if (d instanceof RestartLocal) b.addRestartLocal(((RestartLocal) d).getRegister());
		else if (d instanceof PrologueEnd) b.addPrologue();
		else if (d instanceof EpilogueBegin) b.addEpilogue();
		else if (d instanceof SetSourceFile) b.addSetSourceFile(((SetSourceFile) d).getSourceFileReference());
	}
}
