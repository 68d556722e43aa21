package unnamed;

import java.util.HashMap;
import java.util.Map;

import org.ow2.asmdex.ApplicationVisitor;
import org.ow2.asmdex.ClassVisitor;

/**
 * Collects the ApplicationMetadata of a dex: a ClassInfo for each visited class, whose methods the
 * class visitor of createClassVisitor records. Every event also goes on to the next visitor.
 */
public class MetadataHarvester extends ApplicationVisitor {

	private final ApplicationMetadata metadata = new ApplicationMetadata();

	/** Super classes the dex does not define, one shared ClassInfo each. */
	private final Map<String, ClassInfo> outsideClasses = new HashMap<String, ClassInfo>();

	public MetadataHarvester(int api, ApplicationVisitor av) {
		super(api, av);
	}

	public ApplicationMetadata getMetadata() {
		return metadata;
	}

	/**
	 * A dex lists super classes before their subclasses, so a defined super class already has its
	 * ClassInfo here.
	 */
	@Override
	public ClassVisitor visitClass(int access, String name, String[] signature, String superName, String[] interfaces) {
		ClassInfo superClass = null;
		if (superName != null) {
			superClass = metadata.getClassInfo(superName);
			if (superClass == null) {
				superClass = outsideClasses.computeIfAbsent(superName, this::createClassInfo);
			}
		}
		ClassInfo classInfo = createClassInfo(name, access, interfaces, superClass, signature);
		metadata.addClassInfo(classInfo);
		ClassVisitor cv = av.visitClass(access, name, signature, superName, interfaces);
		return createClassVisitor(api, cv, name, classInfo);
	}

	protected ListenerClassVisitor createClassVisitor(int api, ClassVisitor cv, String className, ClassInfo classInfo) {
		return new ListenerClassVisitor(api, cv, className, classInfo);
	}

	/** A class known only by name. */
	protected ClassInfo createClassInfo(String name) {
		return new ClassInfo(name);
	}

	protected ClassInfo createClassInfo(String name, int access, String[] interfaces, ClassInfo superClass, String[] attributes) {
		return new ClassInfo(name, access, interfaces, superClass, attributes);
	}
}
