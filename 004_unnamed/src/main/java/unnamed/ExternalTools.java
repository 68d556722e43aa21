package unnamed;

import com.android.dex.Dex;
import com.android.dex.DexException;
import com.android.dex.DexIndexOverflowException;
import com.android.dex.TableOfContents;
import com.android.dx.command.dexer.DxContext;
import com.android.dx.merge.CollisionPolicy;
import com.android.dx.merge.DexMerger;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * Utility class for running ApkTool, AAPT and other external tools.
 *
 */
public class ExternalTools {

	/**
	 * Each limit is compared against the sum of both inputs before merging.
	 */
	public static final int MAX_METHOD_IDS = 65535;
	public static final int MAX_STRING_IDS = 65535;
	public static final int MAX_FIELD_IDS = 65535;

	/**
	 * Index overflow: means that the number of references in the dex file is
	 * greater than {@value #MAX_STRING_IDS}, {@value #MAX_METHOD_IDS} or
	 * {@value #MAX_FIELD_IDS}
	 */
	public static final int RESULT_INDEX_OVERFLOW = 1;

	/**
	 * Field overflow: means that the combined number of fields in the two input
	 * files is greater than {@value #MAX_FIELD_IDS}
	 */
	public static final int RESULT_FIELD_OVERFLOW = 2;

	/**
	 * Also returned by mergeDexFiles, although not public.
	 */
	private static final int RESULT_MULTIPLE_DEX = 3;

	private static final int RESULT_FAILED = 4;

	private static final Logger LOGGER = Logger.getLogger(ExternalTools.class.getName());

	private static String javaPath; // path to the java runner

	// the CLASS PATH
	private static String classPath;

	/**
	 * Get the java class path
	 *
	 * @return the class path
	 */
	private static String getClassPath() {
		// Computed once and cached: the CLASSPATH variable, then the property appended with the
		// path separator, else "."; later changes are ignored.
		if (classPath == null) {
			classPath = System.getenv("CLASSPATH");
			String propCp = System.getProperty("CLASSPATH");
			if (propCp != null && !propCp.isEmpty()) {
				if (classPath == null) {
					classPath = propCp;
				} else {
					classPath += File.pathSeparator + propCp;
				}
			}
			if (classPath == null)
				classPath = ".";
		}
		return classPath;
	}

	/**
	 * Get path to the java runner.
	 *
	 * @return path to java runner
	 */
	public static String getJavaPath() {
		if (javaPath == null) {
			// use the java.home system property
			javaPath = String.format("%s%sbin%sjava", System.getProperty("java.home"), File.separator,
					File.separator);
			if (System.getProperty("os.name").toLowerCase().contains("windows")) {
				javaPath += ".exe";
			}
			if (!ApkUtils.checkFile(javaPath, true)) {
				// just use the term 'java' and hope that it is in the PATH
				javaPath = "java";
			}
		}
		return javaPath;
	}

	/**
	 * Include the framework path if available.
	 *
	 * @return the commands
	 */
	private static List<String> addFrameworkPath(List<String> commands) {
		// The environment variable wins over the property; the path is only passed when it holds a
		// regular file "1.apk".
		String fwpath = System.getenv("FW_APK_DIR");
		if (fwpath == null) {
			fwpath = System.getProperty("FW_APK_DIR");
		}

		// if there is a framework directory
		if (fwpath != null && fwpath.length() > 0) {
			File frameworkApk = new File(fwpath + File.separator + "1.apk");
			if (frameworkApk.exists() && frameworkApk.isFile()) {
				commands.add("--frame-path");
				commands.add(fwpath);
			}
		}

		return commands;
	}

	/**
	 * The prefix of commands for apktool
	 *
	 * @return the command prefix
	 */
	private static List<String> baseCommand() {
		List<String> cmd = new ArrayList<>();
		cmd.add(getJavaPath());

		cmd.add("-cp");
		cmd.add(getClassPath());

		// Runs apktool in a child JVM with this class path; "-v" only when FINE logging is on.
		cmd.add("brut.apktool.Main");

		if (LOGGER.isLoggable(Level.FINE)) {
			cmd.add("-v");
		} else {
			cmd.add("-q");
		}

		return cmd;
	}

