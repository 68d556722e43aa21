package unnamed;

import java.util.Vector;
import java.util.logging.Logger;

import org.ow2.asmdex.ClassVisitor;

/**
 * Class instrumentor that hands the target methods of a class to a
 * LifecycleMethodInjector.
 *
 */
public class ClassInstrumentor extends NoOpInstrumentor {

	/** The Logger class for this class. */
	private static final Logger logger = Logger.getLogger(ClassInstrumentor.class.getName());

	/** the name of the class */
	private String className;

	/**
	 * Constructs an instrumentor for the specified class.
	 *
	 * @param className
	 *            the name of the class
	 */
	ClassInstrumentor(String className) {
		this.className = className;
		logger.finest("Created class instrumentor for " + this.className);
	}

	/**
	 * Instrument the target methods of the class; methods whose access flags
	 * are neither FLAG_NOT_FOUND nor FLAG_SUPER_NOT_FOUND are deferred.
	 *
	 * @param cv the ClassVisitor of the class
	 * @param dotClassName the name of the class, dot format
	 *
	 * @return 0 for successful instrumentation
	 */
	@Override
	public int instrumentClass(ClassVisitor cv, String dotClassName) {
		// A mismatch is only logged; instrumentation still proceeds for dotClassName.
		if (className != null && !className.equals(dotClassName)) {
			logger.severe("This instrumentor is not intended for class " + dotClassName);
		}

		logger.fine("Instrument class " + dotClassName);

		// One injector is shared by all target methods of this class.
		LifecycleMethodInjector lcmi = new LifecycleMethodInjector(dotClassName);
		Vector<MethodRef> targetMethods =  InstrumentationRegistry.getInstance()
									.getTargetResolver().getTargetsOf(dotClassName);
		// Null or empty target lists leave the class unchanged and still report success.
		if (targetMethods == null || targetMethods.size() < 1) {
			return 0;
		}
		for (MethodRef targetMethod : targetMethods) {
			// Whole flags are compared exactly, so a method combining either value with another
			// flag (e.g. 256 + 1 = 257) is deferred.
			if (targetMethod.getAccessFlags() != InstrumentationConfig.FLAG_NOT_FOUND
					&& targetMethod.getAccessFlags() != InstrumentationConfig.FLAG_SUPER_NOT_FOUND) {
				// do the work later
				logger.fine("Deferring " + targetMethod.toKey());
			} else {
				lcmi.instrumentClassTarget(cv, dotClassName, targetMethod);
			}
		}

		return 0;
	}

}
