/*
 * Adds, for each output of each Android application variant, a task that post-processes the
 * packaged APK, runs after the package task, and puts its result back in place of that APK. apply
 * first reads the Android Gradle Plugin version by reflection and rejects unknown versions. That
 * version then decides, at each reflective call, how the pre-build task, package task, signing
 * configuration and file paths are reached. A single prepareApkit task is made a dependency of
 * every variant's pre-build task. OutputFileProvider works out the temporary instrumented file and
 * the packaged APK location anew on each lookup.
 */
package com.dynatrace.tools.android;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApkVariant;
import com.android.build.gradle.api.ApkVariantOutput;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.api.BaseVariant;
import com.android.build.gradle.api.BaseVariantOutput;
import com.android.build.gradle.internal.api.BaseVariantOutputImpl;
import com.android.build.gradle.internal.dsl.SigningConfig;
import com.android.build.gradle.tasks.PackageApplication;

import java.io.File;
import java.lang.reflect.Method;

import javax.inject.Inject;

import org.gradle.api.Action;
import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.file.FileCollection;
import org.gradle.api.tasks.Copy;
import org.gradle.internal.reflect.Instantiator;
import org.jetbrains.annotations.NotNull;

/**
 * Gradle plug-in that creates a task "autoInstrument{Variant}" for every
 * application variant. The task runs after the package task and its
 * instrumented APK is copied back to the location of the packaged APK.
 */
public class DynatraceAndroidPlugin implements Plugin<Project> {
	/**
	 * Injected by Gradle and used only to build the config extension, with the project passed as
	 * its constructor argument.
	 */
	private final Instantiator instantiator;
	/**
	 * Set by apply before any variant callback runs; the callbacks and OutputFileProvider all
	 * branch on it, so it must not be read before apply.
	 */
	private AGPVersion agpVersion;

	@Inject
	public DynatraceAndroidPlugin(Instantiator instantiator)
	{
		this.instantiator = instantiator;
	}

	/**
	 * Reads the version constant by reflection, so any failure (class or field absent) becomes a
	 * GradleException saying the project is not an Android one rather than a class-loading error.
	 * A version string that determineAGPVersion maps to VUNKNOWN is rejected as well.
	 */
	public static AGPVersion determineAndVerifyAGPVersion() {
		String rawVersion;
		try {
			Class<?> versionClass = Class.forName("com.android.builder.model.Version");
			rawVersion = (String)versionClass.getDeclaredField("ANDROID_GRADLE_PLUGIN_VERSION").get(null);
		} catch (Exception e) {
			throw new GradleException(
					"The Dynatrace Android Gradle Plugin can only be applied to Android projects");
		}
		AGPVersion agpVersion = AGPVersion.determineAGPVersion(rawVersion);
		if (agpVersion == AGPVersion.VUNKNOWN) {
			throw new GradleException(
					"The version of the Android Gradle Plugin you are using is not yet known to the Dynatrace Android Gradle Plugin." +
							"Make sure to use the latest version of the Dynatrace Android Gradle Plugin");
		}
		return agpVersion;
	}

	@Override
	public void apply(@NotNull Project project) {
		agpVersion = determineAndVerifyAGPVersion();

		final DynatraceConfig config = instantiator.newInstance(
				DynatraceConfig.class, project);
		// The extension is registered before tasks are created because createAutoInstrumentTasks
		// and the task configuration actions look it up by type.
		project.getExtensions().add("dynatrace", config);

		createAutoInstrumentTasks(project);
	}

