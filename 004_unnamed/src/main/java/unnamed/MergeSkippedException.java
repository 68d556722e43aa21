package unnamed;

/**
 * Exception thrown when the merging of dex files was skipped.
 *
 */
public class MergeSkippedException extends PreprocessException {

	private static final long serialVersionUID = 2347319615019833872L;

	/**
	 * Constructor for the MergeSkippedException.
	 *
	 * @param string
	 *            the message
	 *
	 */
	public MergeSkippedException(final String string) {
		// Thrown by mergeDexFiles when the summed method count exceeds MAX_METHOD_IDS, instead of
		// returning a result code.
		super(string);
	}
}
