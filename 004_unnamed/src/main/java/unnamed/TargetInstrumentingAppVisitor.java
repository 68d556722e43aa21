package unnamed;

import java.util.logging.Logger;

import org.ow2.asmdex.ApplicationVisitor;
import org.ow2.asmdex.ClassVisitor;

/**
 * The application visitor for instrumenting application.
 *
 */
public class TargetInstrumentingAppVisitor extends InstrumentingAppVisitor {

	private static final Logger logger = Logger.getLogger(TargetInstrumentingAppVisitor.class.getName());

	TargetInstrumentingAppVisitor(int api, ApplicationVisitor av) {
		super(api, av);
	}

	/**
	 * Wrap the class so that it may visit the class in the future.
	 *
	 * @see InstrumentingAppVisitor#wrapClass(ClassVisitor, String)
	 */
	@Override
	protected ClassVisitor wrapClass(ClassVisitor cv, String className) {
		ClassVisitor result = null;

		// Only classes matched by the target resolver get an instrumenting visitor; all others are
		// passed on unchanged by the superclass.
		if (InstrumentationRegistry.getInstance().getTargetResolver().isClassTargeted(className)) {
			result = new InstrumentingClassVisitor(api, cv, className);
		}

		logger.finest(String.format("Will %svisit class %s", result == null ? "not " : "", className));

		// just forward the class
		if (result == null)
			result = super.wrapClass(cv, className);

		return result;
	}

	/**
	 * Call the required application instrumentor to instrument the application.
	 * 
	 * @see InstrumentingAppVisitor#instrumentApplication()
	 */
	@Override
	protected int instrumentApplication() {
		int result = 0;
		// The application-level instrumentor is registered under the empty MethodRef; without one
		// nothing runs and 0 is returned.
		MethodRef key = MethodRef.getEmpty();
		Instrumentor appInst = InstrumentationRegistry.getInstance().getInstrumentor(key);

		if (appInst != null) {
			logger.fine("Intrumenting application ...");
			// Writes through the delegate, the next visitor in the chain.
			result = appInst.instrumentApplication(getDelegate());
		}
		return result;
	}

}
