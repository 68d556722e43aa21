package unnamed;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Date formats of the kit's output.
 */
public class DateFormats {

	/** Log line time stamps, e.g. "2024-01-31 13:45:07.042". */
	public static final DateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
}
