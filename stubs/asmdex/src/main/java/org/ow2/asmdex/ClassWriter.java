// Stand-in for ASMDEX (org.ow2.asmdex): the writer's visitor of one class.
package org.ow2.asmdex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jf.dexlib2.dexbacked.DexBackedClassDef;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.immutable.ImmutableClassDef;
import org.ow2.asmdex.structureWriter.Method;
import org.ow2.asmdex.structureWriter.Prototype;

/** Collects one class; fields, annotations and the source file come unchanged from the class read. */
class ClassWriter extends ClassVisitor {
	/**
	 * ASMDEX's ClassWriter gets fields, annotations and the source file from visitField,
	 * visitAnnotation and visitSource; this one copies them from the class given to visitDexClass,
	 * so a class not read from a dex has none.
	 */
	private final ApplicationWriter app;
	int access;
	String name;
	private String superName;
	private String[] interfaces;
	private ClassDef source;
	final List<org.jf.dexlib2.iface.Method> methods = new ArrayList<org.jf.dexlib2.iface.Method>();

	ClassWriter(ApplicationWriter app, int access, String name, String superName, String[] interfaces) {
		super(app.api);
		this.app = app;
		visit(0, access, name, null, superName, interfaces);
	}

	@Override
	public void visit(int version, int access, String name, String[] signature, String superName, String[] interfaces) {
		this.access = access;
		this.name = name;
		this.superName = superName;
		this.interfaces = interfaces != null ? interfaces : new String[0];
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String[] signature, String[] exceptions) {
		return new MethodWriter(this, new Method(this.name, name, access, new Prototype(desc), (this.access & 0x200) != 0));
	}

	@Override
	void visitDexClass(ClassDef def) {
		source = def;
		if (def instanceof DexBackedClassDef) app.useOpcodes(((DexBackedClassDef) def).dexFile.getOpcodes());
	}

	@Override
	public void visitEnd() {
		app.add(new ImmutableClassDef(name, access, superName, Arrays.asList(interfaces),
				source != null ? source.getSourceFile() : null, source != null ? source.getAnnotations() : null,
				source != null ? source.getFields() : null, methods));
	}
}
