/*
 * Checks ManifestParser on small manifests written into a temporary folder. It covers resolving
 * @string references through res/values/strings.xml beside the manifest, the uses-sdk versions, a
 * null versionName when the attribute is absent, overriding the version name, and saving to a bare
 * file name.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ManifestParserTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ManifestParser parse(String attributes, String body) throws Exception {
		// parse can run only once per test, because TemporaryFolder.newFile fails when
		// AndroidManifest.xml already exists.
		File manifest = tmp.newFile("AndroidManifest.xml");
		Files.write(manifest.toPath(), ("<manifest xmlns:android='http://schemas.android.com/apk/res/android'"
				+ " package='com.example' " + attributes + ">" + body + "</manifest>").getBytes("UTF-8"));
		return new ManifestParser(manifest);
	}

	@Test
	public void resolvesStringResourcesBesideTheManifest() throws Exception {
		File values = tmp.newFolder("res", "values");
		Files.write(new File(values, "strings.xml").toPath(),
				"<resources><string name='app'>Sample</string><string name='ver'>1.2</string></resources>".getBytes("UTF-8"));
		ManifestParser parser = parse("android:versionName='@string/ver'", "<application android:label='@string/app'/>");

		assertEquals("1.2", parser.getVersionName());
		// With true the label comes back resolved from @string/app to Sample.
		assertEquals("Sample", parser.getApplicationLabel(true));
		parser.setVersionName("2.0");
		assertEquals("2.0", parser.getVersionName());
	}

	@Test
	public void readsSdkVersionsAndMissingVersionName() throws Exception {
		ManifestParser parser = parse("", "<uses-sdk android:minSdkVersion='15' android:targetSdkVersion='21'/>");

		assertEquals(15, parser.getMinSdkVersion());
		assertEquals(21, parser.getTargetSdkVersion());
		assertNull(parser.getVersionName());
	}

	@Test
	public void savesToFileNameWithoutFolder() throws Exception {
		// A relative name with no parent folder lands in the working directory, so finally deletes
		// it. The saved XML is checked for double-quoted attributes.
		File out = new File("ManifestParserTest-AndroidManifest.xml");
		try {
			assertEquals(0, parse("", "<application/>").saveManifest(out));
			assertTrue(new String(Files.readAllBytes(out.toPath()), "UTF-8").contains("package=\"com.example\""));
		} finally {
			out.delete();
		}
	}
}
