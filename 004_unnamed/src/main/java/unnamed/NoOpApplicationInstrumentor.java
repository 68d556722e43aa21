/*
 * Application-level instrumentor that only logs at fine level and returns 0, the success result.
 */
package unnamed;

import java.util.logging.Logger;

import org.ow2.asmdex.ApplicationVisitor;

/**
 * A no operation application instrumentor.
 *
 */
public class NoOpApplicationInstrumentor extends NoOpInstrumentor {

	private static final Logger logger = Logger.getLogger(NoOpApplicationInstrumentor.class.getName());

	@Override
	public int instrumentApplication(ApplicationVisitor av) {
		logger.fine("No action in application instrumentor");
		return 0;
	}
}
