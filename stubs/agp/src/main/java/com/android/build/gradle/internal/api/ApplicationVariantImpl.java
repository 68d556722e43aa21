/*
 * Stands in for the Android Gradle plug-in 3.4's ApplicationVariantImpl: a variant with its
 * pre-build task, its package task and the one APK output of that task.
 */
package com.android.build.gradle.internal.api;

import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.api.BaseVariantOutput;
import com.android.build.gradle.tasks.PackageAndroidArtifact;

import java.util.Collections;
import java.util.List;

import org.gradle.api.Task;
import org.gradle.api.provider.Provider;

/**
 * Unlike the plug-in's variants, which can have several outputs (for example with APK splits),
 * getOutputs here always gives exactly one, wrapping the package task.
 */
public class ApplicationVariantImpl implements ApplicationVariant {
	private final String name;
	private final String flavorName;
	private final Task preBuild;
	private final PackageAndroidArtifact packageTask;

	public ApplicationVariantImpl(String name, String flavorName, Task preBuild, PackageAndroidArtifact packageTask) {
		this.name = name;
		this.flavorName = flavorName;
		this.preBuild = preBuild;
		this.packageTask = packageTask;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getFlavorName() {
		return flavorName;
	}

	@Override
	public List<BaseVariantOutput> getOutputs() {
		return Collections.singletonList(new BaseVariantOutputImpl(packageTask));
	}

	@Override
	public Task getPreBuild() {
		return preBuild;
	}

	@Override
	public Provider<Task> getPreBuildProvider() {
		return preBuild.getProject().provider(() -> preBuild);
	}

	@Override
	public Provider<PackageAndroidArtifact> getPackageApplicationProvider() {
		return packageTask.getProject().provider(() -> packageTask);
	}
}
