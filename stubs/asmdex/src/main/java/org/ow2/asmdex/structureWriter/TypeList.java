// Stand-in for ASMDEX (org.ow2.asmdex): a list of type descriptors.
package org.ow2.asmdex.structureWriter;

/** Type descriptors in order. */
public class TypeList {
	private final String[] types;

	public TypeList(String[] types) {
		this.types = types;
	}

	public int size() {
		return types.length;
	}

	public String[] getTypeList() {
		return types;
	}
}
