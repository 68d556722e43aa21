// Stand-in for ASMDEX (org.ow2.asmdex): a method as the writer holds it.
package org.ow2.asmdex.structureWriter;

/** A method being written: name, access, prototype and, once its code is ended, its code item. */
public class Method {
	private final String className;
	private final String name;
	private final int access;
	private final Prototype prototype;
	private final boolean inInterface;
	private CodeItem codeItem;

	public Method(String className, String name, int access, Prototype prototype, boolean inInterface) {
		this.className = className;
		this.name = name;
		this.access = access;
		this.prototype = prototype;
		this.inInterface = inInterface;
	}

	/** The descriptor of the declaring class. */
	public String getClassName() {
		return className;
	}

	public String getMethodName() {
		return name;
	}

	public int getAccess() {
		return access;
	}

	public boolean isStatic() {
		return (access & 0x8) != 0;
	}

	public boolean isAbstractOrInterface() {
		return (access & 0x400) != 0 || inInterface;
	}

	/** The number of declared parameters ('this' not counted). */
	public int getNbParameters() {
		return prototype.getParameterTypes().size();
	}

	public Prototype getPrototype() {
		return prototype;
	}

	/** Null for a method without code. */
	public CodeItem getCodeItem() {
		return codeItem;
	}

	public void setCodeItem(CodeItem codeItem) {
		this.codeItem = codeItem;
	}
}
