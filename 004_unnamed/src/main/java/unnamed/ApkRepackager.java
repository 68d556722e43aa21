package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Adjusts the manifest data of the APK and updates the APK with the instrumented files.
 **/
public class ApkRepackager extends ApkDecoder {

	private static final String PERMISSION_ACCESS_NETWORK_STATE = "android.permission.ACCESS_NETWORK_STATE";
	private static final String PERMISSION_GET_TASKS = "android.permission.GET_TASKS";
	private static final String PERMISSION_INTERNET = "android.permission.INTERNET";

	private static final Logger logger = Logger.getLogger(ApkRepackager.class.getName());

	private final Vector<File> additionalFiles = new Vector<File>();

	private String versionName;

	private String versionCode;

	private List<String> permissions = null;

	/**
	 * @param filePath the APKs input path.
	 * @throws Exception thrown, if this process fails.
	 */
	public ApkRepackager(String filePath) throws Exception {
		super(filePath);

		// Runs first in the constructor, so unsupported input fails before any permissions or
		// config are touched.
		checkDexVersion(new File(getDexFile()));

		collectPermissions();

		// All four version properties are reset to the empty string on every construction.
		String value = "";
		ConfigStore config = ConfigStore.getInstance();
		config.setProperty("DTXVersionADKmajor", value);
		config.setProperty("DTXVersionADKminor", value);
		config.setProperty("DTXVersionADKrevision", value);
		config.setProperty("DTXVersionADKbuild", value);
	}

	/**
	 * check if the dex version of the emulated application is supported by the auto-instrumentor.
	 * currently version 36 and higher is NOT supported.
	 *
	 * @param dexFile The file to be checked.
	 * @throws Exception thrown if a version of the wrong version is encountered.
	 */
	private void checkDexVersion(File dexFile) throws Exception {

		int dexVersion = readDexVersion(dexFile);
		// DEX versions up to 35 are accepted, so 36 or above is rejected. In the message, %1$d
		// repeats the DEX version.
		if (dexVersion > 35) {
			int minSdkVersion = getMinSdkVersion();
			throw new ApkDecodeException(String.format(""
					+ "DEX version %d is not supported! "
					+ "Your application was built for minSdkVersion %d which generates a Dalvik executable (DEX file) of version %1$d.\n"
					+ "Auto-instrumentation support is not yet available for DEX files with this version.\n"
					+ "Please use minSdkVersion 23 (or lower) or switch to manual instrumentation instead."
					, dexVersion, minSdkVersion, 35));
		}
	}

	/**
	 * internal function which detect needed application permissions.
	 */
	private void collectPermissions() {
		// Only the first call builds the list; later calls keep its current content.
		if (permissions != null)
			return;

		permissions = new ArrayList<String>();

		permissions.add(PERMISSION_ACCESS_NETWORK_STATE);
		permissions.add(PERMISSION_INTERNET);

		// GET_TASKS is requested only below minSdkVersion 21, and only when the property reads
		// "true" (any case, per Boolean.valueOf).
		if (getMinSdkVersion() < 21) {
			String value = ConfigStore.getInstance().getProperty("DTXUseGetTasksPermission");
			boolean useGetTasksPermission = value == null? false : Boolean.valueOf(value);
			if (useGetTasksPermission) {
				permissions.add(PERMISSION_GET_TASKS);
			}
		}
	}

	/**
	 * reslove the Application of the emulated application.
	 * @param applicationClass the App Class from the Manifest, may be null
	 * @return the replacement App Class if none is declared, otherwise null.
	 */
	@Override
	protected String resolveApplicationClass(String applicationClass) {

		String className = null;

		if (applicationClass == null) {
			// A replacement is returned only when the manifest declares no application class;
			// otherwise the result is null.
			className = "com.dynatrace.android.app.Application";
		}

		return className;
	}

	@Override
	protected void onPermission(String permission) {
		// A reported permission is dropped from the extra list so that it is not added twice.
		permissions.remove(permission);
	}

	@Override
	protected String[] getExtraPermissions() {
		String[] p =  null;

		// Yields null rather than an empty array when nothing is left to add.
		if (permissions.size() > 0) {
			p = permissions.toArray(new String[permissions.size()]);
		}

		return p;
	}

	@Override
	protected String transformVersionCode(String versionCode) {
		ConfigStore config = ConfigStore.getInstance();
		// A configured value overrides the manifest's; either way the result is kept for
		// getVersionCode.
		String newVersionCode = config.getProperty("DTXVersionCode");

		if (newVersionCode == null)
			newVersionCode = versionCode;

		logger.finest("Current versionCode=" + versionCode);
		logger.finest("New versionCode=" + newVersionCode);

		this.versionCode = newVersionCode;
		return newVersionCode;
	}

