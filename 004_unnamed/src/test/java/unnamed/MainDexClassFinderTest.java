/*
 * Checks which classes MainDexClassFinder keeps in the main dex when it starts from the
 * application class Lt/App;. One case reaches Flags only through a static short field that
 * attachBaseContext reads. The other reaches Target only through Holder.ref, read in Sub.run,
 * which App calls through a Base reference after calling super.run.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainDexClassFinderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void keepsOwnerOfShortField() throws Exception {
		assertTrue(mainDexClasses(app("int n; protected void attachBaseContext(android.content.Context c) { n = Flags.count; }",
				"package t; public class Flags { public static short count; }")).contains("Lt/Flags;"));
	}

	@Test
	public void tracesOverrideOfMethodCalledFirstThroughSuper() throws Exception {
		assertTrue(mainDexClasses(app("protected void attachBaseContext(android.content.Context c) { super.run(); Base b = new Sub(); b.run(); }",
				"package t; public class Sub extends Base { public Object run() { return Holder.ref; } }",
				"package t; public class Holder { public static Target ref; }",
				"package t; public class Target { }")).contains("Lt/Target;"));
	}

	/** The dex of App extends Base, with the given body, and the other sources. */
	private File app(String appBody, String... sources) throws Exception {
		// Three fixed sources come first: a bare android.content.Context so attachBaseContext
		// compiles without the platform, Base with run, and App around the given body. The extra
		// sources follow from index 3.
		String[] all = new String[sources.length + 3];
		all[0] = "package android.content; public class Context { }";
		all[1] = "package t; public class Base { public Object run() { return null; } }";
		all[2] = "package t; public class App extends Base { " + appBody + " }";
		System.arraycopy(sources, 0, all, 3, sources.length);
		return TestDex.build(tmp.getRoot(), all);
	}

	private static Set<String> mainDexClasses(File dex) throws Exception {
		Set<String> names = new HashSet<String>();
		Set<String> none = Collections.emptySet();
		// Collects the descriptors of the found classes, e.g. "Lt/Flags;", so each test can check
		// a single name.
		for (DexClass dexClass : new MainDexClassFinder(DexParser.parse(dex)).findMainDexClasses("Lt/App;", none, none, none)) {
			names.add(dexClass.getName());
		}
		return names;
	}
}
