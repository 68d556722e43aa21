// Stand-in for ASMDEX (org.ow2.asmdex): a method prototype as the writer holds it.
package org.ow2.asmdex.structureWriter;

import java.util.ArrayList;
import java.util.List;

/** A prototype from a descriptor: the return type followed by the parameter types ("VLandroid/os/Bundle;"). */
public class Prototype {
	private final String descriptor;
	private final String returnType;
	private final TypeList parameterTypes;

	public Prototype(String descriptor) {
		List<String> types = new ArrayList<String>();
		int i = 0;
		while (i < descriptor.length()) {
			int start = i;
			while (descriptor.charAt(i) == '[') i++;
			if (descriptor.charAt(i) == 'L') {
				i = descriptor.indexOf(';', i);
				if (i < 0) throw new IllegalArgumentException("Bad descriptor " + descriptor);
			}
			types.add(descriptor.substring(start, ++i));
		}
		if (types.isEmpty()) throw new IllegalArgumentException("Empty descriptor");
		this.descriptor = descriptor;
		this.returnType = types.get(0);
		this.parameterTypes = new TypeList(types.subList(1, types.size()).toArray(new String[0]));
	}

	public String getDescriptor() {
		return descriptor;
	}

	public String getReturnType() {
		return returnType;
	}

	public TypeList getParameterTypes() {
		return parameterTypes;
	}
}
