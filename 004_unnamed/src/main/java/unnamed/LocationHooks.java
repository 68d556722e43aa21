/*
 * Registers the platform onLocationChanged listener, plus a GOOGLE_PLAY_SUFFIX variant with the
 * same "VLandroid/location/Location;" descriptor. It maps both to one hook, setGpsLocation on
 * DYNATRACE_AGENT_DESC with descriptor "ILandroid/location/Location;". Each mapping copies the
 * owner, name and descriptor from the listener entry just put in the map.
 */
package unnamed;

public class LocationHooks extends AbstractListenerFilter {

	public LocationHooks() {
		// null: this filter skips no listeners.
		super(null);
	}

	@Override
	protected void initListeners() {
		// The suffix is added to the inherited suffix list, and it is the same suffix that forms
		// the second listener's key below.
		methodNameSuffixes.add(InstrumentationConstants.GOOGLE_PLAY_SUFFIX);

		final String onLocationChangedParams = InstrumentationConstants.VOID_CODE + InstrumentationConstants.ANDROID_LOCATION_DESC;

		listeners.put(InstrumentationConstants.ON_LOCATION_CHANGED_METHOD, new MethodRef(InstrumentationConstants.ANDROID_LOCATION_LISTENER_DESC, InstrumentationConstants.ON_LOCATION_CHANGED_METHOD, onLocationChangedParams));
		listeners.put(InstrumentationConstants.ON_LOCATION_CHANGED_METHOD + InstrumentationConstants.GOOGLE_PLAY_SUFFIX, new MethodRef(InstrumentationConstants.GMS_LOCATION_LISTENER_DESC, InstrumentationConstants.ON_LOCATION_CHANGED_METHOD, onLocationChangedParams));

		MethodRef listener = listeners.get(InstrumentationConstants.ON_LOCATION_CHANGED_METHOD);
		// A single hook instance is shared by both mappings, because both listener types deliver
		// the same Location argument.
		final MethodRef gpsHook = new MethodRef(InstrumentationConstants.DYNATRACE_AGENT_DESC, InstrumentationConstants.SET_GPS_LOCATION_METHOD, InstrumentationConstants.INT_CODE + InstrumentationConstants.ANDROID_LOCATION_DESC);

		if (listener != null) {
			mappings.add(new ListenerMapping(listener.getClassName(), listener.getMemberName(), listener.getDescriptor(), gpsHook));
		}

		listener = listeners.get(InstrumentationConstants.ON_LOCATION_CHANGED_METHOD + InstrumentationConstants.GOOGLE_PLAY_SUFFIX);

		if (listener != null) {
			mappings.add(new ListenerMapping(listener.getClassName(), listener.getMemberName(), listener.getDescriptor(), gpsHook));
		}
	}
}