	private void createAutoInstrumentTasks(final Project project) {
		// One task is shared by all variants; its action only logs the apkit directory at info
		// level.
		DefaultTask prepareApkitTask = project.getTasks().create("prepareApkit",DefaultTask.class);
		prepareApkitTask.doLast((task)-> {
			task.getLogger().info("prepare {}", project.getExtensions().getByType(DynatraceConfig.class).apkitDir());
		});

		final AppExtension appExtension = project
				.getExtensions().getByType(AppExtension.class);
		// all() runs the action for variants that already exist and for any added later.
		appExtension.getApplicationVariants().all(new Action<ApplicationVariant>() {
			@Override
			public void execute(@NotNull final ApplicationVariant applicationVariant) {
				// For V3_3 and V3_4 the pre-build task is reached through a provider method found
				// by reflection and realised with Provider.get; every other known version calls
				// getPreBuild directly.
				if (agpVersion.isEither(AGPVersion.V3_3, AGPVersion.V3_4)) {
					try {
						Method methodGetPreBuildProvider = BaseVariant.class.getDeclaredMethod("getPreBuildProvider");
						Object prov = methodGetPreBuildProvider.invoke(applicationVariant);
						Task preBuildTask = (Task)Class.forName("org.gradle.api.provider.Provider").getMethod("get").invoke(prov);
						preBuildTask.dependsOn(prepareApkitTask);
					} catch (Exception e) {
						throw new GradleException("Failed to establish task dependency",e);
					}
				} else {
					applicationVariant.getPreBuild().dependsOn(prepareApkitTask);
				}

				// Upper-cases only the first character, e.g. "freeDebug" becomes "FreeDebug", for
				// use in task names.
				@SuppressWarnings("ConstantConditions")
				final String capitalizedVariantName =applicationVariant.getName().substring(0, 1).toUpperCase()
						+ applicationVariant.getName().substring(1);

				Iterable<BaseVariantOutput> variantOutputs;
				try {
					// Outputs are read reflectively, and the result is cast without a check to an
					// Iterable of BaseVariantOutput.
					Method methodOutputs = ApplicationVariant.class.getMethod("getOutputs");
					methodOutputs.setAccessible(true);
					variantOutputs = (Iterable<BaseVariantOutput>) methodOutputs.invoke(applicationVariant);
				} catch (Exception e){
					throw new GradleException("Failed to read: variant outputs", e);
				}
				int outputNumber = 0;
				for (BaseVariantOutput baseVariantOutput: variantOutputs) {
					// Each output gets its own tasks: the first is named after the variant alone, later
					// ones (density or ABI splits) carry their number, e.g. "autoInstrumentDebug2".
					final String outputTaskName = capitalizedVariantName + (++outputNumber > 1 ? String.valueOf(outputNumber) : "");
					// Assumes every output is an ApkVariantOutput; any other output type fails
					// here with a ClassCastException.
					final ApkVariantOutput apkVariantOutput = (ApkVariantOutput)baseVariantOutput;
					final PackageApplication packageTask;
					try {
						// Up to V3_2 the package task comes from the output itself; for later
						// versions it comes from the variant's provider, so all outputs of one
						// variant share the same package task.
						if (agpVersion.isOlderOrEqual(AGPVersion.V3_2)) {
							Method methodPackage = ApkVariantOutput.class.getDeclaredMethod("getPackageApplication");
							packageTask = (PackageApplication)methodPackage.invoke(apkVariantOutput);
						} else {
							Method methodGetPackageApplication = ApkVariant.class.getDeclaredMethod("getPackageApplicationProvider");
							Object prov = methodGetPackageApplication.invoke(applicationVariant);
							packageTask = (PackageApplication)Class.forName("org.gradle.api.provider.Provider").getMethod("get").invoke(prov);
						}
					} catch (Exception e) {
						throw new GradleException("Failed to get PackageApplication task",e);
					}

					final DynatraceConfig config = project.getExtensions().getByType(DynatraceConfig.class);

					// Fails at configuration time when the flavor's agent properties still set
					// DTXBKSFileName, before any task for this output is created.
					if(config.findProductFlavor(applicationVariant.getFlavorName()).getAgentProperties().get("DTXBKSFileName") != null) {
						throw new GradleException("As of Dynatrace Gradle plugin version 7.2 the auto-instrumentation property \"DTXBKSFileName\" is no longer supported.\n" +
								"Instead use the ConfigurationBuilder API in a manual agent startup and pass a keystore file. For more information see the documentation:\n" +
								"https://www.dynatrace.com/support/help/deploy-dynatrace/oneagent/android/customization/oneagent-sdk-for-android/#388start-oneagent");
					}

					// The configuration action runs when the task is created. Up to V3_2 the
					// package task's signing value is a SigningConfig; for later versions it is a
					// FileCollection. The convention mappings are read lazily when the task asks
					// for each property, so values from the config extension are taken at that
					// time.
					AutoInstrumentTask instrumentTask = project.getTasks()
							.create("autoInstrument" + outputTaskName,AutoInstrumentTask.class, new Action<AutoInstrumentTask>() {
						@Override
						public void execute(@NotNull final AutoInstrumentTask autoInstrumentTask) {
							try {
								Method getSigningConfig = packageTask.getClass().getDeclaredMethod("getSigningConfig");
								getSigningConfig.setAccessible(true);
								Object coarseSigningConfig = getSigningConfig.invoke(packageTask);
								if (agpVersion.isOlderOrEqual(AGPVersion.V3_2)) {
									autoInstrumentTask.setSigningConfig((SigningConfig)coarseSigningConfig);
								} else {
									autoInstrumentTask.setSigningConfigFileCollection((FileCollection) coarseSigningConfig);
								}
							}  catch (Exception e) {
								throw new GradleException("Cannot read the signing configuration",e);
							}
							autoInstrumentTask.setAndroidPluginVersion(agpVersion);
							autoInstrumentTask.setPackageTask(packageTask);

							// One provider per task; outputFile always lives in this task's
							// temporary directory.
							OutputFileProvider prov = new OutputFileProvider(packageTask, apkVariantOutput, agpVersion, autoInstrumentTask);
							autoInstrumentTask.conventionMapping("outputFile",()->prov.getOutputFile());
							autoInstrumentTask.conventionMapping("apkFile",()->prov.getApkFile());
							autoInstrumentTask.conventionMapping("apkitDir",config::apkitDir);
							autoInstrumentTask.conventionMapping("applicationId",config.findProductFlavor(applicationVariant.getFlavorName())::getApplicationId);
							autoInstrumentTask.conventionMapping("beaconURL",config.findProductFlavor(applicationVariant.getFlavorName())::getBeaconURL);
							autoInstrumentTask.conventionMapping("environmentId",config.findProductFlavor(applicationVariant.getFlavorName())::getEnvironmentId);
							autoInstrumentTask.conventionMapping("cluster",config.findProductFlavor(applicationVariant.getFlavorName())::getCluster);
							autoInstrumentTask.conventionMapping("startupPath",config.findProductFlavor(applicationVariant.getFlavorName())::getStartupPath);
							autoInstrumentTask.conventionMapping("agentProperties",config.findProductFlavor(applicationVariant.getFlavorName())::getAgentProperties);
						}
					});
					// Depends on the package task by name, e.g. "packageFreeDebug", which is the
					// same for every output of the variant.
					instrumentTask.dependsOn("package" + capitalizedVariantName);

					// For V1_5 the zipalign step is pointed at the instrumented file instead of
					// adding a copy task.
					if (agpVersion == AGPVersion.V1_5) {
						// set up zipalign task input
						try {
							Method methodZipAlign = ApkVariantOutput.class.getDeclaredMethod("getZipAlign");
							methodZipAlign.setAccessible(true);
							Object zipAlign = methodZipAlign.invoke(apkVariantOutput);
							Method methodInputFile = zipAlign.getClass().getDeclaredMethod("setInputFile", File.class);
							methodInputFile.setAccessible(true);
							// Calling getOutputFile here resolves the path during configuration.
							methodInputFile.invoke(zipAlign,instrumentTask.getOutputFile());
						}catch(Exception e) {
							throw new GradleException("Cannot set input file for task ZipAlign", e);
						}
					} else {
						// copy to apk folder location
						final Copy copyTask = project.getTasks().create(
								"copyInstrumented" + outputTaskName, Copy.class);
						// The copy target is the packaged APK's directory. Both provider branches
						// give outputFile the same file name as apkFile, so the copy replaces the
						// packaged APK with the instrumented one.
						copyTask.dependsOn(instrumentTask);
						copyTask.from(instrumentTask.getOutputFile());
						copyTask.into(instrumentTask.getApkFile().getParentFile());
						// finalizedBy makes the copy run whenever instrumentation has run, without
						// callers having to request it.
						instrumentTask.finalizedBy(copyTask);
					}
					// Running the package task therefore always triggers instrumentation, and
					// through it the copy or the zipalign input.
					packageTask.finalizedBy(instrumentTask);
				}

			}
		});
	}


