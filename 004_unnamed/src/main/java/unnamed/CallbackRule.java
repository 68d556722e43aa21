package unnamed;

/**
 * Maps a called method (class, name, descriptor; a null descriptor stands for any) to the callback
 * that replaces or follows the call. A rule made with MATCH_INTERFACE or MATCH_SUPERCLASS also holds
 * for classes implementing or extending its class.
 */
public class CallbackRule extends MethodRef {

	static final int MATCH_INTERFACE = 1;
	static final int MATCH_SUPERCLASS = 2;

	private final MethodRef callback;
	private final int matchType;

	public CallbackRule(String className, String memberName, String descriptor, MethodRef callback) {
		this(className, memberName, descriptor, callback, 0);
	}

	public CallbackRule(String className, String memberName, String descriptor, MethodRef callback, int matchType) {
		super(className, memberName, descriptor);
		this.callback = callback;
		this.matchType = matchType;
	}

	public MethodRef getCallback() {
		return callback;
	}

	public boolean isInterfaceMatch() {
		return matchType == MATCH_INTERFACE;
	}

	public boolean isSuperclassMatch() {
		return matchType == MATCH_SUPERCLASS;
	}

	/** The class is this rule's class, or an interface rule's class is among its super types. */
	public boolean matchesByInterface(ClassInfo classInfo) {
		return getClassName().equals(classInfo.getName()) || isInterfaceMatch() && classInfo.isDescendantOf(getClassName());
	}

	/** The class is this rule's class, or a superclass rule's class is in its super class chain. */
	public boolean matchesBySuperclass(ClassInfo classInfo) {
		return getClassName().equals(classInfo.getName()) || isSuperclassMatch() && classInfo.extendsClass(getClassName());
	}
}
