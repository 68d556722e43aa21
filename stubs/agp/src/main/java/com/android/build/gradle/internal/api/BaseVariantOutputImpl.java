/*
 * Stands in for the Android Gradle plug-in 3.4's BaseVariantOutputImpl and, as the only output
 * kind here, its APK output: the APK that a package task writes into its output folder.
 */
package com.android.build.gradle.internal.api;

import com.android.build.gradle.api.ApkVariantOutput;
import com.android.build.gradle.tasks.PackageAndroidArtifact;

import java.io.File;

public class BaseVariantOutputImpl implements ApkVariantOutput {
	private final PackageAndroidArtifact packageTask;

	public BaseVariantOutputImpl(PackageAndroidArtifact packageTask) {
		this.packageTask = packageTask;
	}

	public String getOutputFileName() {
		return packageTask.getApkName();
	}

	@Override
	public File getOutputFile() {
		return new File(packageTask.getOutputDirectory(), getOutputFileName());
	}
}
