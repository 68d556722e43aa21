/*
 * Stands in for the monitoring agent's application class, which ApkRepackager writes into a
 * manifest that names none.
 */
package com.dynatrace.android.app;

public class Application extends android.app.Application {
}