	@Override
	protected String transformVersionName(String versionName) {
		ConfigStore config = ConfigStore.getInstance();
		String newVersionName = config.getProperty("DTXVersionName");
		if (newVersionName == null)
			newVersionName = versionName;

		logger.finest("Current versionName=" + versionName);
		logger.finest("New versionName=" + newVersionName);

		this.versionName = newVersionName;
		return newVersionName;
	}

	public String getVersionName() {
		return versionName;
	}
	
	String getVersionCode() {
		return versionCode;
	}

	/**
	 * Only queues the file. updateApk adds it to the APK later.
	 */
	void addFile(File file) {

		additionalFiles.add(file);
	}
	
	/**
	 * Queues a secondary classesN.dex, so the rebuilt APK gets its instrumented copy.
	 */
	@Override
	protected void onFile(File file) {
		addFile(file);
	}

	/**
	 * This function provides a list of all additional files which are added to the APK.
	 *
	 * @return a copy of the list of added files.
	 */
	public Vector<File> getAddedFiles() {

		return new Vector<File>(additionalFiles);
	}

	@Override
	protected void rebuildApk(String destinationDir, String filePath) throws Exception {
		// Only filePath is used; it becomes the output path.
		updateApk(filePath);
	}
	
	/**
	 * Copies the source APK to the output path and updates it with the instrumented files.
	 *
	 * @param outputPath the APKs output path, or null to use the "dist" directory.
	 * @throws Exception this exception is thrown if the APK cannot be updated.
	 */
	private void updateApk(String outputPath) throws Exception {

		File dist = new File(getOutputDir() + File.separator + "dist");
		dist.mkdir();

		if (outputPath == null) {
			// "app-multidexPreprocess.apk" becomes "app.apk" inside dist.
			String defaultSuffix = "-multidexPreprocess.apk";
			String sourcePath = this.sourcePath;
			if (sourcePath.endsWith(defaultSuffix))
				sourcePath = sourcePath.substring(0, sourcePath.length() - defaultSuffix.length()) + ".apk";
			outputPath = dist.getAbsolutePath() + File.separator + new File(sourcePath).getName();
		}

		// The copy is updated in place by jar -u. The source APK is left unchanged.
		ApkUtils.copyFile(this.sourcePath, outputPath);

		if (isModified()) {
			File newAppManifest = new File(dist.getAbsolutePath() + File.separator + manifestFile.getName());
			ExternalTools.compileManifest(getOutputDir(), newAppManifest.getAbsolutePath());
		}

		List<String> args = new ArrayList<String>();

		String javaHome = System.getProperty("java.home");
		// A java.home ending in "jre" is cut back to its parent, so "/opt/jdk/jre" resolves jar as
		// "/opt/jdk/bin/jar".
		if (javaHome.endsWith("jre"))
			javaHome = javaHome.substring(0, javaHome.length() - 3);
		if (!javaHome.endsWith(File.separator))
			javaHome = javaHome + File.separator;

		String jarCmd = javaHome + "bin" + File.separator + "jar";
		/*
		 * -M  Do not create a manifest file for the entries.
		 * -u  Update an existing JAR file by adding files to its manifest and contents.
		 * -f  Specify the file name.
		 */
		args.add(jarCmd);
		args.add("-Muf");
		args.add(outputPath);

		if (isModified()) {
			// "-C dir name" stores the file under its name relative to dir, which places these
			// entries at the archive root.
			args.add("-C");
			args.add(dist.getAbsolutePath());
			args.add(manifestFile.getName());
		}

		File classesDexFile = new File(getDexFile());
		args.add("-C");
		args.add(getOutputDir());
		args.add(classesDexFile.getName());

		Vector<File> addedFiles = getAddedFiles();
		for (File file : addedFiles) {
			args.add("-C");
			args.add(getOutputDir());
			args.add(file.getName());
		}

		args.add("-C");
		args.add(getOutputDir());
		// The properties file is stored under the assets directory's own name.
		args.add(new File(getAssetsDir()).getName() + File.separator + "Dynatrace.properties");

		try {
			ApkUtils.runCommand(args, null, "Failed to update APK");
		} catch (Exception ex) {
			JavaVersion version = ExternalTools.getJavaVersion();
			// An extra hint is logged only on Java 9. The exception is always rethrown.
			if (version != null && version.major == 9) {
				logger.severe(String.format("Unfortunately the Auto-Instrumentor failed to update the APK. There is a "
						+"known issue with Java version 9 (JDK-8184940). Please try a different Java version (i.e. java 1.8) or wait for an update.", version.name, version.versionString));
			}
			throw ex;
		}
	}
}
