/*
 * Stands in for the monitoring agent's main class: the one call that LocationHooks injects into
 * onLocationChanged, which here logs the location it is given.
 */
package com.dynatrace.android.agent;

import android.location.Location;
import android.util.Log;

public class Dynatrace {

	public static int setGpsLocation(Location location) {
		Log.i("Agent", "setGpsLocation " + location);
		return 0;
	}
}
