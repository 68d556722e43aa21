package unnamed;

/**
 * Selects harvested classes and their methods.
 */
public interface MetadataFilter {

	boolean matchesClass(ClassInfo classInfo);

	boolean matchesMethod(MemberInfo method);
}
