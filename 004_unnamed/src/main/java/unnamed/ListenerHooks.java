/*
 * Fills the inherited listener table with the UI callbacks to hook: click, item-click,
 * item-selected, menu-item-click, page-selected, options-item-selected and refresh. Each is keyed
 * by method name, plus a suffix for the variant types. It then maps each key to a method on the
 * DYNATRACE_CALLBACK_DESC class. Activity subclasses count as extra candidate classes. A method
 * counts as an extra match in two cases: it is an onOptionsItemSelected in an activity subclass
 * whose descriptor fits either MenuItem type, or an AndroidX-suffixed entry exists for its name
 * and the inherited name match accepts it.
 */
package unnamed;

import java.util.Vector;
import java.util.logging.Logger;

public class ListenerHooks extends AbstractListenerFilter {

	private static final Logger LOG = Logger.getLogger(ListenerHooks.class.getName());

	public ListenerHooks(Vector<String> skippedClasses) {
		super(skippedClasses);
	}

	@Override
	protected void initListeners() {
		listeners.put(InstrumentationConstants.ON_CLICK_METHOD, new MethodRef(InstrumentationConstants.ANDROID_ON_CLICK_LISTENER_DESC, InstrumentationConstants.ON_CLICK_METHOD, InstrumentationConstants.VOID_CODE + InstrumentationConstants.ANDROID_VIEW_DESC));
		// The shared item-listener descriptor is
		// "VLandroid/widget/AdapterView;Landroid/view/View;IJ": a void return, with AdapterView,
		// View, int and long parameters.
		final String listenerParams = InstrumentationConstants.VOID_CODE + InstrumentationConstants.ANDROID_ADAPTER_VIEW_DESC + InstrumentationConstants.ANDROID_VIEW_DESC + InstrumentationConstants.PARAMS_INT_LONG_CODE;
		listeners.put(InstrumentationConstants.ON_ITEM_CLICK_METHOD, new MethodRef(InstrumentationConstants.ANDROID_ON_ITEM_CLICK_LISTENER_DESC, InstrumentationConstants.ON_ITEM_CLICK_METHOD, listenerParams));
		listeners.put(InstrumentationConstants.ON_ITEM_SELECTED_METHOD, new MethodRef(InstrumentationConstants.ANDROID_ON_ITEM_SELECTED_LISTENER_DESC, InstrumentationConstants.ON_ITEM_SELECTED_METHOD, listenerParams));
		listeners.put(InstrumentationConstants.ON_ITEM_SELECTED_METHOD + InstrumentationConstants.SHERLOCK_SUFFIX, new MethodRef(InstrumentationConstants.SHERLOCK_ON_ITEM_SELECTED_LISTENER_DESC, InstrumentationConstants.ON_ITEM_SELECTED_METHOD, InstrumentationConstants.VOID_CODE + InstrumentationConstants.SHERLOCK_ICS_ADAPTER_VIEW_DESC + InstrumentationConstants.ANDROID_VIEW_DESC + InstrumentationConstants.PARAMS_INT_LONG_CODE));
		listeners.put(InstrumentationConstants.ON_MENU_ITEM_CLICK_METHOD, new MethodRef(InstrumentationConstants.ANDROID_ON_MENU_ITEM_CLICK_LISTENER_DESC, InstrumentationConstants.ON_MENU_ITEM_CLICK_METHOD, InstrumentationConstants.BOOLEAN_CODE + InstrumentationConstants.ANDROID_MENU_ITEM_DESC));
		listeners.put(InstrumentationConstants.ON_MENU_ITEM_CLICK_METHOD + InstrumentationConstants.SHERLOCK_SUFFIX, new MethodRef(InstrumentationConstants.SHERLOCK_ON_MENU_ITEM_CLICK_LISTENER_DESC, InstrumentationConstants.ON_MENU_ITEM_CLICK_METHOD, InstrumentationConstants.BOOLEAN_CODE + InstrumentationConstants.SHERLOCK_MENU_ITEM_DESC));
		listeners.put(InstrumentationConstants.ON_PAGE_SELECTED_METHOD, new MethodRef(InstrumentationConstants.SUPPORT_ON_PAGE_CHANGE_LISTENER_DESC, InstrumentationConstants.ON_PAGE_SELECTED_METHOD, InstrumentationConstants.VOID_CODE + InstrumentationConstants.INT_CODE));
		listeners.put(InstrumentationConstants.ON_PAGE_SELECTED_METHOD + InstrumentationConstants.ANDROIDX_SUFFIX, new MethodRef(InstrumentationConstants.ANDROIDX_ON_PAGE_CHANGE_LISTENER_DESC, InstrumentationConstants.ON_PAGE_SELECTED_METHOD, InstrumentationConstants.VOID_CODE + InstrumentationConstants.INT_CODE));
		// Both onOptionsItemSelected entries use the Activity type as owner, because the method
		// belongs to the activity itself and not to a listener interface. The two entries differ
		// only in the MenuItem type in their descriptors.
		listeners.put(InstrumentationConstants.ON_OPTIONS_ITEM_SELECTED_METHOD, new MethodRef(InstrumentationConstants.ANDROID_ACTIVITY_DESC, InstrumentationConstants.ON_OPTIONS_ITEM_SELECTED_METHOD, InstrumentationConstants.BOOLEAN_CODE + InstrumentationConstants.ANDROID_MENU_ITEM_DESC));
		listeners.put(InstrumentationConstants.ON_OPTIONS_ITEM_SELECTED_METHOD + InstrumentationConstants.SHERLOCK_SUFFIX, new MethodRef(InstrumentationConstants.ANDROID_ACTIVITY_DESC, InstrumentationConstants.ON_OPTIONS_ITEM_SELECTED_METHOD, InstrumentationConstants.BOOLEAN_CODE + InstrumentationConstants.SHERLOCK_MENU_ITEM_DESC));
		listeners.put(InstrumentationConstants.ON_REFRESH_METHOD, new MethodRef(InstrumentationConstants.SUPPORT_ON_REFRESH_LISTENER_DESC, InstrumentationConstants.ON_REFRESH_METHOD, InstrumentationConstants.VOID_CODE));
		listeners.put(InstrumentationConstants.ON_REFRESH_METHOD + InstrumentationConstants.ANDROIDX_SUFFIX, new MethodRef(InstrumentationConstants.ANDROIDX_ON_REFRESH_LISTENER_DESC, InstrumentationConstants.ON_REFRESH_METHOD, InstrumentationConstants.VOID_CODE));

		// The second argument reuses the listener keys above, suffixes included. Null is passed as
		// the descriptor for onClick, onPageSelected and onRefresh.
		addMapping(InstrumentationConstants.DYNATRACE_CALLBACK_DESC, InstrumentationConstants.ON_CLICK_METHOD, null);
		// The item hooks take only a View and an int, "VLandroid/view/View;I". They drop the
		// AdapterView and the long that the listener itself receives.
		addMapping(InstrumentationConstants.DYNATRACE_CALLBACK_DESC, InstrumentationConstants.ON_ITEM_CLICK_METHOD, InstrumentationConstants.VOID_CODE + InstrumentationConstants.ANDROID_VIEW_DESC + InstrumentationConstants.INT_CODE);
		addMapping(InstrumentationConstants.DYNATRACE_CALLBACK_DESC, InstrumentationConstants.ON_ITEM_SELECTED_METHOD, InstrumentationConstants.VOID_CODE + InstrumentationConstants.ANDROID_VIEW_DESC + InstrumentationConstants.INT_CODE);
		addMapping(InstrumentationConstants.DYNATRACE_CALLBACK_DESC, InstrumentationConstants.ON_ITEM_SELECTED_METHOD, InstrumentationConstants.VOID_CODE + InstrumentationConstants.ANDROID_VIEW_DESC + InstrumentationConstants.INT_CODE);
		// The menu hooks declare an Object parameter, so one descriptor, "VLjava/lang/Object;",
		// can receive either the platform MenuItem or the SHERLOCK MenuItem type.
		addMapping(InstrumentationConstants.DYNATRACE_CALLBACK_DESC, InstrumentationConstants.ON_MENU_ITEM_CLICK_METHOD, InstrumentationConstants.VOID_CODE + InstrumentationConstants.OBJECT_DESC);
		addMapping(InstrumentationConstants.DYNATRACE_CALLBACK_DESC, InstrumentationConstants.ON_MENU_ITEM_CLICK_METHOD + InstrumentationConstants.SHERLOCK_SUFFIX, InstrumentationConstants.VOID_CODE + InstrumentationConstants.OBJECT_DESC);
		addMapping(InstrumentationConstants.DYNATRACE_CALLBACK_DESC, InstrumentationConstants.ON_OPTIONS_ITEM_SELECTED_METHOD, InstrumentationConstants.VOID_CODE + InstrumentationConstants.OBJECT_DESC);
		addMapping(InstrumentationConstants.DYNATRACE_CALLBACK_DESC, InstrumentationConstants.ON_OPTIONS_ITEM_SELECTED_METHOD + InstrumentationConstants.SHERLOCK_SUFFIX, InstrumentationConstants.VOID_CODE + InstrumentationConstants.OBJECT_DESC);
		addMapping(InstrumentationConstants.DYNATRACE_CALLBACK_DESC, InstrumentationConstants.ON_PAGE_SELECTED_METHOD, null);
		addMapping(InstrumentationConstants.DYNATRACE_CALLBACK_DESC, InstrumentationConstants.ON_PAGE_SELECTED_METHOD + InstrumentationConstants.ANDROIDX_SUFFIX, null);
		addMapping(InstrumentationConstants.DYNATRACE_CALLBACK_DESC, InstrumentationConstants.ON_REFRESH_METHOD, null);
		addMapping(InstrumentationConstants.DYNATRACE_CALLBACK_DESC, InstrumentationConstants.ON_REFRESH_METHOD + InstrumentationConstants.ANDROIDX_SUFFIX, null);
	}

