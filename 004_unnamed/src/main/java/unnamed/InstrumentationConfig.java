package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Encapsulates the application specific instrumentation configuration.
 * <p>
 * Answers the questions of the instrumenting visitors about which classes and
 * methods are instrumentation targets, and decorates the resolved targets with
 * flags that describe the kind of instrumentation to apply.
 */
public class InstrumentationConfig implements TargetResolver {

    /**
     * Decoration flags occupy bits 8 to 15.
     */
    public static final int FLAG_WEB_REQUEST = 1 << 14;

    /**
     * FLAG_NOT_FOUND indicates that a lifecycle method is not declared by a
     * class whose lifecycle methods are instrumented.
     * <p>
     * FLAG_SUPER_NOT_FOUND indicates that the application class does not
     * declare the onCreate() method.
     */
    /*pp*/ static final int FLAG_NOT_FOUND = 1 << 8;
    /*pp*/ static final int FLAG_SUPER_NOT_FOUND = 1 << 10;

    /*pp*/ static final int FLAG_ANNOTATED = 1 << 12;

    /*pp*/ static final int FLAG_ENTER_LEAVE = 1 << 13;

    /*pp*/ static final int FLAG_LISTENER = 1 << 15;

    /**
     * Enable lifecycle instrumentation
     */
    private static final int OPTION_LIFECYCLE = 1 << 0;

    /**
     * Enable web request instrumentation
     */
    private static final int OPTION_WEB_REQUEST = 1 << 1;

    /**
     * Enable web request time tracking instrumentation
     */
    private static final int OPTION_WEB_REQUEST_TIME = 1 << 2;

    /**
     * Enable crash reporting instrumentation.
     */
    private static final int OPTION_CRASH_REPORTING = 1 << 3;

    /**
     * Enable auto user action instrumentation.
     */
    private static final int OPTION_USER_ACTION = 1 << 4;

    /** The lifecycle method is declared by the class. */
    private static final int FLAG_OVERRIDE = 1 << 9;

    /**
     * Flag used to decorate a MethodRef if the onCreate() method is declared
     * by the application class.
     */
    private static final int FLAG_APPLICATION = 1 << 11;

    private static final Logger logger =
            Logger.getLogger(InstrumentationConfig.class.getName());

    /**
     * Each class list is paired with one matcher: listenerClasses with listenerMatcher,
     * locationClasses with locationMatcher, and methodClasses with methodMatcher.
     */
    private Vector<ClassInfo> listenerClasses;

    private Vector<ClassInfo> locationClasses;

    private Vector<ClassInfo> methodClasses;

    private ListenerHooks listenerMatcher;

    private LocationHooks locationMatcher;

    private OkHttpCallbackListeners methodMatcher;

    /** Classes whose lifecycle methods are instrumented */
    private Vector<ClassInfo> activityClasses = new Vector<ClassInfo>();

    /** Classes targeted for web request time tracking */
    private Vector<ClassInfo> timeTrackedClasses;

    /**
     * Prefixes of classes that are instrumented for web requests.
     */
    private Vector<String> packagePrefixes;

    /** 
     * Prefixes of classes that are excluded from instrumentation.
     */
    private Vector<String> excludedPrefixes = new Vector<String>();

    /** 
     * Maps class names to the keys of the lifecycle methods they declare.
     */
    private Map<String, String> classPatterns;

    /**
     * Set only by enableLocation(). It gates every locationMatcher lookup, in hasAccessFlags,
     * isClassTargeted and findTarget.
     */
    private boolean locationEnabled = false;

    /**
     * While true (the default), isClassTargeted accepts every remaining class once a web request
     * option is on, so packagePrefixes and timeTrackedClasses are never consulted.
     */
    private boolean instrumentAllPackages = true;

    /**
     * The instrumentation options that are enabled for the current execution of
     * the tool.
     */
    private int options;

    /**
     * Cleared once the application class is found or the property turns out to be absent. After
     * that, ConfigStore is not read again.
     */
    private boolean searchingApplication = true;

