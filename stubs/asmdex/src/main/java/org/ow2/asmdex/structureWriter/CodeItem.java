// Stand-in for ASMDEX (org.ow2.asmdex): the code of a written method.
package org.ow2.asmdex.structureWriter;

/** The code of a method as written. */
public class CodeItem {
	private final int size;

	public CodeItem(int size) {
		this.size = size;
	}

	/** Size of the instructions in 16-bit code units. */
	public int getSize() {
		return size;
	}
}
