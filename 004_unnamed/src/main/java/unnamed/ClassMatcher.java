package unnamed;

/**
 * A MetadataFilter that selects classes by their super types. superclassNames holds the activity
 * base classes (the list given, or getActivitySuperclasses() when none is given) and targetTypes the
 * types of getHttpTypes(); both are descriptors run together, each closed by ';'. A subclass decides
 * on classes through shouldInstrumentClass or onClassLoaded, and on methods through
 * shouldInstrumentMethod or acceptsMember; the base ones select nothing.
 */
public abstract class ClassMatcher implements MetadataFilter {

	protected final String superclassNames;

	protected final String targetTypes;

	protected ClassMatcher(String superclassList) {
		superclassNames = superclassList != null ? superclassList : getActivitySuperclasses();
		targetTypes = getHttpTypes();
	}

	@Override
	public boolean matchesClass(ClassInfo classInfo) {
		return shouldInstrumentClass(classInfo);
	}

	@Override
	public boolean matchesMethod(MemberInfo method) {
		return shouldInstrumentMethod(method);
	}

	public boolean shouldInstrumentClass(ClassInfo classInfo) {
		return onClassLoaded(classInfo);
	}

	public boolean onClassLoaded(ClassInfo classInfo) {
		return false;
	}

	public boolean shouldInstrumentMethod(MemberInfo method) {
		return acceptsMember(method);
	}

	public boolean acceptsMember(MemberInfo method) {
		return false;
	}

	protected String getActivitySuperclasses() {
		return "";
	}

	protected String getHttpTypes() {
		return "";
	}
}
