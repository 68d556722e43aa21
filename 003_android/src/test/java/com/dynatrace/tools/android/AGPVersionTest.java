/*
 * Checks how Android Gradle Plugin version strings map to AGPVersion values and when the build
 * fails. 1.5.0 and 3.4.0 map to known values, versions below 1.5 or from 3.5 throw a
 * GradleException, and in-range versions that are unknown or have only two parts give VUNKNOWN. To
 * reach the failure path of determineAndVerifyAGPVersion, failureWith compiles a replacement
 * Version class that reports a chosen version. It then loads the plug-in through a child-first
 * class loader, so the plug-in reads that version.
 */
package com.dynatrace.tools.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.gradle.api.GradleException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AGPVersionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void supportedVersions() {
		assertEquals(AGPVersion.V1_5, AGPVersion.determineAGPVersion("1.5.0"));
		// builder-model 3.4.0 on the class path reports "3.4.0"
		assertEquals(AGPVersion.V3_4, DynatraceAndroidPlugin.determineAndVerifyAGPVersion());
	}

	@Test
	public void versionsBelow15AndFrom35AreRejected() {
		assertEquals("Your version of the Android Gradle Plugin is not supported. Make sure to use version 1.5 or above",
				assertThrows(GradleException.class, () -> AGPVersion.determineAGPVersion("1.4.9")).getMessage());
		assertTrue(assertThrows(GradleException.class, () -> AGPVersion.determineAGPVersion("3.5.0")).getMessage()
				.contains(" does not support Android Gradle plugin version 3.5 and higher! Please migrate to "));
	}

	@Test
	public void unknownInRangeAndTwoPartVersionsFailTheBuild() throws Exception {
		// 2.0.0 lies inside the accepted range but matches no known value, and 3.4 lacks a patch
		// part, so neither maps to V3_4.
		assertEquals(AGPVersion.VUNKNOWN, AGPVersion.determineAGPVersion("2.0.0"));
		assertEquals(AGPVersion.VUNKNOWN, AGPVersion.determineAGPVersion("3.4"));
		assertTrue(failureWith("2.0.0").startsWith("The version of the Android Gradle Plugin you are using is not yet known to the "));
	}

	/** The message determineAndVerifyAGPVersion fails with when the Android plug-in's Version class reports the given version. */
	private String failureWith(String version) throws Exception {
		// Writes Version.java into a fresh folder and compiles it with the system Java compiler; a
		// result of 0 means it compiled.
		File dir = tmp.newFolder();
		File source = new File(dir, "com/android/builder/model/Version.java");
		source.getParentFile().mkdirs();
		Files.write(source.toPath(), ("package com.android.builder.model; public final class Version { public static final String ANDROID_GRADLE_PLUGIN_VERSION = \""
				+ version + "\"; }").getBytes(StandardCharsets.UTF_8));
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, source.getPath()));
		// The path holds the compiled Version and the location of the plug-in's own classes, so
		// this loader can define both anew.
		URL[] path = { dir.toURI().toURL(), AGPVersion.class.getProtectionDomain().getCodeSource().getLocation() };
		// Loads the plug-in's classes and Version from path first, everything else from the test's class path.
		try (URLClassLoader loader = new URLClassLoader(path, getClass().getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.startsWith("com.dynatrace.") && !name.equals("com.android.builder.model.Version")) {
					return super.loadClass(name, resolve);
				}
				// Takes the per-name loading lock and reuses a class this loader already defined,
				// since defining the same name twice throws a LinkageError.
				synchronized (getClassLoadingLock(name)) {
					Class<?> loaded = findLoadedClass(name);
					return loaded != null ? loaded : findClass(name);
				}
			}
		}) {
			// Invoked by reflection on the class from this loader, so the plug-in sees the
			// compiled Version. The plug-in's exception arrives wrapped in an
			// InvocationTargetException whose cause carries the message.
			loader.loadClass(DynatraceAndroidPlugin.class.getName()).getMethod("determineAndVerifyAGPVersion").invoke(null);
			throw new AssertionError("no failure for " + version);
		} catch (InvocationTargetException e) {
			return e.getCause().getMessage();
		}
	}
}