    private String applicationClassName = null;

    public InstrumentationConfig() {
        // Enable all instrumentation options initially; they are removed
        // individually.
        options = OPTION_LIFECYCLE | OPTION_WEB_REQUEST
                | OPTION_WEB_REQUEST_TIME | OPTION_CRASH_REPORTING
                | OPTION_USER_ACTION;
    }

    /**
     * Returns the listener matcher.
     *
     * @return the listener matcher
     */
    public ListenerHooks getListenerMatcher() {
        return listenerMatcher;
    }

    /**
     * Set the listener hooks.
     *
     * @param listenerMatcher
     */
    public void setListenerMatcher(ListenerHooks listenerMatcher) {
        this.listenerMatcher = listenerMatcher;
    }

    /**
     * Set the location hooks.
     *
     * @param locationMatcher
     */
    public void setLocationMatcher(LocationHooks locationMatcher) {
        this.locationMatcher = locationMatcher;
    }

    /**
     * Set the method hooks.
     *
     * @param hooks
     */
    public void setMethodMatcher(OkHttpCallbackListeners hooks) {
        this.methodMatcher = hooks;
    }

    public Vector<String> getPackagePrefixes() {
        return packagePrefixes;
    }

    public Vector<String> getExcludedPrefixes() {
        return excludedPrefixes;
    }

    /**
     * Tests FLAG_APPLICATION, which createOnCreateTarget sets when the application class declares
     * onCreate.
     */
    public static boolean hasApplicationFlag(final int accessFlags) {
        return (accessFlags & FLAG_APPLICATION) == FLAG_APPLICATION;
    }

    /**
     * Tests FLAG_OVERRIDE, which lifecycle targets get when the class declares the method.
     */
    public static boolean hasActivityFlag(final int accessFlags) {
        return (accessFlags & FLAG_OVERRIDE) == FLAG_OVERRIDE;
    }

    /**
     * Returns true if the flags contain {@link #FLAG_ENTER_LEAVE},
     * {@link #FLAG_ANNOTATED} or {@link #FLAG_WEB_REQUEST}.
     */
    public static boolean hasWebRequestFlag(final int accessFlags) {
        return hasEnterLeaveFlag(accessFlags) || hasAnnotatedFlag(accessFlags) || hasWebRequestTimeFlag(accessFlags);
    }

    public static boolean hasEnterLeaveFlag(final int accessFlags) {
        return (accessFlags & FLAG_ENTER_LEAVE) == FLAG_ENTER_LEAVE;
    }

    public static boolean hasAnnotatedFlag(final int accessFlags) {
        return (accessFlags & FLAG_ANNOTATED) == FLAG_ANNOTATED;
    }

    public static boolean hasWebRequestTimeFlag(final int accessFlags) {
        return (accessFlags & FLAG_WEB_REQUEST) == FLAG_WEB_REQUEST;
    }

    /*pp*/ static boolean hasListenerFlag(final int accessFlags) {
        return (accessFlags & FLAG_LISTENER) == FLAG_LISTENER;
    }

    /**
     * Returns true if the metadata of the given method carries
     * {@link #FLAG_WEB_REQUEST}.
     */
    public static boolean isInstrumentationTarget (
            String className,
            String methodName,
            String methodDesc) {
        // Any exception during the metadata lookup is logged and treated as "not a target".
        try {
            ClassInfo classInfo = InstrumentationRegistry.getInstance().getMetadata().
                getClassInfo(className);
            if (classInfo == null) {
                return false;
            }
            MemberInfo methodInfo =
                classInfo.findMember(methodName, methodDesc);

            if (methodInfo == null) {
                return false;
            }

            return hasWebRequestTimeFlag(methodInfo.getAccessFlags());
        } catch (Exception e) {
            logger.log(Level.SEVERE,
                    "Failed to determine instrumentation type for "
                    + className
                    + methodName, e);
            return false;
        }
    }

