package unnamed;

import java.util.Vector;
import java.util.logging.Logger;

/**
 * This class extends the ClassMatcher by android specific functionalities. E.g. it stores a list of Activities.
 * These activities are entry points:
 * <br>
 * Every class which extends one of the registered Activity-Classes contains the lifecycle methods
 * <br>
 * onCreate(Landroid/os/Bundle), onStart(), onRestart(), onResume(), onPause(), onStop(), onDestroy()
 * <br>
 * which the Auto-Instrumentor instrumentalizes in order to obtain a partial measuring.
 * @see ClassMatcher
 *
 */
public class ActivityClassFilter extends ClassMatcher {

    /**
     * This constant stores the Android specific lifecycle methods, which the auto-instrumentor has to instrumentate.
     * In order to acchive Activity measuring it is necessary to instrumentate these methods which depict the status
     * of an Activity-Component.
     * The values of the Array must be interperted in a pairwise fashion. I.e. the first entry represents the name of
     * the method, and the second entry depicts the methods arguments. After the second entry the next to entries
     * represent the next method - its name, and its arguments.
     */
    public static final String[] LIFECYCLE_METHODS = {
            "onCreate", "VLandroid/os/Bundle;",
            "onPostCreate", "VLandroid/os/Bundle;",
            "onStart", "V",
            "onRestart", "V",
            "onResume", "V",
            "onPostResume", "V",
            "onPause", "V",
            "onStop", "V",
            "onDestroy", "V"
    };


    /**
     * A String representation of all android superclasses which depict Activities.
     */
    public static final String ACTIVITY_SUPERCLASSES =
    "Landroid/app/Activity;Landroid/accounts/AccountAuthenticatorActivity;Landroid/app/ActivityGroup;Landroid/app/AliasActivity;Landroid/app/ExpandableListActivity;Landroid/support/v4/app/FragmentActivity;Landroidx/fragment/app/FragmentActivity;Landroid/support/v7/app/AppCompatActivity;Landroidx/appcompat/app/AppCompatActivity;Landroid/app/ListActivity;Landroid/app/NativeActivity;Landroid/support/v7/app/ActionBarActivity;Landroid/app/LauncherActivity;Landroid/preference/PreferenceActivity;Landroid/app/TabActivity;Lcom/google/android/maps/MapActivity;";

    private static final Logger logger = Logger.getLogger(ActivityClassFilter.class.getName());

    private Vector<String> includedActivities;

    /**
     * @param superclassList A String representation of superclasses
     * @param includedActivities A list of activity names; when set, only listed activities are instrumented.
     */
    public ActivityClassFilter(String superclassList, Vector<String> includedActivities) {
        super(superclassList);
        this.includedActivities = includedActivities;
    }


    /**
     * This function determines whether or not the invoked method is a lifecycle method.
     * @param methodName The method being invoked
     * @param methoddesc The invoked methods signatures.
     * @return true, if the method shall be instrumented - in this case it's a lifecycle method.
     */
    public static boolean isLifecycleMethod(String methodName, String methoddesc) {
        // Entries are read as name/descriptor pairs, so the array length must stay even.
        // Descriptors here put the return type first, with no parentheses.
        int n = 0;
        while (n < LIFECYCLE_METHODS.length) {
            String name = LIFECYCLE_METHODS[n++];
            String desc = LIFECYCLE_METHODS[n++];
            if (name.equals(methodName) && desc.equals(methoddesc))
                return true;
        }

        return false;
    }

    @Override
    public boolean shouldInstrumentClass(ClassInfo ci) {
        boolean instr = false;
        if (ci == null || ci.isInterface())
            return false;

        String className = ci.getName();
        // A class descended from Activity is accepted unless it appears in superclassNames itself.
        if (ci.extendsClass("Landroid/app/Activity;")) {
            instr = !superclassNames.contains(className);
        }

        // Otherwise it is accepted when any superclass appears in superclassNames.
        if (!instr)
            instr = ci.isSubclassOfAny(superclassNames);

        // A non-null includedActivities acts as the list of activities to instrument; any class
        // not matched is rejected.
        if (instr && includedActivities != null) {
            String shortClassName = className.replaceAll("/", ".");
            // "Lcom/x/Main;" becomes "com.x.Main".
            shortClassName = shortClassName.substring(1, shortClassName.length() - 1);
            instr = matchesIncludedActivity(shortClassName);

            // A class extending an Activity from the agent packages checked below is never
            // instrumented, and its entry is removed from the list.
            for (ClassInfo superclass = ci.getSuperclass(); instr && superclass != null; superclass = superclass.getSuperclass()) {
                className = superclass.getName();
                if (className.endsWith("Activity;") && (className.startsWith("Lcom/dynatrace/android/app/") || className.startsWith("Lcom/dynatrace/android/ext/"))) {
                    includedActivities.remove(shortClassName);
                    instr = false;
                    logger.fine("Will not instrument " + shortClassName);
                    break;
                }
            }
        }

        return instr;
    }

    private boolean matchesIncludedActivity(String shortClassName) {
        boolean instr = false;
        if (includedActivities == null)
            return instr;

        // An exact entry match is tried first. Otherwise the first entry the name ends with is
        // accepted and overwritten with the full name: entry "Main" matches "com.x.Main" and also
        // "com.x.OtherMain". This changes the caller's Vector.
        instr = includedActivities.contains(shortClassName);
        if (!instr) {

            // Accept an entry that the class name ends with and replace it by the full class name.
            for (int k = 0; k < includedActivities.size(); k++) {
                if (shortClassName.endsWith(includedActivities.get(k))) {
                    instr = true;
                    includedActivities.set(k, shortClassName);
                    break;
                }
            }
        }
        return instr;
    }


    /**
     * Returns Class Names to be searched within a class-hierarchy.
     * @see ClassMatcher#getActivitySuperclasses()
     */
    @Override
    protected String getActivitySuperclasses() {
        return ACTIVITY_SUPERCLASSES;
    }


    /**
     * Method which determines whether to instrument a given {@code MemberInfo} or not.
     * @param mi The method-information about a specific method.
     * @return true, if the given method shall be instrumented.
     */
    @Override
    public boolean shouldInstrumentMethod(MemberInfo mi) {
        // This matcher never selects methods.
        return false;
    }


}
