/*
 * Stands in for the Android Gradle plug-in 3.4's ApkVariant: a variant that packages an APK.
 */
package com.android.build.gradle.api;

import com.android.build.gradle.tasks.PackageAndroidArtifact;

import org.gradle.api.provider.Provider;

public interface ApkVariant extends BaseVariant {
	Provider<PackageAndroidArtifact> getPackageApplicationProvider();
}