    /**
     * Checks if the given method matches any of the listener, location or
     * method matchers.
     *
     * @param target the Method Reference to match
     *
     * @return the matching Method Reference or null if no match was found
     */
    @Override
    public MethodRef resolveTarget(MethodRef target) {

        MethodRef resolvedMethod;

        // Matchers are consulted in a fixed order and the first non-null result wins. A matcher
        // that was never set is skipped. target must be non-null.
        if (listenerMatcher != null) {
            resolvedMethod =
                listenerMatcher.lookupListener(target.getClassName(),
                        target.getMemberName(),
                        target.getDescriptor(),
                        listenerClasses);
            if (resolvedMethod != null) {
                return resolvedMethod;
            }
        }

        if (locationMatcher != null) {
            resolvedMethod = locationMatcher.lookupListener(
                    target.getClassName(),
                    target.getMemberName(),
                    target.getDescriptor(),
                    locationClasses);
            if (resolvedMethod != null) {
                return resolvedMethod;
            }
        }

        if (methodMatcher != null) {
            resolvedMethod = methodMatcher.lookupListener(
                    target.getClassName(),
                    target.getMemberName(),
                    target.getDescriptor(),
                    methodClasses);
            if (resolvedMethod != null) {
                return resolvedMethod;
            }
        }

        return null;
    }

    /**
     * Returns the callback target for the given web request method.
     *
     * @param targetReference the web request method
     * @return the callback target, or null if there is none
     */
    public static MethodRef
    findCallback(MethodRef targetReference) {

        return HttpTargetFilter.findCallback(
            targetReference.getClassName(),
            targetReference.getMemberName(),
            targetReference.getDescriptor());
    }

    /**
     * Sets whether all packages are instrumented for third party web requests.
     */
    public void setInstrumentAllPackages(boolean allPackages) {
        instrumentAllPackages = allPackages;
        logger.fine("Instrumenting all packages (for 3rd partyweb requests): "
                + instrumentAllPackages);
    }

    /**
     * Remove lifecycle instrumentation as an option.
     */
    public void removeLifecycleOption() {
        options &= ~OPTION_LIFECYCLE;

        logger.fine("Removed lifecycle instrumentation option");
    }

    /**
     * Remove web request instrumentation as an option.
     */
    public void removeWebRequestOption() {
        options &= ~OPTION_WEB_REQUEST;

        logger.fine("Removed web request instrumentation option");
    }

    /**
     * Remove web request time instrumentation as an option.
     */
    public void removeWebRequestTimeOption() {
        options &= ~OPTION_WEB_REQUEST_TIME;

        logger.fine("Removed web request time instrumentation option");
    }

    /**
     * Remove crash reporting as an instrumentation option.
     */
    public void removeCrashReportingOption() {
        options &= ~OPTION_CRASH_REPORTING;

        logger.fine("Removed crash reporting instrumentation option");
    }

    /**
     * Remove user event instrumentation as an option.
     */
    public void removeUserActionOption() {
        options &= ~OPTION_USER_ACTION;

        logger.fine("Removed auto user action (method enter/leave) "
                + "instrumentation option");
    }

    /**
     * Returns the lifecycle option flag.
     *
     * @return true when the lifecycle option flag is set; otherwise, false.
     */
    public boolean isLifecycleEnabled() {
        return (options & OPTION_LIFECYCLE) == OPTION_LIFECYCLE;
    }

    /**
     * Returns true when web request instrumentation is enabled.
     */
    public boolean isWebRequestEnabled() {
        return (options & OPTION_WEB_REQUEST) == OPTION_WEB_REQUEST;
    }

    /**
     * Return true when web request time tracking is enabled.
     */
    public boolean isWebRequestTimeEnabled() {
        return (options & OPTION_WEB_REQUEST_TIME) == OPTION_WEB_REQUEST_TIME;
    }

    /** Returns true if crash reporting mode is enabled. */
    public boolean isCrashReportingEnabled() {
        return (options & OPTION_CRASH_REPORTING) == OPTION_CRASH_REPORTING;
    }

