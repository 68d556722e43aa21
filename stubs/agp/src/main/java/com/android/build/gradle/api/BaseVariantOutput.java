/*
 * Stands in for the Android Gradle plug-in 3.4's BaseVariantOutput: one output file of a variant.
 */
package com.android.build.gradle.api;

import java.io.File;

public interface BaseVariantOutput {
	File getOutputFile();
}
