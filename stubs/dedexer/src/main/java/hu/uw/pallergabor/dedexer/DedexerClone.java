// Stand-in for Dedexer's DedexerClone (hu.uw.pallergabor.dedexer): answers getThisRegister from a dex read with dexlib2.
package hu.uw.pallergabor.dedexer;

import java.io.File;
import java.io.IOException;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.DexFile;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.util.MethodUtil;

/** The methods of one dex file, looked up by class and signature. */
public class DedexerClone {

	private final DexFile dexFile;

	public DedexerClone(String dexPath) throws IOException {
		dexFile = DexFileFactory.loadDexFile(new File(dexPath), Opcodes.getDefault());
	}

	/**
	 * The register holding 'this' in a method: its register count less its parameter registers
	 * ('this' included). className is the class without 'L' and ';' ("com/x/Main"); signature is
	 * the access words, the name, the parameter types in parentheses and the return type, e.g.
	 * "public final onCreate(Landroid/os/Bundle;)V". -2 for a static method, -1 for a method that
	 * is not found or has no code.
	 */
	public int getThisRegister(String className, String signature) {
		String nameAndTypes = signature.substring(signature.lastIndexOf(' ', signature.indexOf('(')) + 1);
		String type = "L" + className + ";";
		for (ClassDef classDef : dexFile.getClasses()) {
			if (!classDef.getType().equals(type)) {
				continue;
			}
			for (Method method : classDef.getMethods()) {
				StringBuilder key = new StringBuilder(method.getName()).append('(');
				for (CharSequence parameter : method.getParameterTypes()) {
					key.append(parameter);
				}
				key.append(')').append(method.getReturnType());
				if (!key.toString().equals(nameAndTypes)) {
					continue;
				}
				if (MethodUtil.isStatic(method)) {
					return -2;
				}
				if (method.getImplementation() == null) {
					return -1;
				}
				return method.getImplementation().getRegisterCount() - MethodUtil.getParameterRegisterCount(method);
			}
		}
		return -1;
	}
}
