// Stand-in for ASMDEX (org.ow2.asmdex): builds a dex from the classes it is visited with.
package org.ow2.asmdex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.writer.io.MemoryDataStore;
import org.jf.dexlib2.writer.pool.DexPool;
import org.ow2.asmdex.structureWriter.ConstantPool;

/** Collects the classes it is visited with; toByteArray gives the dex (written by dexlib2's DexPool). */
public class ApplicationWriter extends ApplicationVisitor {
	private final List<ClassDef> classes = new ArrayList<ClassDef>();
	private Opcodes opcodes = Opcodes.getDefault();
	private DexPool pool;

	public ApplicationWriter() {
		super(262144);
	}

	@Override
	public ClassVisitor visitClass(int access, String name, String[] signature, String superName, String[] interfaces) {
		return new ClassWriter(this, access, name, superName, interfaces);
	}

	void add(ClassDef c) {
		classes.add(c);
		pool = null;
	}

	/** The dex version written is the newest of the dex files read. */
	void useOpcodes(Opcodes o) {
		if (o.api > opcodes.api) opcodes = o;
	}

	public byte[] toByteArray() {
		MemoryDataStore data = new MemoryDataStore();
		pool = null;
		try {
			pool().writeTo(data);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return data.getData();
	}

	/** The strings of the dex as written (or as it would be written now). */
	public ConstantPool getConstantPool() {
		return new ConstantPool(pool().stringSection.getItemCount());
	}

	private DexPool pool() {
		if (pool == null) {
			pool = new DexPool(opcodes);
			for (ClassDef c : classes) pool.internClass(c);
		}
		return pool;
	}
}
