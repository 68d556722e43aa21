/*
 * Extends the metrics visitor: as a method's instructions are replayed, it marks the method as
 * instrumented when it calls a superclass implementation, and it flags the method when it makes a
 * virtual or interface call that the registry's target resolver reports as a web request. Inside
 * the class named by DYNATRACE_VERSION_DESC, it also copies the literal loaded by getMajor,
 * getMinor, getRevision or getBuildNumber into the shared ConfigStore. Both overrides pass each
 * instruction to the superclass first, so the metrics it gathers are unaffected.
 */
package unnamed;

import java.util.logging.Logger;

import org.ow2.asmdex.MethodVisitor;

public class AgentMethodVisitor extends MethodMetricsVisitor {

	private static final Logger LOG = Logger.getLogger(AgentMethodVisitor.class.getName());

	public AgentMethodVisitor(int access, MethodVisitor visitor, ClassInfo classInfo, MemberInfo method) {
		super(access, visitor, classInfo, method);
	}

	@Override
	public void visitMethodInsn(int opcode, String owner, String name, String desc, int[] registers) {
		super.visitMethodInsn(opcode, owner, name, desc, registers);

		// Without a resolver, neither the super-call mark nor the web-request check can run, so
		// the method is left as the superclass visit left it.
		if (InstrumentationRegistry.getInstance().getTargetResolver() == null) {
			return;
		}

		// invoke-super, invoke-super/range
		if (opcode == 111 || opcode == 117) {
			info.setInstrumented(true);
		}

		// invoke-interface, invoke-interface/range, invoke-virtual, invoke-virtual/range
		if (opcode == 114 || opcode == 120 || opcode == 110 || opcode == 116) {
			if (InstrumentationRegistry.getInstance().getTargetResolver().hasAccessFlags(owner, name, desc, InstrumentationConfig.FLAG_WEB_REQUEST)) {
				info.addFlags(InstrumentationConfig.FLAG_WEB_REQUEST);
				LOG.fine("instrType=" + info.getInstrType() + " in " + classInfo.getName() + info.getName() + " for " + owner + name + "(" + desc + ")");
			}
		}
	}

	@Override
	public void visitVarInsn(int opcode, int register, int value) {
		super.visitVarInsn(opcode, register, value);

		// The method can be null, so it is checked before its class name is read. Each var
		// instruction in a matching getter writes its value again, so a getter that loads more
		// than one constant writes its key more than once.
		if (method != null && InstrumentationConstants.DYNATRACE_VERSION_DESC.equals(method.getClassName())) {
			ConfigStore config = ConfigStore.getInstance();

			if (method.getMethodName().equals("getMajor")) {
				config.setProperty(InstrumentationConstants.DTX_VERSION_MAJOR_KEY, String.valueOf(value));
			} else if (method.getMethodName().equals("getMinor")) {
				config.setProperty(InstrumentationConstants.DTX_VERSION_MINOR_KEY, String.valueOf(value));
			} else if (method.getMethodName().equals("getRevision")) {
				config.setProperty(InstrumentationConstants.DTX_VERSION_REVISION_KEY, String.valueOf(value));
			} else if (method.getMethodName().equals("getBuildNumber")) {
				config.setProperty(InstrumentationConstants.DTX_VERSION_BUILD_KEY, String.valueOf(value));
			}
		}
	}
}
