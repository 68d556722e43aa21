/*
 * Stands in for the Android Gradle plug-in 3.4's application plug-in (id com.android.application),
 * whose real Gradle layer needs Gradle 5+. It registers the "android" extension and, once the build
 * script is evaluated, makes the one variant "debug" (no flavours): preDebugBuild, packageDebug (puts
 * the app's APK, android.appApk, into build/outputs/apk/debug as <project name>-debug.apk) and
 * assembleDebug, and adds the variant to android.applicationVariants.
 */
package com.android.build.gradle;

import com.android.build.gradle.internal.api.ApplicationVariantImpl;
import com.android.build.gradle.tasks.PackageApplication;
import com.android.builder.core.AndroidBuilder;
import com.android.builder.errors.EvalIssueReporter;
import com.android.builder.model.Version;
import com.android.ide.common.process.DefaultProcessExecutor;
import com.android.utils.StdLogger;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;

public class AppPlugin implements Plugin<Project> {
	@Override
	public void apply(Project project) {
		AppExtension android = project.getExtensions().create("android", AppExtension.class);
		project.afterEvaluate(p -> {
			StdLogger logger = new StdLogger(StdLogger.Level.WARNING);
			DefaultProcessExecutor executor = new DefaultProcessExecutor(logger);
			// Issues reported during packaging fail the build.
			EvalIssueReporter issues = (EvalIssueReporter) Proxy.newProxyInstance(EvalIssueReporter.class.getClassLoader(),
					new Class<?>[] {EvalIssueReporter.class}, (proxy, method, args) -> {
						throw new GradleException(method.getName() + " " + Arrays.toString(args));
					});
			AndroidBuilder builder = new AndroidBuilder(project.getPath(), "Android Gradle " + Version.ANDROID_GRADLE_PLUGIN_VERSION,
					executor, executor::execute, issues, null, logger);

			Task preBuild = project.getTasks().create("preDebugBuild");
			PackageApplication packageTask = project.getTasks().create("packageDebug", PackageApplication.class);
			packageTask.setBuilder(builder);
			packageTask.setAppApk(project.files(android.getAppApk()));
			packageTask.setOutputDirectory(new File(project.getBuildDir(), "outputs/apk/debug"));
			packageTask.setApkName(project.getName() + "-debug.apk");
			packageTask.setMinSdkVersion(android.getMinSdkVersion());
			packageTask.setDebugBuild(true);
			packageTask.setSigningConfigData(android.getSigningConfig(), new File(project.getBuildDir(), "intermediates/signing_config/debug"));
			packageTask.dependsOn(preBuild);
			project.getTasks().create("assembleDebug").dependsOn(packageTask);
			android.getApplicationVariants().add(new ApplicationVariantImpl("debug", "", preBuild, packageTask));
		});
	}
}
