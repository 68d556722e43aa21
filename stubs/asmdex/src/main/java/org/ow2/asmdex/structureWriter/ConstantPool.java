// Stand-in for ASMDEX (org.ow2.asmdex): the constant pool of a written dex.
package org.ow2.asmdex.structureWriter;

/** The strings of the dex a writer builds. */
public class ConstantPool {
	private final int stringCount;

	public ConstantPool(int stringCount) {
		this.stringCount = stringCount;
	}

	public int getStringCount() {
		return stringCount;
	}
}
