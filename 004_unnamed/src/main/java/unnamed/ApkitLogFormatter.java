/*
 * Formats each log record as the timestamp, the level name, "APKit-" plus the logger's simple
 * name, the thread ID in parentheses and the message, then a stack trace if a throwable is
 * attached, ending with a line separator. format appends to the header that buildHeader returns,
 * which subclasses can override.
 */
package unnamed;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * A log formatter to log log messages '<datetime> <level>: APKit-<class>(TID): message<NL>'.
 */
public class ApkitLogFormatter extends SimpleFormatter {


	/**
	 * @see java.util.logging.SimpleFormatter#format(java.util.logging.LogRecord)
	 */
	@Override
	public String format(LogRecord logRecord) {
		StringBuilder sb = buildHeader(logRecord);
		
		if (logRecord.getThrown() != null) {
			sb.append(Constants.lineSeparator);
			sb.append("Throwable occurred: ");
			Throwable t = logRecord.getThrown();
			PrintWriter pw = null;
			// The trace is printed into a StringWriter so it can be appended as text, and the
			// finally block closes the PrintWriter even if printing throws.
			try {
				StringWriter sw = new StringWriter();
				pw = new PrintWriter(sw);
				t.printStackTrace(pw);
				sb.append(sw.toString());
			} finally {
				if (pw != null) {
					pw.close();
				}
			}
		}
		
		sb.append(Constants.lineSeparator);
		
		return sb.toString();
	}
	

	protected StringBuilder buildHeader(LogRecord logRecord) {
		StringBuilder sb = new StringBuilder();
		sb.append(DateFormats.TIMESTAMP_FORMAT.format(new Date(logRecord.getMillis())))
				.append(" ");
		sb.append(logRecord.getLevel().getName()).append(": ");

		
		sb.append("APKit-");
		
		// Only the part after the last dot is kept, so logger "unnamed.ApkRepackager" gives
		// "APKit-ApkRepackager".
		int lastIndex = logRecord.getLoggerName().lastIndexOf(".");
		sb.append(lastIndex < 0 ? logRecord.getLoggerName()
				: logRecord.getLoggerName().substring(lastIndex+1));
		sb.append("(");
		sb.append(logRecord.getThreadID());
		sb.append("): ");
		sb.append(formatMessage(logRecord));
		return sb;
	}
}