    /**
     * Returns the method event option flag.
     *
     * @return true when the method event flag is set; otherwise, false.
     */
    public boolean isUserActionEnabled() {
        return (options & OPTION_USER_ACTION) == OPTION_USER_ACTION;
    }

    /**
     * Returns true if at least one instrumentation enabled.
     *
     * @return true when at least one instrumentation is enabled; else false.
     */
    public boolean isAnyOptionEnabled() {
        // options only ever holds these five low bits, so "> 0" is the same as "any bit set".
        return (options &
            (OPTION_LIFECYCLE |
                OPTION_WEB_REQUEST |
                OPTION_WEB_REQUEST_TIME |
                OPTION_CRASH_REPORTING |
                OPTION_USER_ACTION)) > 0;
    }

    /**
     * Returns true when GPS location instrumentation is enabled.
     *
     * @return true when location instrumentation is enabled; otherwise false.
     */
    public boolean isLocationEnabled() {
        return locationEnabled;
    }

    /**
     * Enables GPS location instrumentation.
     */
    public void enableLocation() {
        locationEnabled = true;
    }

    /**
     * Forwards a call to this interface to use the className, methodName and
     * methodDesc of the given MethodRef.
     *
     * @param target MethodRef to use for finding the flags
     * @param flags the flags to be compared with
     * @return false when target is null, otherwise the result of
     * {@link #hasAccessFlags(String, String, String, int)}
     *
     * @see #hasAccessFlags(String, String, String, int)
     */
    @Override
    public boolean hasFlag(MethodRef target, int flags) {
        if (target == null) {
            return false;
        }
        return hasAccessFlags(target.getClassName(), target.getMemberName(),
                target.getDescriptor(), flags);
    }

    /**
     * Checks if the given flags apply to the given method.
     */
    @Override
    public boolean hasAccessFlags(String className,
            String methodName,
            String methodDesc,
            int flags) {

        boolean found = false;

        // Each flag check can only turn found on, and the first hit returns immediately. This
        // branch requires methodMatcher to be set whenever flags carry bit 32768.
        if (isWebRequestEnabled()) {
            if (hasListenerFlag(flags)) {
                found = methodMatcher.lookupListener(
                    className, methodName, methodDesc,
                    methodClasses) != null;
            }

            if (found) {
                return found;
            }

            if (hasEnterLeaveFlag(flags)) {
                found = HttpTargetFilter.findCallback(className, methodName,
                    methodDesc) != null;
            }

            if (found) {
                return found;
            }

            if (hasAnnotatedFlag(flags)) {
                found = HttpTargetFilter.hasConstructor(className, methodName,
                    methodDesc, timeTrackedClasses);
            }

            if (found) {
                return found;
            }

            if (hasWebRequestTimeFlag(flags)) {
                boolean handleHttpResponse =
                (HttpTargetFilter.findCallback(className, methodName, methodDesc)  != null);
                // A method matches when its name occurs anywhere in ALL_METHOD_NAMES. For
                // example, "getResponseCode" and "enqueue" both match.
                found = (handleHttpResponse && InstrumentationConstants.ALL_METHOD_NAMES.contains(methodName));
                found = found && isWebRequestEnabled();
            }
        }

        if (found) {
            return found;
        }

        // Requires listenerMatcher to be set when user actions are enabled and flags carry bit
        // 32768.
        if (isUserActionEnabled() && hasListenerFlag(flags)) {
            found = listenerMatcher.lookupListener(
                    className, methodName, methodDesc, listenerClasses) != null;
        }

        if (found) {
            return found;
        }

        // Requires locationMatcher to be set once location instrumentation is enabled.
        if (isLocationEnabled() && hasListenerFlag(flags)) {
            found = locationMatcher.lookupListener(
                className, methodName, methodDesc, locationClasses) != null;
        }

        if (found) {
            return found;
        }


        // Fallback compares for exact equality. flags == FLAG_OVERRIDE (512) matches only a
        // lifecycle target whose flags are exactly 512.
        MethodRef target = findLifecycleTarget(className, methodName,
            methodDesc);

        if (target != null) {
            found = target.getAccessFlags() == flags;
        }

        return found;
    }

