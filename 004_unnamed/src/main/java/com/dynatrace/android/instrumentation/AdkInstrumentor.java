/*
 * Runs the APK instrumentation from the command line. main reads the apk= and prop= arguments and
 * loads the properties into the shared ConfigStore; instrument then does the work, and any
 * Throwable is logged and turned into exit code 1. instrument first splits multi-dex APKs and
 * updates the manifest, then builds an InstrumentationConfig from boolean and list properties. It
 * dexes the agent jars and merges them into the main dex, then harvests metadata for each dex file
 * and instruments it through the InstrumentationRegistry singleton. Last, it stores the agent
 * properties with version numbers and the repackager rebuilds the APK, so ConfigStore and the
 * registry must be filled in this order.
 */
package com.dynatrace.android.instrumentation;

import hu.uw.pallergabor.dedexer.DedexerClone;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipFile;

import unnamed.ActivityClassFilter;
import unnamed.AgentProperties;
import unnamed.ApkRecompiler;
import unnamed.ApkRepackager;
import unnamed.ApkUtils;
import unnamed.ApkitLogFormatter;
import unnamed.ApplicationMetadata;
import unnamed.ClassInfo;
import unnamed.ClassesDexFilter;
import unnamed.ConfigStore;
import unnamed.Constants;
import unnamed.ExternalTools;
import unnamed.HttpTargetFilter;
import unnamed.InstrumentationConfig;
import unnamed.InstrumentationConstants;
import unnamed.InstrumentationFactory;
import unnamed.InstrumentationRegistry;
import unnamed.ListenerHooks;
import unnamed.LocationHooks;
import unnamed.MergeSkippedException;
import unnamed.MetadataFilter;
import unnamed.MultiDexPreprocessor;
import unnamed.OkHttpCallbackListeners;
import unnamed.ToolException;

/**
 * The APK kit's start: {@code instrument.sh apk=<file.apk> prop=<file.properties>} leaves the
 * instrumented APK in {@code <apk's folder>/<apk name without .apk>/dist/}; a failure exits with 1.
 */
public class AdkInstrumentor {

	/**
	 * One logger for the tool, which getLogger hands out to other classes.
	 */
	private static final Logger logger = Logger.getLogger(AdkInstrumentor.class.getName());

	/** The agent's packages (the parent of its agent class's package): merged into the app, never instrumented. */
	private static final String agentPackage = InstrumentationConstants.DYNATRACE_AGENT_DESC.substring(0, InstrumentationConstants.DYNATRACE_AGENT_DESC.indexOf("agent/"));

	public static Logger getLogger() {
		return logger;
	}

	public static void main(String[] args) {
		// Replaces the formatter on every root handler, so all loggers that forward to the root
		// print in the kit's format.
		for (Handler handler : Logger.getLogger("").getHandlers()) {
			handler.setFormatter(new ApkitLogFormatter());
		}
		try {
			String apk = null, prop = null;
			// substring(4) and substring(5) drop the apk= and prop= prefixes. A repeated key keeps
			// its last value, and any other argument is ignored.
			for (String arg : args) {
				if (arg.startsWith("apk=")) {
					apk = arg.substring(4);
				} else if (arg.startsWith("prop=")) {
					prop = arg.substring(5);
				}
			}
			if (apk == null || prop == null) {
				throw new IllegalArgumentException("Usage: instrument.sh apk=<file.apk> prop=<file.properties>");
			}
			Properties properties = new Properties();
			try (InputStream in = new FileInputStream(prop)) {
				properties.load(in);
			}
			// instrument and the classes it calls read their options through ConfigStore, so the
			// store must be filled before instrument runs.
			ConfigStore.getInstance().setProperties(properties);
			instrument(apk, properties);
		} catch (Throwable e) {
			logger.log(Level.SEVERE, "Instrumentation failed: " + e.getMessage(), e);
			System.exit(1);
		}
	}