	/**
	 * Extract the apk file into the output directory.
	 *
	 * @param apkFile
	 *            the APK file
	 * @param output
	 *            the output directory.
	 *
	 * @throws Exception
	 *             if anything goes wrong
	 */
	public static void extractApk(String apkFile, String output) throws Exception {
		List<String> cmd = baseCommand();

		cmd.add("d");
		cmd.add("-s");
		cmd.add("-f");
		// Options must be added before the positional APK argument.
		cmd = addFrameworkPath(cmd);

		cmd.add(apkFile);
		cmd.add("-o");
		cmd.add(output);

		ApkUtils.runCommand(cmd, new File(output), "extracting the apk failed");
	}

	/**
	 * Compile the manifest file into binary form.
	 *
	 * @param manifestPath
	 * @param outputPath
	 * @throws Exception
	 *             if anything goes wrong
	 */
	public static void compileManifest(String manifestPath, String outputPath) throws Exception {
		List<String> cmd = baseCommand();

		cmd.add("cm");
		cmd.add("-f");

		// The property overrides the bundled aapt; getToolPath throws if that binary is missing.
		String aapt = System.getProperty("AAPT_PATH");
		if (aapt != null) {
			cmd.add("-a");
			cmd.add(aapt);
		} else {
			cmd.add("-a");
			cmd.add(getToolPath("aapt"));
		}

		cmd = addFrameworkPath(cmd);
		cmd.add(manifestPath);
		cmd.add(outputPath);

		ApkUtils.runCommand(cmd, null, "compile android manifest failed");

		// A clean exit alone is not accepted; the output file must exist.
		if (!ApkUtils.checkFile(outputPath, false)) {
			throw new ToolException("compile android manifest failed");
		}
	}

	/**
	 * Get the path to the binary of required tool.
	 *
	 * @param toolName
	 * @return the path to the tool
	 * @throws FileNotFoundException
	 *             if the tool is not found
	 */
	public static String getToolPath(String toolName) throws FileNotFoundException {
		String toolPath;

		String wdir = System.getProperty("WDIR");
		// A missing WDIR property yields a path starting with "null", which then fails the check
		// below.
		if (System.getProperty("os.name").toLowerCase().contains("windows")) {
			toolPath = wdir + "\\tools\\win\\" + toolName + ".exe";
		} else if (System.getProperty("os.name").toLowerCase().contains("mac")) {
			toolPath = wdir + "/tools/MacOS/" + toolName;
		} else {
			toolPath = wdir + "/tools/linux/" + toolName;
		}

		if (!ApkUtils.checkFile(toolPath, true)) {
			throw new FileNotFoundException("Cannot find " + toolName + " at " + toolPath);
		}
		return toolPath;
	}

	/**
	 * Make a dex file from the given files in the deps directory
	 *
	 * @throws Exception
	 */
	public static void dexify(Set<String> jarFiles, String outputDexPath, boolean forceJumbo) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(getJavaPath());
		cmd.add("-cp");
		cmd.add(getClassPath());

		cmd.add("com.android.dx.command.Main");

		// make dex files
		cmd.add("--dex");

		if (forceJumbo) {
			cmd.add("--force-jumbo");
		}

		cmd.add("--output");
		cmd.add(outputDexPath);

