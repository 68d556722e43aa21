/*
 * Gathers shared strings and limits: property keys, DEX method-count limits, library jar names,
 * log messages, and the manifest tag and class names ApkDecoder uses to spot Instant Run
 * components.
 */
package unnamed;

/**
 * Common constants
 */
public class Constants {
	public static final String toolPrefix = "APKit-";

	// Property names
	public static final String classpathProperty = "CLASSPATH";
	public static final String workDirProperty = "WDIR";
	public static final String frameworkApkDirProperty = "FW_APK_DIR";
	/**
	 * Uses the platform line separator, falling back to "\n" when the system property is unset.
	 */
	public static final String lineSeparator =
			System.getProperty("line.separator", "\n");
	public static final String pathSeparator = ":";

	// MultiDex Properties
	public static final String multiDexKeepProperty = "DTXMultiDexKeep";
	public static final String multiDexKeepFileProperty = "DTXMultiDexKeepFile";
	public static final String primaryDexLimitProperty = "DTXPrimaryDexLimit";
	public static final String secondaryDexLimitProperty = "DTXSecondaryDexLimit";

	// Dex limits
	public static final int dexMethodLimit = 65535;
	/**
	 * Evaluates to 65485. Like secondaryDexMaxLimit (65535 - 2016 = 63519), it is derived from
	 * dexMethodLimit, so changing that constant moves both.
	 */
	public static final int primaryDexLimit = dexMethodLimit - 50;
	/**
	 * 2000 + 16 = 2016, which is subtracted from dexMethodLimit to get the secondary limit.
	 */
	public static final int fixedKeepCount = 2000 + 16;
	// Dex limit minus the fixed keep count
	public static final int secondaryDexMaxLimit = dexMethodLimit - fixedKeepCount;

	// Libraries
	public static final String agentJarName = "Dynatrace.jar";
	public static final String instrumentorJarName = "InstrumentorAPI.jar";
	public static final String instrumentorOkHttpJarName = "InstrumentorAPI-OkHttp3.jar";

	static final String needArgsMessage =
			"Need an input DEX file (optionally followed by an output DEX file) name";
	static final String inputFileLabel = "Input file: ";
	static final String outputFileLabel = "Output file: ";
	static final String operationFailedMessage = "The operation failed";
	static final String createdSuffix = " created";
	/**
	 * Prefixed to the input file name to form DexCopier's default output name, so classes.dex
	 * becomes new-classes.dex.
	 */
	static final String newFilePrefix = "new-";
	/**
	 * These element names are matched against manifest nodes by ApkDecoder; being package-private,
	 * they are visible only inside this package.
	 */
	static final String usesPermissionTag = "uses-permission";
	static final String providerTag = "provider";
	static final String serviceTag = "service";
	// Class names specified for instant run APKs
	static final String instantRunProviderClass = "com.android.tools.fd.runtime.InstantRunContentProvider";
	static final String instantRunServiceClass = "com.android.tools.fd.runtime.InstantRunService";
}
