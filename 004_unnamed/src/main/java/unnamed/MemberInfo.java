package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Metadata of one method, harvested from a dex: owner, name, descriptor (return type followed by the
 * parameter types, e.g. "VLandroid/os/Bundle;"), access flags with the flags the harvest adds, and
 * the metrics the method visitors record.
 */
public class MemberInfo {

	private final int access;
	private final String name;
	private final String descriptor;
	private String className;

	/** Flags added by the harvest, e.g. 16384 for a method calling a web request target. */
	private int instrType;
	private boolean instrumented;

	private int registerCount;
	private int parameterCount;
	private int returnCount;
	/** Stays -1 until the method's end is visited; 0 means the method has no code. */
	private int codeSize = -1;
	/** -1 until a super call to the method itself shows the register. */
	private int thisRegister = -1;

	public MemberInfo(int access, String name, String descriptor, String[] exceptions, String[] attributes) {
		this.access = access;
		this.name = name;
		this.descriptor = descriptor;
	}

	public String getName() {
		return name;
	}

	public String getDescriptor() {
		return descriptor;
	}

	/** The descriptor of the declaring class. */
	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	/** The access flags together with the flags added by addFlags. */
	public int getAccessFlags() {
		return access | instrType;
	}

	public void addFlags(int flags) {
		instrType |= flags;
	}

	public int getInstrType() {
		return instrType;
	}

	public void setInstrumented(boolean instrumented) {
		this.instrumented = instrumented;
	}

	public boolean isStatic() {
		return (access & 0x8) != 0;
	}

	public boolean isAbstract() {
		return (access & 0x400) != 0;
	}

	/** A method without code (codeSize 0) has nothing to hook. */
	public boolean shouldSkipInstrumentation() {
		return codeSize == 0;
	}

	public void setRegisterCount(int registerCount) {
		this.registerCount = registerCount;
	}

	public void setParameterCount(int parameterCount) {
		this.parameterCount = parameterCount;
	}

	public void setReturnCount(int returnCount) {
		this.returnCount = returnCount;
	}

	public void setCodeSize(int codeSize) {
		this.codeSize = codeSize;
	}

	public void setThisRegister(int thisRegister) {
		this.thisRegister = thisRegister;
	}

	/**
	 * The register holding 'this': the one a super call passed, otherwise the first parameter register
	 * (the parameters take the last registers of a method). -1 for a static method or an unknown
	 * register count.
	 */
	public int getThisRegister() {
		if (thisRegister < 0 && !isStatic() && registerCount > 0) {
			return registerCount - parameterRegisterCount() - 1;
		}
		return thisRegister;
	}

	/**
	 * The first register of each declared parameter ('this' excluded); long and double take two
	 * registers. For (View, long, int) in a method with 6 registers: {2, 3, 5}.
	 */
	public int[] getParamRegisters() {
		List<String> types = parameterTypes();
		int[] registers = new int[types.size()];
		int register = registerCount - parameterRegisterCount();
		for (int i = 0; i < registers.length; i++) {
			registers[i] = register;
			register += isWide(types.get(i)) ? 2 : 1;
		}
		return registers;
	}

	private int parameterRegisterCount() {
		int count = 0;
		for (String type : parameterTypes()) {
			count += isWide(type) ? 2 : 1;
		}
		return count;
	}

	private static boolean isWide(String type) {
		return type.equals("J") || type.equals("D");
	}

	/** The descriptor's types after the return type. */
	private List<String> parameterTypes() {
		List<String> types = new ArrayList<String>();
		int i = 0;
		while (i < descriptor.length()) {
			int start = i;
			while (descriptor.charAt(i) == '[') {
				i++;
			}
			if (descriptor.charAt(i) == 'L') {
				i = descriptor.indexOf(';', i);
			}
			types.add(descriptor.substring(start, ++i));
		}
		return types.subList(1, types.size());
	}
}
