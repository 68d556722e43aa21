/*
 * Stands in for the Android Gradle plug-in 3.4's ApkCreatorFactories: gives apkzlib's APK creator
 * factory, with entries aligned to 4 bytes as zipalign does.
 */
package com.android.build.gradle.internal.packaging;

import com.android.tools.build.apkzlib.zfile.ApkCreatorFactory;
import com.android.tools.build.apkzlib.zfile.ApkZFileCreatorFactory;
import com.android.tools.build.apkzlib.zip.AlignmentRules;
import com.android.tools.build.apkzlib.zip.ZFileOptions;

import org.gradle.api.Project;

public final class ApkCreatorFactories {
	private ApkCreatorFactories() {
	}

	/** The stand-in reads no project properties, and debug and release builds are packaged alike. */
	public static ApkCreatorFactory fromProjectProperties(Project project, boolean debuggableBuild) {
		return new ApkZFileCreatorFactory(new ZFileOptions().setAlignmentRule(AlignmentRules.constant(4)));
	}
}
