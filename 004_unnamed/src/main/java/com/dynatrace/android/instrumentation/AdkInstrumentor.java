package com.dynatrace.android.instrumentation;

import java.util.logging.Logger;

/**
 * The APK kit's start.
 */
public class AdkInstrumentor {

	private static final Logger logger = Logger.getLogger(AdkInstrumentor.class.getName());

	public static Logger getLogger() {
		return logger;
	}
}
