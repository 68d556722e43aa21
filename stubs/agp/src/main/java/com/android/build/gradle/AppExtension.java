/*
 * Stands in for the Android Gradle plug-in 3.4's "android" extension of an application: its
 * application variants, and the few settings the stand-in's package task uses: the app's APK
 * (appApk, anything project.files() takes, e.g. the task that builds it), the minimum SDK version
 * and the signing configuration of the debug variant.
 */
package com.android.build.gradle;

import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.internal.dsl.SigningConfig;

import org.gradle.api.Action;
import org.gradle.api.DomainObjectSet;
import org.gradle.api.internal.DefaultDomainObjectSet;

public class AppExtension {
	private final DomainObjectSet<ApplicationVariant> applicationVariants = new DefaultDomainObjectSet<ApplicationVariant>(ApplicationVariant.class);
	private final SigningConfig signingConfig = new SigningConfig("debug");
	private Object appApk;
	private int minSdkVersion = 1;

	public DomainObjectSet<ApplicationVariant> getApplicationVariants() {
		return applicationVariants;
	}

	public Object getAppApk() {
		return appApk;
	}

	public void setAppApk(Object appApk) {
		this.appApk = appApk;
	}

	public int getMinSdkVersion() {
		return minSdkVersion;
	}

	public void setMinSdkVersion(int minSdkVersion) {
		this.minSdkVersion = minSdkVersion;
	}

	public SigningConfig getSigningConfig() {
		return signingConfig;
	}

	public void signingConfig(Action<? super SigningConfig> action) {
		action.execute(signingConfig);
	}
}
