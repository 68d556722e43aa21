/*
 * Stands in for the Android Gradle plug-in 3.4's ApplicationVariant: a variant of an application.
 */
package com.android.build.gradle.api;

public interface ApplicationVariant extends ApkVariant {
}
