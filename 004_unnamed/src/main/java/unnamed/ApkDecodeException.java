package unnamed;

/*
 * Exception class for errors while decoding APK files
 */
public class ApkDecodeException extends PreprocessException {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Handlers catching PreprocessException also receive these.
	 */
	public ApkDecodeException(String message) {
		super(message);
	}

	public ApkDecodeException(String message, Throwable cause) {
		super(message, cause);
	}
}
