package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * File, process, URL and value helpers of the kit.
 */
public class ApkUtils {

	private static final Logger logger = Logger.getLogger(ApkUtils.class.getName());

	/** Copies the file, replacing the target. */
	public static void copyFile(String sourcePath, String targetPath) throws IOException {
		Files.copy(Paths.get(sourcePath), Paths.get(targetPath), StandardCopyOption.REPLACE_EXISTING);
	}

	/** True for an existing regular file, which must also be executable when executable is set. */
	public static boolean checkFile(String path, boolean executable) {
		File file = new File(path);
		return file.isFile() && (!executable || file.canExecute());
	}

	/** The trimmed value, or null for a null or blank value. */
	public static String cleanValue(String value) {
		if (value == null || value.trim().isEmpty()) {
			return null;
		}
		return value.trim();
	}

	/** The beacon URL from environment and cluster, by the rules of AgentProperties.buildUrl. */
	public static String buildUrl(String environment, String clusterUrl, boolean managedCluster) {
		return AgentProperties.buildUrl(environment, clusterUrl, managedCluster);
	}

	/**
	 * The URL normalized by AgentProperties.normalizeUrl (no doubled or trailing slashes), or null
	 * when it is not an http or https URL. A missing URL gives null if mandatory, else "".
	 */
	public static String formatUrl(String url, boolean mandatory) {
		url = AgentProperties.normalizeUrl(cleanValue(url), null);
		if (url == null) {
			return mandatory ? null : "";
		}
		try {
			String protocol = new URL(url).getProtocol();
			return protocol.equals("http") || protocol.equals("https") ? url : null;
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public static void runCommand(List<String> command, File workDir, String errorMessage) throws IOException, InterruptedException, ToolException {
		runCommand(command, workDir, false, null, 0, errorMessage);
	}

	public static void runCommand(List<String> command, File workDir, boolean mergeErrors, String errorMessage) throws IOException, InterruptedException, ToolException {
		runCommand(command, workDir, mergeErrors, null, 0, errorMessage);
	}

	/**
	 * Runs the command in workDir (created if missing; null: the current directory) and passes each
	 * output line to the listener (null: log at FINE); with mergeErrors the error output is among
	 * them, otherwise it goes to this process's error output. After the output ends the process gets
	 * timeoutSeconds (0: no limit) to exit. A non-zero exit or a timeout throws a ToolException with
	 * errorMessage; after exit 0 the listener's onFinished runs.
	 */
	public static void runCommand(List<String> command, File workDir, boolean mergeErrors, ProcessListener listener, int timeoutSeconds, String errorMessage) throws IOException, InterruptedException, ToolException {
		logger.fine("Running " + command);
		if (listener == null) {
			listener = new ProcessListener();
		}
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(mergeErrors);
		if (!mergeErrors) {
			builder.redirectError(ProcessBuilder.Redirect.INHERIT);
		}
		if (workDir != null) {
			workDir.mkdirs();
			builder.directory(workDir);
		}
		Process process = builder.start();
		String lastLine = null;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				listener.onOutputLine(line);
				lastLine = line;
			}
		}
		if (timeoutSeconds > 0 && !process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
			process.destroy();
			throw new ToolException(errorMessage + ": no exit within " + timeoutSeconds + " s");
		}
		int exitCode = process.waitFor();
		if (exitCode != 0) {
			throw new ToolException(String.format("%s: exit code %d%s", errorMessage, exitCode, lastLine == null ? "" : ", last output: " + lastLine));
		}
		listener.onFinished();
	}
}
