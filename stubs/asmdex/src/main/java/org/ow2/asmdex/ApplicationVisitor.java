// Stand-in for ASMDEX (org.ow2.asmdex): visits the classes of a dex file.
package org.ow2.asmdex;

/** Visits an application; each call passes on to the delegate when there is one. */
public class ApplicationVisitor {
	protected final int api;
	protected ApplicationVisitor av;

	public ApplicationVisitor(int api) {
		this(api, null);
	}

	public ApplicationVisitor(int api, ApplicationVisitor av) {
		this.api = api;
		this.av = av;
	}

	public void visit() {
		if (av != null) av.visit();
	}

	/** Type names are descriptors ("Lcom/x/A;"); returns null when the class is not wanted. */
	public ClassVisitor visitClass(int access, String name, String[] signature, String superName, String[] interfaces) {
		return av != null ? av.visitClass(access, name, signature, superName, interfaces) : null;
	}

	public void visitEnd() {
		if (av != null) av.visitEnd();
	}
}
