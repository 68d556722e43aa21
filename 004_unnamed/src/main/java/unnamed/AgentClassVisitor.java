package unnamed;

import java.util.logging.Logger;

import org.ow2.asmdex.ClassVisitor;
import org.ow2.asmdex.MethodVisitor;

/**
 * A class visitor which opens an {@code AgentMethodVisitor} for the methods to be instrumented.
 */
public class AgentClassVisitor extends ListenerClassVisitor {

	private static final Logger logger = Logger.getLogger(AgentClassVisitor.class.getName());

	/**
	 * @param api The ASM Api level.
	 * @param classVisitor The parent visitor
	 * @param className Name of the visited class. Looks as unused
	 * @param classInfo The parent's {@code ClassInfo}.
	 */
	public AgentClassVisitor(int api, ClassVisitor classVisitor, String className, ClassInfo classInfo) {
		super(api, classVisitor, className, classInfo);
	}



	/**
	 * Create a new {@code AgentMethodVisitor} for every method of a visited class, unless no target resolver is set
	 * or the method is a known callback. {@code AgentMethodVisitor} is the actual method's instrumentation interface.
	 */
	@Override
	protected MethodMetricsVisitor createMethodVisitor(int api, MethodVisitor methodVisitor, ClassInfo classInfo, MemberInfo methodInfo) {

		// The agent Version class always gets an AgentMethodVisitor. This is checked before the
		// resolver, so it applies even when no resolver is set.
		if ("Lcom/dynatrace/android/agent/Version;".equals(classInfo.getName())) {
			return new AgentMethodVisitor(this.api, methodVisitor, classInfo, methodInfo);
		}

		// Without a target resolver, methods only have metrics gathered.
		if (InstrumentationRegistry.getInstance().getTargetResolver() == null) {
			return super.createMethodVisitor(api, methodVisitor, classInfo, methodInfo);
		}

		// Methods with a known callback only have metrics gathered and are not passed to
		// AgentMethodVisitor.
		if (HttpTargetFilter.findCallbackFor(classInfo, methodInfo) != null) {
			logger.fine("Skip instrType check for " + new MethodRef(methodInfo.getClassName(), methodInfo.getName(), methodInfo.getDescriptor()).toKey());
			return super.createMethodVisitor(api, methodVisitor, classInfo, methodInfo);
		}

		return new AgentMethodVisitor(this.api, methodVisitor, classInfo, methodInfo);
	}

}
