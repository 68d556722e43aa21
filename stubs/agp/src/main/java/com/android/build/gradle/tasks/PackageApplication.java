/*
 * Stands in for the Android Gradle plug-in 3.4's PackageApplication: the package task of an
 * application variant.
 */
package com.android.build.gradle.tasks;

public class PackageApplication extends PackageAndroidArtifact {
}
