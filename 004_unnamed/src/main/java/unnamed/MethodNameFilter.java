/*
 * Selects methods whose name contains the given fragment, matched case-sensitively. It never
 * selects classes. A null method or a null fragment yields false.
 */
package unnamed;

public class MethodNameFilter implements MetadataFilter {

	private String nameFragment;

	public MethodNameFilter(String nameFragment) {
		this.nameFragment = nameFragment;
	}

	@Override
	public boolean matchesClass(ClassInfo classInfo) {
		return false;
	}

	@Override
	public boolean matchesMethod(MemberInfo method) {
		if (method == null || nameFragment == null) {
			return false;
		}

		return method.getName().contains(nameFragment);
	}
}
