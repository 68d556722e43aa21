package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Method;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DexCopierTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainWritesCopyBesideInputThatDexdumpAccepts() throws Exception {
		File in = TestDex.build(tmp.getRoot(),
				"public class Base { protected String name() { return \"base\"; } }",
				"class Child extends Base implements Runnable { long n; public void run() { n += name().length() * 3L; } }");

		DexCopier.main(new String[] { in.getPath() });

		File out = new File(tmp.getRoot(), "new-classes.dex");
		ExternalTools.runDexdumpTest(out.getPath());
		assertEquals(methods(in), methods(out));
	}

	private static Set<String> methods(File dex) throws Exception {
		Set<String> result = new TreeSet<String>();
		for (ClassDef classDef : DexFileFactory.loadDexFile(dex, Opcodes.getDefault()).getClasses()) {
			for (Method method : classDef.getMethods()) {
				result.add(classDef.getType() + method.getName() + method.getParameterTypes() + method.getReturnType());
			}
		}
		return result;
	}
}