    /**
     * Returns true if the given class matches the application class defined in
     * the build settings.
     *
     * @param className
     *
     * @return true if the class is the application class
     */
    private boolean isApplicationClass(String className) {

        // The application class is resolved lazily, by comparing each queried class until one
        // matches.
        if (searchingApplication) {
            String applicationName =
                    ConfigStore.getInstance().getProperty(InstrumentationConstants.APPLICATION_CLASS_KEY);

            // Property absent: applicationClassName stays null, so every later call returns false.
            if (applicationName == null) {
                searchingApplication = false;
            } else {
                // Converts the internal name to the dotted property form. "Lcom/ex/App;" becomes
                // "Lcom.ex.App;" and then "com.ex.App". Replacing '/' with '.' keeps the length,
                // so the original length is valid for substring.
                if (className.replaceAll("/", ".").substring(1,
                    className.length() - 1).equals(applicationName)) {
                    searchingApplication = false;
                    applicationClassName = className;
                }
            }
        }

        // After a match, only that exact internal name counts as the application class.
        return className.equals(applicationClassName);
    }

    /**
     * Returns true if the given class might contain a target method.
     * <p>
     * The application class is always a candidate.
     */
    @Override
    public boolean isClassTargeted(final String className) {
        // Resource classes are never instrumented
        if (className.endsWith("/R;") || className.contains("/R$")) {
            // Matches resource classes such as "Lcom/ex/R;" and their inner classes such as
            // "Lcom/ex/R$id;".
            return false;
        }

        // Filter unlikely targets
        if (isExcludedClass(className)) {
            // Exclusion is checked before the application-class test, so an excluded prefix can
            // hide even the application class.
            return false;
        }

        // Special case for detecting application class
        if (isApplicationClass(className)) {
            return true;
        }

        ClassInfo classInfo = InstrumentationRegistry.getInstance().
            getMetadata().getClassInfo(className);

        // Vector.contains accepts a null classInfo and just returns false.
        if (isLifecycleEnabled() && activityClasses.contains(classInfo)) {
            return true;
        }

        try {
            if (isLifecycleEnabled()) {
                final String[] lifecycleAPIs = new String[]{
                        "Landroid/app/Activity;",
                        "Landroid/app/ListActivity;",
                        "Landroid/app/ExpandableListActivity;",
                        "Landroid/app/Application;"
                };

                for (String superClassName : lifecycleAPIs) {
                    // A null classInfo, or one that is not a FlaggedClassInfo, throws here. The
                    // catch only logs it, and the remaining checks still run.
                    if (classInfo.extendsClass(superClassName)) {
                        ((FlaggedClassInfo) classInfo)
                            .setFlags(FlaggedClassInfo.FLAG_MARKED);
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.FINE,
                    "ClassMetadata is of an unexpected type",
                    e);
        }

        if (isUserActionEnabled() && listenerClasses != null
                && listenerClasses.contains(classInfo)) {
            return true;
        }

        if (isLocationEnabled() && locationClasses != null
                && locationClasses.contains(classInfo)) {
            return true;
        }

        if (isWebRequestEnabled() || isWebRequestTimeEnabled()) {
            if (methodClasses != null && methodClasses.contains(classInfo)) {
                return true;
            }

            // Returning here skips the timeTrackedClasses and packagePrefixes checks below.
            if (instrumentAllPackages) {
                return true;
            }

            if (timeTrackedClasses != null
                    && timeTrackedClasses.contains(classInfo)) {
                return true;
            }

            if (packagePrefixes != null) {
                for (String prefix : packagePrefixes) {
                    if (className.startsWith(prefix)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public boolean isTargetMethod(final String className,
                                  final String methodName,
                                  final String methodDesc) {
        return findTarget(className, methodName, methodDesc) != null;
    }

    @Override
    public Vector<MethodRef> getTargetsOf(String className) {

        // May return null: for a non-application class when lifecycle is disabled.
        Vector<MethodRef> targets = null;
        MethodRef target = null;

        if (isApplicationClass(className)) {

            // The application class gets only its onCreate target. If no metadata exists, it falls
            // through to the lifecycle targets.
            target = createOnCreateTarget(
                    className,
                    ActivityClassFilter.LIFECYCLE_METHODS[0],
                    "V");
            if (target != null) {
                targets = new Vector<MethodRef>();
                targets.add(target);
                return targets;
            }
        }

        if (isLifecycleEnabled()) {
            targets = createLifecycleTargets(className);
        }

        return targets;
    }

    /**
     * Used by InstrumentingClassVisitor.
     * <p>
     * Returns a MethodRef for the given parameters, if such a MethodRef exists.
     * If not, null is returned.
     *
     * @param className the className of the MethodRef to return
     * @param methodName the methodName of the MethodRef to return
     * @param methodDesc the methodDesc of the MethodRef to return
     * @return a MethodRef if the given parameters match any instrumentation
     * target, properly decorated with flags
     */
    @Override
    public MethodRef
    findTarget(String className, String methodName, String methodDesc) {

        // Builds a "class/method" key so excluded prefixes can name single methods. For
        // "Lcom/ex/Foo;" and "run", the key is "Lcom/ex/Foo/run".
        if (isExcludedClass(className.substring(0,
            className.length() - 1) + "/" + methodName)) {
            return null;
        }

        MethodRef target = null;

        // The application class takes precedence over lifecycle matching.
        if (isApplicationClass(className)) {

            target = createOnCreateTarget(className, methodName, methodDesc);

        } else if (isLifecycleEnabled()) {
            target = findLifecycleTarget(className, methodName, methodDesc);
        }

        if (target == null
                && (isWebRequestEnabled() || isWebRequestTimeEnabled())) {

            // With either web request option on, every method not matched above becomes a target.
            target = new MethodRef(className, methodName, methodDesc);

            if (target == null) {
                target = methodMatcher.lookupListener(className, methodName,
                        methodDesc, methodClasses);

                if (target != null) {
                    target = new MethodRef(className, methodName, methodDesc);
                }
            }
        }

        if (target == null && isUserActionEnabled()) {
            target = listenerMatcher.lookupListener(className, methodName,
                    methodDesc, listenerClasses);

            if (target != null) {
                target = new MethodRef(className, methodName, methodDesc);
            }
        }

        if (target == null && isLocationEnabled()) {
            target = locationMatcher.lookupListener(className, methodName,
                    methodDesc, locationClasses);

            if (target != null) {
                target = new MethodRef(className, methodName, methodDesc);
            }
        }

        if (target == null) {
            return target;
        }

        // hasFlag asks hasAccessFlags about the target's own name, so these bits reflect the
        // matchers, not the flags the target already has.
        if (hasFlag(target, FLAG_LISTENER)) {
            target.setAccessFlags(
                    target.getAccessFlags() | FLAG_LISTENER);
        }

        // A target gets either FLAG_ANNOTATED or FLAG_ENTER_LEAVE, never both, from this block.
        if (isWebRequestEnabled()) {
            if (hasFlag(target, FLAG_ANNOTATED)) {
            target.setAccessFlags(
                    target.getAccessFlags() | FLAG_ANNOTATED);
            } else {
                target.setAccessFlags(
                        target.getAccessFlags() | FLAG_ENTER_LEAVE);
            }
        }

        // FLAG_WEB_REQUEST is added independently of the two flags above.
        if (isWebRequestTimeEnabled()) {
            target.setAccessFlags(
                    target.getAccessFlags() | FLAG_WEB_REQUEST);
        }

        return target;
    }

    private boolean isExcludedClass(String className) {

        // The prefix drops the trailing ';', leaving "Lokhttp3/OkHttpClient". It also covers
        // "Lokhttp3/OkHttpClient$Builder;" and method keys such as
        // "Lokhttp3/OkHttpClient/newCall", which therefore override any excluded prefix.
        if (className.startsWith(
                "Lokhttp3/OkHttpClient;".substring(0,
                    "Lokhttp3/OkHttpClient;".length() - 1))) {
            return false;
        }

        if (className.startsWith(
                "Lokhttp3/OkUrlFactory")) {
            return false;
        }

        boolean exclude = false;
        if (excludedPrefixes != null) {

            // All prefixes are scanned without breaking, so one skip message is logged per
            // matching prefix.
            for (String prefix : excludedPrefixes) {

                if (className.startsWith(prefix)) {
                    logger.finest("Skipping " + className + " because it has"
                            + " been explicitly excluded from instrumentation.");
                    exclude = true;
                }
            }
        }

        return exclude;
    }

    /**
     * Returns a target for a lifecycle method that is declared by one of the
     * activity classes, tagged with FLAG_OVERRIDE.
     *
     * @param className
     * @param methodName
     * @param methodDesc
     * @return the target, or null if the method is not such a lifecycle method
     */
    private MethodRef
    findLifecycleTarget(final String className,
                        final String methodName,
                        final String methodDesc) {

        String patterns;
        MethodRef target = null;
        // Keys are "-name=". The delimiters keep names that are substrings of others apart:
        // "-onStart=" is not found inside "-onRestart=".
        String pattern = buildPatternKey(methodName);

        // classPatterns is null when no activity classes are set, which disables lifecycle
        // targets entirely.
        if (classPatterns != null) {

            patterns = classPatterns.get(className);
            if (patterns == null) {
                return target;
            }

            // The pattern is checked by name only. The exact descriptor is verified by findMember
            // below.
            if (!patterns.contains(pattern)) {
                return target;
            }

            ClassInfo classInfo = InstrumentationRegistry.getInstance().
                getMetadata().
                getClassInfo(className);
            if (classInfo != null && activityClasses.contains(classInfo)) {
                if (classInfo.findMember(methodName, methodDesc) != null) {
                    target = new MethodRef(className, methodName, methodDesc);
                    target.setAccessFlags(FLAG_OVERRIDE);
                }
            }
        }

        return target;
    }

    /**
     * Sets the classes whose lifecycle methods are instrumented.
     *
     * @param activityClasses the classes to process
     */
    public void setActivityClasses(Vector<ClassInfo> activityClasses) {
        // A null argument is kept as an empty list, which isClassTargeted and getTargetsOf query.
        if (activityClasses == null) {
            activityClasses = new Vector<ClassInfo>();
        }

        this.activityClasses = activityClasses;

        if (activityClasses.isEmpty()) {
            classPatterns = null;

        } else {
            // The map must exist before indexing, because indexClassPatterns writes into it.
            classPatterns = new HashMap<String, String>();

            indexClassPatterns(activityClasses);
        }
    }

    /**
     * Classes that are targets for time measurement.
     *
     * @param timeTrackedClasses
     */
    public void setTimeTrackedClasses(Vector<ClassInfo> timeTrackedClasses) {
        this.timeTrackedClasses = timeTrackedClasses;
    }

    /**
     * @param listenerClasses
     */
    public void
    setListenerClasses(Vector<ClassInfo> listenerClasses) {
        this.listenerClasses = listenerClasses;
    }

    /**
     * @param methodClasses
     */
    public void
    setMethodClasses(Vector<ClassInfo> methodClasses) {
        this.methodClasses = methodClasses;
    }

    /**
     * @param locationClasses
     */
    public void setLocationClasses(Vector<ClassInfo> locationClasses) {
        this.locationClasses = locationClasses;
    }

    /**
     * @param packagePrefixes
     */
    public void setPackagePrefixes(Vector<String> packagePrefixes) {
        this.packagePrefixes = packagePrefixes;
    }

    /**
     * Stores, for each given class, the keys of the lifecycle methods that it
     * declares.
     *
     * @param classes
     */
    private void indexClassPatterns(Vector<ClassInfo> classes) {
        MemberInfo methodInfo;
        String name, desc, patterns;

        for (ClassInfo classInfo : classes) {
            patterns = "";
            int index = 0;

            // LIFECYCLE_METHODS is a flat list of name/descriptor pairs, read two entries per
            // step. Its length must therefore be even.
            while (index < ActivityClassFilter.LIFECYCLE_METHODS.length) {
                name = ActivityClassFilter.LIFECYCLE_METHODS[index++];
                desc = ActivityClassFilter.LIFECYCLE_METHODS[index++];
                methodInfo = classInfo.findMember(name, desc);
                if (methodInfo == null) {
                    continue;
                }

                // Concatenates one key per declared method. Declaring listed methods x and y gives
                // "-x=-y=".
                patterns = patterns + buildPatternKey(name);
            }

            // A class declaring none of the methods gets "", which contains no key, so lookups for
            // it return null.
            classPatterns.put(classInfo.getName(), patterns);
        }
    }

    private String buildPatternKey(String methodName) {
        return "-" + methodName + "=";
    }

    /**
     * @return a target for each lifecycle method of the given class
     */
    private Vector<MethodRef>
    createLifecycleTargets(String className) {

        Vector<MethodRef> targets = new Vector<MethodRef>();

        ClassInfo classInfo = InstrumentationRegistry.getInstance().
            getMetadata().
            getClassInfo(className);

        // Returns an empty vector, not null, for unknown classes or classes that are not
        // activity classes.
        if (classInfo == null || !activityClasses.contains(classInfo)) {
            return targets;
        }

        int index = 0;
        String name, desc;
        MethodRef target;
        MemberInfo methodInfo;

        while (index < ActivityClassFilter.LIFECYCLE_METHODS.length) {
            name = ActivityClassFilter.LIFECYCLE_METHODS[index++];
            desc = ActivityClassFilter.LIFECYCLE_METHODS[index++];

            methodInfo = classInfo.findMember(name, desc);
            target = new MethodRef(className, name, desc);

            // Every listed method yields a target. Undeclared ones get FLAG_NOT_FOUND, which the
            // injector turns into an added override. Declared ones get FLAG_OVERRIDE.
            if (methodInfo == null) {
                target.setAccessFlags(FLAG_NOT_FOUND);
            } else {
                target.setAccessFlags(FLAG_OVERRIDE);
            }

            targets.add(target);
        }

        return targets;
    }

    /**
     * Creates a method target for onCreate() if the given parameters match the
     * onCreate() method of the application class.
     *
     * @param className name of the class in its internal format
     * @param methodName name of the method in its internal format
     * @param methodDesc descriptor of the method
     *
     * @return Method Reference for onCreate() if the method is valid, else null
     */
    private MethodRef
    createOnCreateTarget(String className,
                             String methodName,
                             String methodDesc) {
        MethodRef target = null;
        MemberInfo methodInfo;
        ClassInfo classInfo;

        // Only the first listed name with descriptor "V" qualifies; createOnCreateTarget treats it
        // as onCreate().
        if (!ActivityClassFilter.LIFECYCLE_METHODS[0].equals(methodName)
                || !"V".equals(methodDesc)) {
            return target;
        }

        classInfo = InstrumentationRegistry.getInstance().
            getMetadata().
            getClassInfo(className);

        if (classInfo == null) {
            return target;
        }

        methodInfo = classInfo.findMember(methodName, methodDesc);
        target = new MethodRef(className, methodName, methodDesc);

        // FLAG_SUPER_NOT_FOUND makes the injector add onCreate. FLAG_APPLICATION marks an existing
        // onCreate that receives the injected call.
        if (methodInfo == null) {
            target.setAccessFlags(FLAG_SUPER_NOT_FOUND);
        } else { // there's an override
            target.setAccessFlags(FLAG_APPLICATION);
        }

        return target;
    }
}
