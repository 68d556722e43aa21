/*
 * Stands in for the Android Gradle plug-in 3.4's BaseVariant: a build variant's name, flavour name
 * ("" without flavours), outputs and pre-build task.
 */
package com.android.build.gradle.api;

import java.util.List;

import org.gradle.api.Task;
import org.gradle.api.provider.Provider;

public interface BaseVariant {
	String getName();

	String getFlavorName();

	List<BaseVariantOutput> getOutputs();

	Task getPreBuild();

	Provider<Task> getPreBuildProvider();
}
