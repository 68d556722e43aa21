// Stand-in for ASMDEX (org.ow2.asmdex): visits one class of a dex file.
package org.ow2.asmdex;

import org.jf.dexlib2.iface.ClassDef;

/** Visits a class; each call passes on to the delegate when there is one. */
public class ClassVisitor {
	protected final int api;
	protected ClassVisitor cv;

	public ClassVisitor(int api) {
		this(api, null);
	}

	public ClassVisitor(int api, ClassVisitor cv) {
		this.api = api;
		this.cv = cv;
	}

	public void visit(int version, int access, String name, String[] signature, String superName, String[] interfaces) {
		if (cv != null) cv.visit(version, access, name, signature, superName, interfaces);
	}

	/** desc is the return type followed by the parameter types, no parentheses ("VLandroid/os/Bundle;"). */
	public MethodVisitor visitMethod(int access, String name, String desc, String[] signature, String[] exceptions) {
		return cv != null ? cv.visitMethod(access, name, desc, signature, exceptions) : null;
	}

	public void visitEnd() {
		if (cv != null) cv.visitEnd();
	}

	/** Carries what no public callback covers (fields, annotations, source file) from reader to writer. */
	void visitDexClass(ClassDef def) {
		if (cv != null) cv.visitDexClass(def);
	}
}
