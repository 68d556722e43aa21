package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.ow2.asmdex.structureWriter.ConstantPool;

/**
 * The ClassInfo of every class defined in a dex, by descriptor name, in the order visited.
 */
public class ApplicationMetadata {

	/** The writer's constant pool, set only while logging at FINE. */
	public static ConstantPool constantPool;

	private final Map<String, ClassInfo> classes = new LinkedHashMap<String, ClassInfo>();

	void addClassInfo(ClassInfo classInfo) {
		classes.put(classInfo.getName(), classInfo);
	}

	/** Null for a class that the dex does not define. */
	public ClassInfo getClassInfo(String className) {
		return classes.get(className);
	}

	public Set<String> getClassNames() {
		return classes.keySet();
	}
}
