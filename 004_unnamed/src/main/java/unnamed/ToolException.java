package unnamed;

/**
 * An external tool failed or reported something the kit cannot accept.
 */
public class ToolException extends Exception {

	private static final long serialVersionUID = 1L;

	public ToolException(String message) {
		super(message);
	}
}