	/**
	 * Supplies the two file paths that the convention mappings and the copy or zipalign setup
	 * read; both are computed from the package task, the output and the outer agpVersion.
	 */
	private class OutputFileProvider {

		final PackageApplication packageApplication;
		final ApkVariantOutput apkVariantOutput ;
		final AGPVersion pluginVersion;
		final AutoInstrumentTask autoInstrumentTask;
		private File outputFile;
		private File apkFile;

		public OutputFileProvider(PackageApplication packageApplication, ApkVariantOutput apkVariantOutput, AGPVersion pluginVersion, AutoInstrumentTask autoInstrumentTask) {
			this.packageApplication = packageApplication;
			this.apkVariantOutput = apkVariantOutput;
			this.pluginVersion = pluginVersion;
			this.autoInstrumentTask = autoInstrumentTask;
		}

		/**
		 * Uses one of three branches by version. Up to V2_3 the package task's own getOutputFile
		 * gives the APK. Up to V3_2 the variant output's file is used. Later versions join the
		 * package task's output directory with the output's file name.
		 */
		private void calculateOutputFiles() {
			if (agpVersion.isOlderOrEqual(AGPVersion.V2_3)) {
				String className;
				// The class that declares getOutputFile differs by version, so the method is
				// looked up on the class named here rather than on packageApplication's runtime
				// type.
				if (agpVersion.isOlderOrEqual(AGPVersion.V1_5)) {
					className = "com.android.build.gradle.tasks.PackageApplication";
				} else {
					className = "com.android.build.gradle.tasks.PackageAndroidArtifact";
				}
				File outFile;
				try {
					outFile = (File) Class.forName(className).getDeclaredMethod("getOutputFile").invoke(packageApplication);
				} catch(Exception e) {
					e.printStackTrace();
					throw new GradleException("Cannot determine output directories",e);
				}
				// Keeps the APK's file name, so the later copy back into its directory overwrites
				// it.
				outputFile = new File(autoInstrumentTask.getTemporaryDir(),outFile.getName());
				apkFile = outFile;
			} else if(agpVersion.isOlderOrEqual(AGPVersion.V3_2)) {
				outputFile=new File(autoInstrumentTask.getTemporaryDir(),apkVariantOutput.getOutputFile().getName());
				apkFile = apkVariantOutput.getOutputFile();
			} else {
				// Both values come from protected or internal API, reached by reflection; any
				// failure is rethrown as a GradleException after printing the stack trace.
				try {
					Method getOutputDirectory =
							Class.forName("com.android.build.gradle.tasks.PackageAndroidArtifact").
									getDeclaredMethod("getOutputDirectory");
					File outputDir = (File)getOutputDirectory.invoke(packageApplication);
					Method getOutputFileName = BaseVariantOutputImpl.class.getDeclaredMethod("getOutputFileName");
					String fileName = (String)getOutputFileName.invoke(apkVariantOutput);
					outputFile = new File(autoInstrumentTask.getTemporaryDir(),fileName);
					apkFile = new File(outputDir,fileName);
				} catch(Exception e) {
					e.printStackTrace();
					throw new GradleException("Cannot determine output directories",e);
				}
			}
		}
		/**
		 * Recomputes on every call and does not cache, so each lookup reflects the current state
		 * of the package task and output.
		 */
		File getOutputFile() {
			calculateOutputFiles();
			return outputFile;
		}
		File getApkFile() {
			calculateOutputFiles();
			return apkFile;
		}
	}

}
