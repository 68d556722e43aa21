package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides common implementation of the  {@link MetadataFilter} interface. Specializations are needed
 * to describe their list of {@link #listeners}. The base class creates a list of {@link #mappings} between the observed
 * method declared in {@link #listeners} and a instrumentation stub method.
 */
public abstract class AbstractListenerFilter implements MetadataFilter {
	
	private static final Logger logger = Logger.getLogger(AbstractListenerFilter.class.getName());

	protected final ArrayList<String> methodNameSuffixes = new ArrayList<String>();
	protected final HashMap<String, MethodRef> listeners = new HashMap<String, MethodRef>();
	protected final Vector<ListenerMapping> mappings = new Vector<ListenerMapping>();
	
	/**
	 * @param skippedClasses classes whose listeners are removed, may be null
	 */
	public AbstractListenerFilter(Vector<String> skippedClasses) {
		
		// Runs from this constructor, before any subclass field initializers, so initListeners may
		// only fill this class's own fields (listeners, mappings, methodNameSuffixes).
		initListeners();
		
		// Only listeners is pruned here. Mappings that initListeners already added stay in place.
		removeSkippedListeners(skippedClasses);

		if (logger.isLoggable(Level.FINE)) {
			for (ListenerMapping mapping: mappings) {
				logger.fine("Map " + mapping.getClassName() + " to " + mapping.getTarget().toKey());
			}
		}
	}


	protected abstract void initListeners();


	private void removeSkippedListeners(Vector<String> skippedClasses) {
		if (skippedClasses == null)
			return;

		// Iterates over a copy so that removing from listeners does not disturb the loop.
		HashMap<String, MethodRef> checkList = new HashMap<String, MethodRef>(listeners);

		for (String skippedClass : skippedClasses) {
			String packageName;
			String className;
			int pos = skippedClass.lastIndexOf("/");

			// With no slash, or only a leading one, the whole entry is the class name and the
			// package is empty, which every class name starts with. "com/foo/Bar" splits into
			// package "com/foo" and class "Bar".
			if (pos < 1) {
				packageName = "";
				className = skippedClass;
			} else {
				packageName = skippedClass.substring(0, pos);
				className = skippedClass.substring(pos + 1, skippedClass.length());
			}

			for (Map.Entry<String, MethodRef> entry : checkList.entrySet()) {
				MethodRef methodRef = entry.getValue();
				if (methodRef.getClassName().startsWith(packageName) && (
                        methodRef.getClassName().endsWith(className + ";") || methodRef.getMemberName().endsWith(className))) {
					logger.fine(String.format("Skip listener %s", methodRef.toKey()));
					listeners.remove(entry.getKey());
				}
			}
		}
	}

    /**
     * Create a mapping between the observed method and its instrumentation stub method
     * @param className class of the stub method
     * @param methodName name of the observed listener method
     * @param descriptor descriptor of the stub method, or null to use the listener's descriptor
     */
	protected void addMapping(String className, String methodName, String descriptor) {
		// Listeners are keyed by method name, so there is one listener per name. A name that is
		// not a key adds no mapping.
		MethodRef target = listeners.get(methodName);

		if (target != null) {
			if (descriptor == null)
				descriptor = target.getDescriptor();
			
			MethodRef to = new MethodRef(className, target.getMemberName(), descriptor);
			// The mapping is keyed by the listener's own descriptor. The target is the stub class
			// with the same member name and the given descriptor.
			mappings.add(new ListenerMapping(target.getClassName(), target.getMemberName(), target.getDescriptor(), to));
		}
	}

    /**
     * Find the matching method for the given arguments
     * @param classType
     * @param memberName
     * @param descriptor
     * @param classes A collection of observed super-class types: @code classType must be among them
     * @return the mapped stub method, or null if none matches
     */
	public MethodRef lookupListener(String classType, String memberName, String descriptor, Vector<ClassInfo> classes) {
		ClassInfo ci = InstrumentationRegistry.getInstance().getMetadata().getClassInfo(classType);
		if (ci == null)
			return null;

		if (classes == null || !classes.contains(ci))
			return null;

		// Mappings are checked in insertion order and the first name match wins. A mapping with a
		// null descriptor accepts any descriptor.
		for (ListenerMapping mapping: mappings) {
			if (mapping.getMemberName().equals(memberName)) {
				if (mapping.getDescriptor() != null) {
					if (mapping.getDescriptor().equals(descriptor))
						return mapping.getTarget();

				} else {
					return mapping.getTarget();
				}
			}
		}

		return null;
	}


    /**
     * @see MetadataFilter#matchesClass(ClassInfo)
     */
	@Override
	public boolean matchesClass(ClassInfo candidate) {
		boolean classNameMatch = false;

		if (candidate == null)
			return false;

		for (MethodRef method : listeners.values()) {
			classNameMatch = candidate.isDescendantOf(method.getClassName());
			if (classNameMatch) {
				logger.fine("Candidate listener class " + candidate.getName());
				break;
			}
		}

		// A class must descend from a listener class (or match as an extra class) and must also
		// have at least one listener method found for this filter.
		return (classNameMatch || matchesExtraClass(candidate)) && hasMatchingHooks(candidate);
	}

	/**
	 * @see MetadataFilter#matchesMethod(MemberInfo)
	 */
	@Override
	public boolean matchesMethod(MemberInfo candidate) {
		// Abstract methods have no body to instrument.
		if (candidate.isAbstract())
			return false;

		// The extra-method hook accepts a method before the listener-name lookup is done.
		if (matchesExtraMethod(candidate))
			return true;

		boolean classNameMatch = false;
		boolean descriptorMatch = false;

		ClassInfo ci = InstrumentationRegistry.getInstance().getMetadata().getClassInfo(candidate.getClassName());
		MethodRef match = listeners.get(candidate.getName());
		
		if (match == null)
			return false;
		
		classNameMatch = matchesByMethodName(match, candidate, ci);

		if (!classNameMatch)
			return false;

		// A listener with a null descriptor never matches here, although lookupListener treats a
		// null descriptor as matching anything.
		if (match.getDescriptor() != null) {
			descriptorMatch = match.getDescriptor().equals(candidate.getDescriptor());
		}
		
		if (descriptorMatch) {
			logger.fine("Accepting listener method " + candidate.getName());
			return true;
		}

		return false;
	}


	/**
	 * Find extra class names to consider for instrumentation, if any.
	 * 
	 * @param candidate
	 * @return true if the @candidate class shall be considered as well.
	 */
	public boolean matchesExtraClass(ClassInfo candidate) {
		return false;
	}

	/**
	 * Find extra class members to consider for instrumentation, if any.
	 * 
	 * @param candidate
	 * @return true if the @candidate method shall be accepted.
	 */
	public boolean matchesExtraMethod(MemberInfo candidate) {
		return false;
	}

    /**
     * @param candidate
     * @return true if the @candidate class has listener methods matched by this filter.
     */
	private boolean hasMatchingHooks(ClassInfo candidate) {
		Vector<MemberInfo> methods = candidate.getMembers(this);
		
		if (methods == null || methods.isEmpty())
			return false;
		
		logger.fine("Accepting class " + candidate.getName());
		return true;
	}

	/**
	 * First tries the listener found under the exact name. Otherwise it tries keys name+suffix in
	 * methodNameSuffixes order, takes the first present, and requires ci to descend from that
	 * listener's class.
	 */
	protected boolean matchesByMethodName(MethodRef listener, MemberInfo method, ClassInfo ci) {
		
		if (ci.isDescendantOf(listener.getClassName()))
			return true;

		for (String suffix: methodNameSuffixes) {
			listener = listeners.get(method.getName() + suffix);
			if (listener != null)
				break;
		}
		
		return listener != null && ci.isDescendantOf(listener.getClassName());
	}

	/**
	 * Returns the live map, so changes by callers affect later matching.
	 */
	public HashMap<String, MethodRef> getListeners() {
		return listeners;
	}
}
