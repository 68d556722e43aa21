/*
 * Drives the kit's instrument.sh end to end. Each test packages an APK with aapt from a manifest
 * string and TestDex-built dex files, then runs the script with apk= and prop= arguments pointing
 * at a temporary properties file. The resulting dist APK is then read with dexdump, aapt and zip
 * access. The field exit holds only the status of the latest external command, so it must be
 * asserted right after instrument and before any further exec.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the assembled kit's instrument.sh on APKs built from small sources with javac, dx and aapt. */
public class InstrumentShTest {

	/**
	 * Root of the assembled kit, taken from the kit system property; it supplies instrument.sh and
	 * framework/1.apk. Without the property, new File gets null and class loading fails.
	 */
	private static final File kit = new File(System.getProperty("kit"));
	/**
	 * Prefix of each injected call in dexdump text: the callback class descriptor and a dot,
	 * followed by method name and signature.
	 */
	private static final String callback = InstrumentationConstants.DYNATRACE_CALLBACK_DESC + ".";
	/**
	 * String.format fills in the minSdkVersion and any extra application attributes, e.g. 15 and "
	 * android:name='.App'".
	 */
	private static final String manifest = "<manifest xmlns:android='http://schemas.android.com/apk/res/android' package='com.example.md'>"
			+ "<uses-sdk android:minSdkVersion='%d' android:targetSdkVersion='21'/><application%s><activity android:name='.Main'/></application></manifest>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private int exit;

	@Test
	public void instrumentsTheExampleApp() throws Exception {
		File src = new File("../004_unnamed/example/src/com/example/sample");
		File apk = apk("sample", read(new File("../004_unnamed/example/AndroidManifest.xml")),
				TestDex.build(tmp.newFolder(), read(new File(src, "MainActivity.java")), read(new File(src, "Loader.java"))));

		String out = instrument(apk, "DTXApplicationID=sample-app\nDTXBeaconURL=https://beacon.example.com/mbeacon\n");

		// The script's output is the failure message, so a failing run shows what instrument.sh
		// printed.
		assertEquals(out, 0, exit);
		File dist = new File(tmp.getRoot(), "sample/dist/sample.apk");
		String code = dexdump(dist, "classes.dex");
		// Registers such as v2 and v4 are the ones dx assigns for the example sources, so editing
		// those sources can move them.
		assertTrue(code.contains("invoke-static {v2}, " + callback + "onCreate:(Landroid/app/Activity;)V"));
		assertTrue(code.contains(callback + "onStart:(Landroid/app/Activity;)V"));
		assertTrue(code.contains("invoke-static {v4}, " + callback + "onClick_ENTER:(Landroid/view/View;)V"));
		assertTrue(code.contains(callback + "onClick_EXIT:()V"));
		assertTrue(code.contains("invoke-static {v0}, " + callback + "openConnection:(Ljava/net/URLConnection;)V"));
		assertTrue(code.contains("invoke-static {v0}, " + callback + "getResponseCode:(Ljava/net/HttpURLConnection;)I"));
		// only there: the agent's own getResponseCode stays as it is
		assertEquals(code.indexOf(callback + "getResponseCode"), code.lastIndexOf(callback + "getResponseCode"));
		assertTrue(code.contains("Class descriptor  : '" + InstrumentationConstants.DYNATRACE_VERSION_DESC + "'"));
		String xml = exec(tmp.getRoot(), "aapt", "dump", "xmltree", dist.getPath(), "AndroidManifest.xml");
		assertTrue(xml.contains("android:name(0x01010003)=\"" + InstrumentationConstants.DYNATRACE_APPLICATION_CLASS + "\""));
		assertTrue(xml.contains("android.permission.INTERNET"));
		String properties = read(extract(dist, "assets/" + AgentProperties.PROPERTIES_FILE_NAME));
		assertTrue(properties.contains("DTXApplicationID=sample-app"));
		assertTrue(properties.contains("DTXVersionADK=1.0.0.1"));
	}

