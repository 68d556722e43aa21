/*
 * Checks that DexCopier.main writes a copy of a dex that dexdump cannot tell from its input.
 * TestDex compiles the input from a runtime annotation and a class with long and String constants,
 * a static array, a switch and a try/catch, so the copy must carry a switch table, a catch
 * handler, static values and annotations intact.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DexCopierTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainWritesFaithfulCopyBesideInput() throws Exception {
		File in = TestDex.build(tmp.getRoot(),
				"@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME) @interface Tag { String value(); }",
				"@Tag(\"sample\") public class Sample {\n"
						+ "	static final long LIMIT = 1234567890123L;\n"
						+ "	static final String NAME = \"sample\";\n"
						+ "	static int[] table = { 3, 1, 4, 1, 5, 9 };\n"
						+ "	@Tag(\"pick\") static String pick(int i) {\n"
						+ "		switch (i) { case 1: return \"one\"; case 2: return \"two\"; case 7: return \"seven\"; default: return NAME; }\n"
						+ "	}\n"
						+ "	static int parse(String s) {\n"
						+ "		try { return Integer.parseInt(s); } catch (NumberFormatException e) { return table[2]; }\n"
						+ "	}\n"
						+ "}");

		// Only the input path is passed, so the copy is expected as new-classes.dex in the input's
		// own folder.
		DexCopier.main(new String[] { in.getPath() });

		assertEquals(dump(in), dump(new File(tmp.getRoot(), "new-classes.dex")));
	}

	/** dexdump -d -a of the dex: code, catches, static values and annotations, less file names, offsets and index comments. */
	private String dump(File dex) throws Exception {
		File text = tmp.newFile();
		// Output and errors go to one file, and a nonzero dexdump exit fails the test.
		Process dexdump = new ProcessBuilder(System.getProperty("DEXDUMP_PATH"), "-d", "-a", dex.getPath())
				.redirectErrorStream(true).redirectOutput(text).start();
		assertEquals(0, dexdump.waitFor());
		StringBuilder result = new StringBuilder();
		List<String> lines = Files.readAllLines(text.toPath(), StandardCharsets.UTF_8);
		// The first two lines name the dex file being dumped, which differs between input and
		// copy.
		for (String line : lines.subList(2, lines.size())) {
			// Strips a leading six-digit address, one bracketed six-digit offset and a trailing
			// kind@index note such as ' // string@0003'.
			result.append(line.replaceFirst("^[0-9a-f]{6}: ", "").replaceFirst("\\[[0-9a-f]{6}\\] ", "")
					.replaceFirst(" // \\w+@[0-9a-f]+$", "")).append('\n');
		}
		return result.toString();
	}
}
