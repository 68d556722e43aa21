/*
 * Runs an installed gradle command in a child process on real build folders and judges the plug-in
 * by the console output and the built APK. The example build must run its tasks in a fixed order
 * and produce an APK that apksigner verifies. That APK must have a classes.dex that differs from
 * the app's own and agent settings in an assets .properties file. Two small generated builds check
 * the failures for a removed agent property and for an input that does not end in .apk.
 */
package com.dynatrace.tools.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The plug-in run by Debian's gradle on builds that apply the Android plug-in stand-in. */
public class InstrumentationPluginTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void exampleBuildInstrumentsSignsAndCopiesBackTheApk() throws Exception {
		// The example folder is resolved against the working directory, so the test must run from
		// the module root.
		String out = gradle(true, new File("example"), "assembleDebug");
		List<String> tasks = new ArrayList<>();
		for (String line : out.split("\n")) {
			if (line.startsWith(":")) {
				// the kit's log may follow the task name on its line
				tasks.add(line.replaceAll("^(:[A-Za-z]+).*", "$1"));
			}
		}
		List<String> order = Arrays.asList(":prepareApkit", ":preDebugBuild", ":packageDebug", ":autoInstrumentDebug", ":copyInstrumentedDebug", ":assembleDebug");
		// Only the listed tasks are kept, in printed order, so other tasks do not matter, but each
		// listed task must appear exactly once and in this order.
		tasks.retainAll(order);
		assertEquals(order, tasks);

		File apk = new File("example/build/outputs/apk/debug/app-debug.apk");
		// apksigner must be on the path; an exit code of 0 means the signature verifies.
		Process verify = new ProcessBuilder("apksigner", "verify", apk.getPath()).inheritIO().start();
		assertEquals(0, verify.waitFor());
		String properties = "";
		try (ZipFile zip = new ZipFile(apk)) {
			// the kit's instrumented code, not the app's
			assertFalse(Arrays.equals(Files.readAllBytes(new File("example/build/app/classes.dex").toPath()),
					read(zip.getInputStream(zip.getEntry("classes.dex")))));
			// If several .properties assets exist, only the last one read is checked.
			for (ZipEntry entry : Collections.list(zip.entries())) {
				if (entry.getName().startsWith("assets/") && entry.getName().endsWith(".properties")) {
					properties = new String(read(zip.getInputStream(entry)), StandardCharsets.ISO_8859_1);
				}
			}
		}
		assertTrue(properties, properties.contains("DTXApplicationID=example-application-id"));
		// Properties files escape colons with a backslash, which is why the expected URL text
		// contains \: sequences.
		assertTrue(properties, properties.contains("DTXBeaconURL=http\\://localhost\\:8080/mbeacon"));
	}

	@Test
	public void removedAgentPropertyFailsAtConfiguration() throws Exception {
		// Setting a removed property must fail the build during configuration already, shown with
		// the help task, which does no build work.
		String out = gradle(false, project("apply plugin: 'com.android.application'\napply plugin: 'apkit-instrumentation'\n"
				+ "dynatrace { defaultConfig { agentProperties = [DTXBKSFileName: 'agent.bks'] } }\n"), "help");
		assertTrue(out, out.contains("the auto-instrumentation property \"DTXBKSFileName\" is no longer supported"));
	}

	@Test
	public void apkFileNotEndingInApkFailsTheTask() throws Exception {
		// Declares an AutoInstrumentTask directly. The kit folder and its instrument.sh exist, so
		// the only fault left is the .zip name of apkFile.
		File dir = project("task instrument(type: com.dynatrace.tools.android.AutoInstrumentTask) {\n"
				+ "apkFile = file('app.zip'); apkitDir = file('kit'); agentProperties = [:]; outputFile = file('out.apk') }\n");
		new File(dir, "kit").mkdir();
		new File(dir, "kit/instrument.sh").createNewFile();
		new File(dir, "app.zip").createNewFile();
		String out = gradle(false, dir, "instrument");
		assertTrue(out, out.contains("Task input contains an invalid apk file: " + new File(dir, "app.zip")));
	}

	/** A build folder whose script has the plug-in's classes and libraries on its buildscript class path. */
	private File project(String script) throws Exception {
		File dir = tmp.newFolder();
		// Puts target/classes and every jar in target/lib, as absolute paths, on the script's
		// class path so that the plug-in and its libraries load.
		Files.write(new File(dir, "build.gradle").toPath(), ("buildscript { dependencies { classpath files('"
				+ new File("target/classes").getAbsolutePath() + "'), fileTree(dir: '" + new File("target/lib").getAbsolutePath()
				+ "', include: '*.jar') } }\n" + script).getBytes(StandardCharsets.UTF_8));
		// An empty settings.gradle makes the folder its own build root, so gradle does not search
		// parent folders for settings.
		Files.write(new File(dir, "settings.gradle").toPath(), new byte[0]);
		return dir;
	}

	private static String gradle(boolean succeeds, File dir, String task) throws Exception {
		// --no-daemon and the plain console keep the output free of progress lines, and error
		// output is merged in so failure messages can be matched.
		Process process = new ProcessBuilder("gradle", "--no-daemon", "--console=plain", "-p", dir.getPath(), task)
				.redirectErrorStream(true).start();
		// The output is read to its end before waitFor, so a full pipe cannot block the child
		// process.
		String out = new String(read(process.getInputStream()), StandardCharsets.UTF_8);
		assertEquals(out, succeeds, process.waitFor() == 0);
		return out;
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