	private static void instrument(String apk, Properties properties) throws Exception {
		// Several dex files: split and reorder them into <name>-multidexPreprocess.apk first.
		boolean multiDex;
		// A classes2.dex entry marks a multi-dex APK; the zip is closed before the preprocessor
		// reads the same file.
		try (ZipFile zip = new ZipFile(apk)) {
			multiDex = zip.getEntry("classes2.dex") != null;
		}
		if (multiDex) {
			// The minimum SDK version read from the APK is passed in, and the path of the
			// preprocessed APK replaces apk for every later step.
			MultiDexPreprocessor preprocessor = new MultiDexPreprocessor(new File(apk), properties, new ApkRecompiler(apk).getMinSdkVersion());
			preprocessor.prepare();
			apk = preprocessor.preprocess().getPath();
		}

		// The manifest is updated before the application class is read, and that class name is
		// stored in ConfigStore for later steps.
		ApkRepackager repackager = new ApkRepackager(apk);
		repackager.updateManifest();
		ConfigStore store = ConfigStore.getInstance();
		store.setProperty(InstrumentationConstants.APPLICATION_CLASS_KEY, repackager.getApplicationClass());

		InstrumentationConfig config = new InstrumentationConfig();
		// Each feature stays on unless its property is set to false; the first argument of
		// getBooleanProperty is the default.
		if (!store.getBooleanProperty(true, AgentProperties.DTX_INSTRUMENT_LIFECYCLE_MONITORING)) config.removeLifecycleOption();
		if (!store.getBooleanProperty(true, AgentProperties.DTX_INSTRUMENT_WEB_REQUEST_TAGGING)) config.removeWebRequestOption();
		if (!store.getBooleanProperty(true, AgentProperties.DTX_INSTRUMENT_WEB_REQUEST_TIMING)) config.removeWebRequestTimeOption();
		if (!store.getBooleanProperty(true, AgentProperties.DTX_CRASH_REPORTING_ENABLED)) config.removeCrashReportingOption();
		if (!store.getBooleanProperty(true, AgentProperties.DTX_INSTRUMENT_AUTO_USER_ACTION)) config.removeUserActionOption();
		// With no include list, all packages are instrumented by default; an explicit
		// DTX_INCLUDE_ALL_PACKAGES overrides that either way.
		Vector<String> packages = names(AgentProperties.DTX_INCLUDE_PACKAGES);
		config.setPackagePrefixes(packages);
		config.setInstrumentAllPackages(store.getBooleanProperty(packages.isEmpty(), AgentProperties.DTX_INCLUDE_ALL_PACKAGES));
		config.getExcludedPrefixes().addAll(names(AgentProperties.DTX_EXCLUDE_PACKAGES));
		config.getExcludedPrefixes().add(agentPackage);
		// The same hook objects later serve as metadata filters in the per-dex loop, so the
		// matchers and the class lists they select agree.
		ListenerHooks listenerHooks = new ListenerHooks(names(AgentProperties.DTX_EXCLUDE_LISTENERS));
		config.setListenerMatcher(listenerHooks);
		OkHttpCallbackListeners okHttpHooks = new OkHttpCallbackListeners();
		config.setMethodMatcher(okHttpHooks);
		LocationHooks locationHooks = null;
		// Location hooks are off unless enabled; otherwise locationHooks stays null, and the
		// per-dex loop checks for that.
		if (store.getBooleanProperty(false, AgentProperties.DTX_INSTRUMENT_GPS_LOCATION)) {
			locationHooks = new LocationHooks();
			config.setLocationMatcher(locationHooks);
			config.enableLocation();
		}
		// Checks the agent settings (application ID, beacon URL) before the dex work.
		AgentProperties agentProperties = new AgentProperties(properties);
		agentProperties.buildAgentProperties(config);

		// The agent jars go into classes.dex, or into a classesN.dex of their own when that is too big.
		String outputDir = repackager.getOutputDir();
		// The LinkedHashSet keeps the three jars in this order and drops duplicates before they
		// are dexed into one file.
		String agentDex = outputDir + File.separator + "classes-adk.dex";
		ExternalTools.dexify(new LinkedHashSet<String>(Arrays.asList(Constants.agentJarName, Constants.instrumentorJarName, Constants.instrumentorOkHttpJarName)), agentDex, false);
		try {
			// Merges the original main dex with the agent dex into the repackager's dex file; a
			// nonzero result stops the run.
			int result = ExternalTools.mergeDexFiles(repackager.getDexOrigPath(), agentDex, repackager.getDexFile());
			if (result != 0) {
				throw new ToolException("Merging the agent into " + repackager.getDexFile() + " failed with " + result);
			}
		} catch (MergeSkippedException e) {
			// When the merge is skipped, the agent dex takes the first free classesN.dex number
			// from 2 up. With classes2 and classes3 present, it becomes classes4.dex.
			int n = 2;
			while (new File(outputDir, "classes" + n + ".dex").exists()) {
				n++;
			}
			logger.info(e.getMessage() + "; the agent goes into classes" + n + ".dex");
			ApkUtils.copyFile(agentDex, outputDir + File.separator + "classes" + n + ".dex");
		}
		Vector<File> dexFiles = new Vector<File>();
		// The main dex is listed first; listFiles gives the other classesN.dex files in no fixed
		// order.
		dexFiles.add(new File(repackager.getDexFile()));
		// The filter also hands each classesN.dex to the repackager for the rebuild.
		dexFiles.addAll(Arrays.asList(new File(outputDir).listFiles(new ClassesDexFilter(new AdkInstrumentor(), repackager))));

		// The resolver is set before the harvest, which flags the methods that make web requests.
		InstrumentationRegistry registry = InstrumentationRegistry.getInstance();
		// The factory and the resolver are set once, and the loop reuses the registry for every
		// dex file.
		registry.setInstrumenter(new InstrumentationFactory());
		registry.setTargetResolver(config);
		for (File dex : dexFiles) {
			String path = dex.getPath();
			// Each dex is harvested on its own and its metadata replaces the previous file's, so
			// the class lists below are rebuilt per file from that dex only.
			ApplicationMetadata metadata = registry.harvestMetadata(path);
			if (metadata == null) {
				throw new ToolException("Failed to read " + path);
			}
			registry.setMetadata(metadata);
			config.setActivityClasses(classes(new ActivityClassFilter(null, null)));
			config.setListenerClasses(classes(listenerHooks));
			config.setMethodClasses(classes(okHttpHooks));
			config.setTimeTrackedClasses(classes(new HttpTargetFilter(repackager.getPackageName())));
			if (locationHooks != null) {
				config.setLocationClasses(classes(locationHooks));
			}
			// A new DedexerClone is made over this file's path before the file is rewritten.
			registry.setDedexer(new DedexerClone(path));
			// Instruments in place, with the same input and output path; any nonzero result stops
			// the run before the dexdump test.
			if (registry.instrumentFile(path, path) != 0) {
				throw new ToolException("Failed to instrument " + path);
			}
			ExternalTools.runDexdumpTest(path);
		}

		// The harvest of the agent's Version class gave its version parts.
		agentProperties.setVersions(store.getProperty(InstrumentationConstants.DTX_VERSION_MAJOR_KEY) + "." + store.getProperty(InstrumentationConstants.DTX_VERSION_MINOR_KEY)
				+ "." + store.getProperty(InstrumentationConstants.DTX_VERSION_REVISION_KEY) + "." + store.getProperty(InstrumentationConstants.DTX_VERSION_BUILD_KEY));
		// The properties are written into the repackager's output before rebuild packs it into the
		// dist folder.
		agentProperties.storeProperties("Agent", repackager);
		repackager.rebuild();
		logger.info("Instrumented APK in " + outputDir + File.separator + "dist");
	}

	/** The comma or blank separated names of a property as descriptor prefixes: "com.x.Y" gives "Lcom/x/Y". */
	private static Vector<String> names(String key) {
		Vector<String> names = new Vector<String>();
		String value = ConfigStore.getInstance().getProperty(key);
		if (value != null) {
			// Splits on runs of commas and whitespace after trimming, so " com.a, com.b " gives
			// Lcom/a and Lcom/b. Empty pieces, as from a lone comma, are skipped, and a missing
			// property gives an empty vector.
			for (String name : value.trim().split("[,\\s]+")) {
				if (!name.isEmpty()) {
					names.add("L" + name.replace('.', '/'));
				}
			}
		}
		return names;
	}

	/** The harvested classes the filter accepts; never null, as the config's class lists must not be. */
	private static Vector<ClassInfo> classes(MetadataFilter filter) {
		Vector<ClassInfo> classes = InstrumentationRegistry.getInstance().filterMetadata(filter);
		return classes != null ? classes : new Vector<ClassInfo>();
	}
}