	@Override
	public boolean matchesExtraClass(ClassInfo classInfo) {
		// Any class descending from one of the activity superclasses is accepted, whatever methods
		// it declares, because onOptionsItemSelected lives on the activity itself.
		if (classInfo.isSubclassOfAny(ActivityClassFilter.ACTIVITY_SUPERCLASSES)) {
			LOG.fine("Candidate activity class " + classInfo.getName());
			return true;
		}

		return false;
	}

	@Override
	public boolean matchesExtraMethod(MemberInfo method) {
		// The owner's ClassInfo is fetched from the registry's shared metadata by class name, so
		// that the activity check below can walk its superclasses.
		ClassInfo classInfo = InstrumentationRegistry.getInstance().getMetadata().getClassInfo(method.getClassName());

		if (matchesActivityListener(classInfo, method)) {
			LOG.fine("Accepting (activity) listener method " + method.getName());
			return true;
		}

		// Only onPageSelected and onRefresh have ANDROIDX_SUFFIX entries. For any other name the
		// lookup is null and this method returns false.
		MethodRef ref = listeners.get(method.getName() + InstrumentationConstants.ANDROIDX_SUFFIX);

		if (ref != null) {
			return matchesByMethodName(ref, method, classInfo);
		}

		return false;
	}

	/**
	 * For example, take onOptionsItemSelected with descriptor
	 * "ZLcom/actionbarsherlock/view/MenuItem;" in an activity subclass. It fails against the
	 * platform entry "ZLandroid/view/MenuItem;", then matches the SHERLOCK_SUFFIX entry and
	 * returns true. Any other method name, or a class outside the activity hierarchy, returns
	 * false.
	 */
	private boolean matchesActivityListener(ClassInfo classInfo, MemberInfo method) {
		boolean match = false;
		MethodRef ref = listeners.get(method.getName());

		if (ref != null) {
			if (InstrumentationConstants.ON_OPTIONS_ITEM_SELECTED_METHOD.equals(method.getName())) {
				if (classInfo.isSubclassOfAny(ActivityClassFilter.ACTIVITY_SUPERCLASSES)) {
					match = ref.getMemberName().equals(method.getName()) && ref.getDescriptor().equals(method.getDescriptor());

					if (!match) {
						ref = listeners.get(method.getName() + InstrumentationConstants.SHERLOCK_SUFFIX);

						if (ref != null) {
							match = ref.getMemberName().equals(method.getName()) && ref.getDescriptor().equals(method.getDescriptor());
						}
					}
				}
			}
		}

		return match;
	}
}
