package unnamed;

/**
 * Maps an observed listener method (class, name, descriptor) to the stub method its hook calls.
 */
public class ListenerMapping extends MethodRef {

	private final MethodRef target;

	public ListenerMapping(String className, String memberName, String descriptor, MethodRef target) {
		super(className, memberName, descriptor);
		this.target = target;
	}

	public MethodRef getTarget() {
		return target;
	}
}
