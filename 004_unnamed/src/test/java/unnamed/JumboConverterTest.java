/*
 * Checks JumboConverter in three cases. main rewrites every const-string of a dex into
 * const-string/jumbo and writes a file that dexdump accepts. forceJumboFile returns 0 and leaves a
 * dex with nothing to convert byte for byte as it was. main rejects a file name without the .dex
 * suffix.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JumboConverterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainTurnsEveryConstStringIntoJumbo() throws Exception {
		File in = TestDex.build(tmp.getRoot(), "class Texts { String a() { return \"x\"; } String b(boolean c) { return c ? \"y\" : \"x\"; } }");
		File out = new File(tmp.getRoot(), "jumbo.dex");

		JumboConverter.main(new String[] { in.getPath(), out.getPath() });

		// The input has three const-strings, "x" in a plus "y" and "x" in the two branches of b,
		// so all three must come out as jumbo.
		assertEquals(3, count(in, Opcode.CONST_STRING));
		assertEquals(0, count(out, Opcode.CONST_STRING));
		assertEquals(3, count(out, Opcode.CONST_STRING_JUMBO));
		ExternalTools.runDexdumpTest(out.getPath());
	}

	@Test
	public void forceJumboFileRestoresOriginalWhenNothingWasConverted() throws Exception {
		File dex = TestDex.build(tmp.getRoot(), "class Numbers { int one() { return 1; } }");
		byte[] original = Files.readAllBytes(dex.toPath());

		assertEquals(0, JumboConverter.forceJumboFile(dex));
		assertArrayEquals(original, Files.readAllBytes(dex.toPath()));
	}

	@Test(expected = IllegalArgumentException.class)
	public void mainRefusesNameWithoutDexSuffix() {
		JumboConverter.main(new String[] { "classes.jar" });
	}

	/**
	 * Counts the given opcode over every method of every class, loaded with dexlib2's default
	 * opcodes; methods without an implementation, such as abstract ones, are skipped.
	 */
	private static int count(File dex, Opcode opcode) throws Exception {
		int count = 0;
		for (ClassDef classDef : DexFileFactory.loadDexFile(dex, Opcodes.getDefault()).getClasses()) {
			for (Method method : classDef.getMethods()) {
				if (method.getImplementation() != null) {
					for (Instruction instruction : method.getImplementation().getInstructions()) {
						count += instruction.getOpcode() == opcode ? 1 : 0;
					}
				}
			}
		}
		return count;
	}
}
