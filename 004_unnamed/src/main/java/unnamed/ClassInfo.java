package unnamed;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.function.Predicate;

/**
 * Metadata of one class harvested from a dex: descriptor name, access flags, the super class chain,
 * the interface names and the methods recorded while visiting. A class that is not defined in the
 * dex (e.g. "Landroid/app/Activity;") has only its name, and ends the super class chain.
 */
public class ClassInfo {

	private final String name;
	private final int access;
	private final String[] interfaces;
	private final ClassInfo superclass;
	private final Vector<MemberInfo> members = new Vector<MemberInfo>();

	public ClassInfo(String name) {
		this(name, 0, null, null, null);
	}

	public ClassInfo(String name, int access, String[] interfaces, ClassInfo superClass, String[] attributes) {
		this.name = name;
		this.access = access;
		this.interfaces = interfaces != null ? interfaces : new String[0];
		this.superclass = superClass;
	}

	public String getName() {
		return name;
	}

	public ClassInfo getSuperclass() {
		return superclass;
	}

	public boolean isInterface() {
		return (access & 0x200) != 0;
	}

	public void recordMethod(MemberInfo method) {
		members.add(method);
	}

	/** The method with this name and descriptor, or null. */
	public MemberInfo findMember(String name, String descriptor) {
		for (MemberInfo member : members) {
			if (member.getName().equals(name) && member.getDescriptor().equals(descriptor)) {
				return member;
			}
		}
		return null;
	}

	/** The methods the filter's matchesMethod accepts, in the order they were recorded. */
	public Vector<MemberInfo> getMembers(MetadataFilter filter) {
		Vector<MemberInfo> result = new Vector<MemberInfo>();
		for (MemberInfo member : members) {
			if (filter.matchesMethod(member)) {
				result.add(member);
			}
		}
		return result;
	}

	/** True if a class in the super class chain (not this class) has the given name. */
	public boolean extendsClass(String className) {
		return hasSuperclass(className::equals);
	}

	/** True if a super class name occurs in names (descriptors run together, each closed by ';'). */
	public boolean isSubclassOfAny(String names) {
		return hasSuperclass(names::contains);
	}

	/** True if a super class or an interface, also one inherited, has the given name. */
	public boolean isDescendantOf(String typeName) {
		return hasSupertype(typeName::equals, new HashSet<String>());
	}

	/** True if a super class or interface name occurs in names (descriptors run together). */
	public boolean isSubtypeOfAny(String names) {
		return hasSupertype(names::contains, new HashSet<String>());
	}

	private boolean hasSuperclass(Predicate<String> test) {
		for (ClassInfo c = superclass; c != null; c = c.superclass) {
			if (test.test(c.name)) {
				return true;
			}
		}
		return false;
	}

	/** Interfaces are followed through the registry's metadata, where their classes are known. */
	private boolean hasSupertype(Predicate<String> test, Set<String> seen) {
		if (superclass != null && (test.test(superclass.name) || superclass.hasSupertype(test, seen))) {
			return true;
		}
		ApplicationMetadata metadata = InstrumentationRegistry.getInstance().getMetadata();
		for (String type : interfaces) {
			if (!seen.add(type)) {
				continue;
			}
			if (test.test(type)) {
				return true;
			}
			ClassInfo info = metadata == null ? null : metadata.getClassInfo(type);
			if (info != null && info.hasSupertype(test, seen)) {
				return true;
			}
		}
		return false;
	}
}
