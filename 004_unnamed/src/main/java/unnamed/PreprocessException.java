/*
 * Checked exception that MultiDexPreprocessor raises for missing DEX or manifest files, invalid
 * limit properties and failed file operations.
 */
package unnamed;

public class PreprocessException extends Exception
{

	private static final long serialVersionUID = 1L;
	
	public PreprocessException()
	{
	}
	
	public PreprocessException(String message, Throwable cause)
	{
		super(message, cause);
	}
	
	public PreprocessException(String message)
	{
		super(message);
	}
	
	public PreprocessException(Throwable cause)
	{
		super(cause);
	}
	
}
