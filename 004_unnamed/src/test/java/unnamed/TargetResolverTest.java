/*
 * Checks how the instrumentation picks its targets. Before each test, metadata holding only
 * Lcom/example/Gps; is put into the InstrumentationRegistry singleton. The cases are an excluded
 * listener class, the default of an unset int property, a location listener found as a target once
 * both web request options are removed, and a null activity class list.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class TargetResolverTest {

	private static final String GPS = "Lcom/example/Gps;";
	private final ClassInfo gps = new ClassInfo(GPS);

	/**
	 * The registry is one instance shared by all tests, so each test gets fresh metadata here.
	 */
	@Before
	public void setUp() {
		ApplicationMetadata metadata = new ApplicationMetadata();
		metadata.addClassInfo(gps);
		InstrumentationRegistry.getInstance().setMetadata(metadata);
	}

	@Test
	public void excludedListenerClassLosesAllItsListeners() {
		// The excluded name is Landroid/app/Activity with no trailing semicolon. Excluding it
		// drops onOptionsItemSelected and its suffixed variant, while onClick stays.
		HashMap<String, MethodRef> listeners = new ListenerHooks(new Vector<String>(Arrays.asList("Landroid/app/Activity"))).getListeners();
		assertFalse(listeners.containsKey(InstrumentationConstants.ON_OPTIONS_ITEM_SELECTED_METHOD));
		assertFalse(listeners.containsKey(InstrumentationConstants.ON_OPTIONS_ITEM_SELECTED_METHOD + InstrumentationConstants.SHERLOCK_SUFFIX));
		assertTrue(listeners.containsKey(InstrumentationConstants.ON_CLICK_METHOD));
	}

	@Test
	public void intPropertyDefaultsBeforeAnyPropertyIsSet() {
		// A fresh ConfigStore holds no properties, so the default 7 comes back for
		// DTXPrimaryDexLimit.
		assertEquals(7, new ConfigStore().getIntProperty(7, "DTXPrimaryDexLimit"));
	}

	@Test
	public void locationListenerIsTargetWithWebRequestsOff() {
		InstrumentationConfig config = new InstrumentationConfig();
		config.removeWebRequestOption();
		config.removeWebRequestTimeOption();
		config.setListenerMatcher(new ListenerHooks(null));
		config.setLocationMatcher(new LocationHooks());
		config.setLocationClasses(new Vector<ClassInfo>(Arrays.asList(gps)));
		config.enableLocation();
		assertNotNull(config.findTarget(GPS, InstrumentationConstants.ON_LOCATION_CHANGED_METHOD, "V" + InstrumentationConstants.ANDROID_LOCATION_DESC));
	}

	@Test
	public void nullActivityClassesAreNone() {
		InstrumentationConfig config = new InstrumentationConfig();
		config.setActivityClasses(null);
		assertTrue(config.isClassTargeted(GPS));
		assertTrue(config.getTargetsOf(GPS).isEmpty());
	}
}