		// Names are relative to the deps directory; a missing file throws before dx runs.
		for (String jarFile : jarFiles) {
			String name = getDepsDirectory() + jarFile;
			if (!new File(name).exists()) {
				throw new FileNotFoundException(name + " does not exist.");
			}

			cmd.add(name);
			LOGGER.fine("dexifyFile: " + name + " to " + outputDexPath);
		}
		ApkUtils.runCommand(cmd, null, "dexify file failed");
	}

	/**
	 * Get the directory of the dependencies.
	 *
	 * @return the deps directory, with a trailing slash
	 */
	private static String getDepsDirectory() {
		return System.getProperty("WDIR") + "/deps/";
	}

	/**
	 * Remove the apktool framework directories.
	 *
	 * @throws Exception
	 *             if anything goes wrong
	 */
	public static void removeFrameworkDirectories() throws Exception {
		List<String> cmd = new ArrayList<>();

		// using the empty-framework command, apktool does it for us.
		cmd.addAll(baseCommand());
		cmd.add("empty-framework-dir");

		ApkUtils.runCommand(cmd, null, "removing old framework directories failed");
	}

	/**
	 * Get java version.
	 *
	 * @return the dot version
	 */
	public static JavaVersion getJavaVersion() throws Exception {
		List<String> cmd = new ArrayList<>();
		cmd.add(ExternalTools.getJavaPath());
		cmd.add("-version");

		JavaVersionDetector detect = new JavaVersionDetector();
		ApkUtils.runCommand(cmd, null, true, detect, 1000, "failed to execute \'java -version\'");

		return detect.getVersion();
	}

	/**
	 * Merge <code>first</code> and <code>second</code> into <code>merged</code>.
	 *
	 *
	 * @param first the first file
	 * @param second the second file
	 * @param merged the merged file
	 * @return 0 on success, otherwise one of the result codes
	 * @throws MergeSkippedException if merging was skip due to large number of methods.
	 *
	 */
	public static int mergeDexFiles(String first, String second, String merged) throws MergeSkippedException {
		LOGGER.fine(String.format("dexMergeFiles: %s + %s = %s", first, second, merged));

		int result = 0;
		try {
			Dex dex1 = new Dex(new File(first));
			Dex dex2 = new Dex(new File(second));
			TableOfContents toc1 = dex1.getTableOfContents();
			TableOfContents toc2 = dex2.getTableOfContents();
			// Methods over the limit throw, fields return a code, strings are only logged and the
			// merge proceeds.
			int methodSum = toc1.methodIds.size + toc2.methodIds.size;
			LOGGER.fine(String.format("%d + %d = %d methods", toc1.methodIds.size, toc2.methodIds.size, methodSum));

			if (methodSum > MAX_METHOD_IDS) {
				throw new MergeSkippedException("dexMergeFiles: skip merging due to large number of methods");
			}

			int stringSum = toc1.stringIds.size + toc2.stringIds.size;
			int fieldSum = toc1.fieldIds.size + toc2.fieldIds.size;

			if (stringSum > MAX_STRING_IDS) {
				LOGGER.info(String.format("%d + %d = %d strings", toc1.stringIds.size, toc2.stringIds.size, stringSum));
			}

			if (fieldSum > MAX_FIELD_IDS) {
				LOGGER.severe(String.format("%d + %d = %d fields", toc1.fieldIds.size, toc2.fieldIds.size, fieldSum));
				return RESULT_FIELD_OVERFLOW;
			}

			// With FAIL, a class defined in both inputs fails the merge with a DexException,
			// giving RESULT_FAILED.
			DexMerger merger = new DexMerger(new Dex[] { dex1, dex2 }, CollisionPolicy.FAIL, new DxContext());
			Dex mergedDex = merger.merge();
			mergedDex.writeTo(new File(merged));
			LOGGER.fine(String.format("dexMergeFiles: merged file %s created.", merged));
		} catch (DexIndexOverflowException e) {
			LOGGER.log(Level.SEVERE, e.toString(), e);
			result = RESULT_INDEX_OVERFLOW;
		} catch (DexException e) {
			String msg = e.toString(); // getMessage() may be null
			LOGGER.log(Level.SEVERE, msg, e);
			// detect merge failure due to multiple dex files.
			if (msg != null && msg.contains("Multiple dex files")) {
				result = RESULT_MULTIPLE_DEX;
			} else {
				result = RESULT_FAILED;
			}
		} catch (MergeSkippedException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.toString(), e);
			result = RESULT_FAILED;
		}

		return result;
	}

	/**
	 * Run test on the dex file using the dexdump tool.
	 *
	 * @param dexPath
	 * @throws Exception
	 */
	public static void runDexdumpTest(String dexPath) throws Exception {
		List<String> commands = new ArrayList<>();

		// The property overrides the bundled dexdump.
		String sysProp = System.getProperty("DEXDUMP_PATH");
		if (sysProp != null) {
			commands.add(sysProp);
		} else {
			commands.add(getToolPath("dexdump"));
		}
		commands.add("-d");
		commands.add(dexPath);

		ApkUtils.runCommand(commands, null, true, "dexdump test failed");
		LOGGER.fine("dexdumpTest for " + dexPath + " was successfully");
	}

}
