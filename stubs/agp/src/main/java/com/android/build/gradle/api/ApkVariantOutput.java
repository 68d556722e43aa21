/*
 * Stands in for the Android Gradle plug-in 3.4's ApkVariantOutput: an APK output of a variant.
 */
package com.android.build.gradle.api;

public interface ApkVariantOutput extends BaseVariantOutput {
}
