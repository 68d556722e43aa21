package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.ToolProvider;

/** Makes a dex for tests: compiles Java sources with javax.tools and dexes the classes with dx. */
final class TestDex {

	private TestDex() {
	}

	/**
	 * Each source is saved under the name of its first class or interface; returns dir/classes.dex.
	 */
	static File build(File dir, String... sources) throws IOException {
		File sourceDir = new File(dir, "src");
		File classDir = new File(dir, "classes");
		sourceDir.mkdirs();
		classDir.mkdirs();
		List<String> args = new ArrayList<String>(Arrays.asList("--release", "8", "-d", classDir.getPath()));
		for (String source : sources) {
			Matcher name = Pattern.compile("(class|interface) (\\w+)").matcher(source);
			name.find();
			File file = new File(sourceDir, name.group(2) + ".java");
			Files.write(file.toPath(), source.getBytes(StandardCharsets.UTF_8));
			args.add(file.getPath());
		}
		if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) {
			throw new IOException("javac failed");
		}
		File dex = new File(dir, "classes.dex");
		com.android.dx.command.Main.main(new String[] { "--dex", "--output=" + dex.getPath(), classDir.getPath() });
		return dex;
	}
}