	@Test
	public void splitsAndReordersMultiDex() throws Exception {
		File first = TestDex.build(tmp.newFolder(),
				"package com.example.md; public class App extends android.app.Application { protected void attachBaseContext(android.content.Context c) { super.attachBaseContext(c); } }",
				"package com.example.md; public class Main extends android.app.Activity { int a() { return 1; } int b() { return 2; } int c() { return 3; } }");
		File second = TestDex.build(tmp.newFolder(), "package com.example.md; public class Other extends android.app.Activity { }");
		File classes2 = new File(second.getParentFile(), "classes2.dex");
		Files.move(second.toPath(), classes2.toPath());
		// With DTXPrimaryDexLimit=5, App (named in the manifest) must stay in classes.dex and Main
		// move to classes2.dex. The former classes2.dex content, Other, ends up in classes3.dex
		// with an onResume hook.
		File apk = apk("multi", String.format(manifest, 15, " android:name='.App'"), first, classes2);

		String out = instrument(apk, "DTXApplicationID=md\nDTXPrimaryDexLimit=5\n");

		assertEquals(out, 0, exit);
		File dist = new File(tmp.getRoot(), "multi/dist/multi.apk");
		assertTrue(dexdump(dist, "classes.dex").contains("'Lcom/example/md/App;'"));
		assertTrue(dexdump(dist, "classes2.dex").contains("'Lcom/example/md/Main;'"));
		String third = dexdump(dist, "classes3.dex");
		assertTrue(third.contains("'Lcom/example/md/Other;'"));
		assertTrue(third.contains(callback + "onResume:(Landroid/app/Activity;)V"));
	}

	@Test
	public void rejectsOldSdkMissingApplicationIdAndApkNamedLikeItsFolder() throws Exception {
		File dex = TestDex.build(tmp.newFolder(), "package com.example.md; public class Main extends android.app.Activity { }");
		String valid = "DTXApplicationID=md\n";

		// The properties are valid here, so the minSdkVersion of 14 is the only reason to fail; 15
		// passes in the other cases.
		assertTrue(instrument(apk("old", String.format(manifest, 14, ""), dex), valid).contains("minSdkVersion of 14 is not supported"));
		assertNotEquals(0, exit);
		File apk = apk("app", String.format(manifest, 15, ""), dex);
		assertTrue(instrument(apk, "DTXAutoStart=true\n").contains("Missing property DTXApplicationID"));
		assertNotEquals(0, exit);
		// A byte-for-byte copy under same/same.apk, so the clash between file and folder name is
		// the only difference.
		File named = new File(tmp.newFolder("same"), "same.apk");
		Files.copy(apk.toPath(), named.toPath());
		assertTrue(instrument(named, valid).contains("APK file name matches parent folder name"));
		assertNotEquals(0, exit);
	}

	/** The APK of the manifest and the dex files, packaged by aapt against the kit's framework. */
	private File apk(String name, String manifest, File... dexFiles) throws Exception {
		File dir = tmp.newFolder(name + "-manifest");
		Files.write(new File(dir, "AndroidManifest.xml").toPath(), manifest.getBytes(StandardCharsets.UTF_8));
		File apk = new File(tmp.getRoot(), name + ".apk");
		// The manifest is packaged alone against the kit's framework. Each dex is then added from
		// its own folder so it enters the APK under its bare name, e.g. classes2.dex.
		exec(dir, "aapt", "package", "-M", "AndroidManifest.xml", "-I", new File(kit, "framework/1.apk").getPath(), "-F", apk.getPath());
		for (File dex : dexFiles) {
			exec(dex.getParentFile(), "aapt", "add", apk.getPath(), dex.getName());
		}
		return apk;
	}

	private String instrument(File apk, String properties) throws Exception {
		File prop = tmp.newFile();
		Files.write(prop.toPath(), properties.getBytes(StandardCharsets.UTF_8));
		// The script takes key=value arguments and runs in the temp root. The tests look for its
		// output under <root>/<apk name>/dist.
		return exec(tmp.getRoot(), new File(kit, "instrument.sh").getPath(), "apk=" + apk, "prop=" + prop);
	}

	private String dexdump(File apk, String name) throws Exception {
		return exec(tmp.getRoot(), "dexdump", "-d", extract(apk, name).getPath());
	}

	private File extract(File apk, String name) throws Exception {
		File file = tmp.newFile();
		try (ZipFile zip = new ZipFile(apk)) {
			// REPLACE_EXISTING is needed because newFile has already created the empty target
			// file.
			Files.copy(zip.getInputStream(zip.getEntry(name)), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}

	private String exec(File dir, String... command) throws Exception {
		File out = tmp.newFile();
		// waitFor blocks until the process ends, so the file holds all merged output and errors
		// when it is read.
		exit = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(out).start().waitFor();
		return read(out);
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
