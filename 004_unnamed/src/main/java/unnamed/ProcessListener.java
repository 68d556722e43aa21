package unnamed;

import java.util.logging.Logger;

/**
 * Receives the output lines of an external process run by ApkUtils.runCommand, then its successful
 * end. The base logs each line at FINE.
 */
public class ProcessListener {

	private static final Logger logger = Logger.getLogger(ProcessListener.class.getName());

	protected void onOutputLine(String out) {
		logger.fine(out);
	}

	/** Called after the process exited with 0; throwing fails the run. */
	public void onFinished() throws ToolException {
	}
}
