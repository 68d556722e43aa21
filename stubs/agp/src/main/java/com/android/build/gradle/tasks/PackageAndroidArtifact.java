/*
 * Stands in for the Android Gradle plug-in 3.4's PackageAndroidArtifact. Its action writes the
 * variant's signing configuration as signing-config.json (Gson with PlainFileGsonTypeAdaptor, read
 * back through getSigningConfig) and puts the app's APK, unsigned as it comes, into the output folder
 * under the output's file name; it does not build the APK from dex and resources.
 */
package com.android.build.gradle.tasks;

import com.android.build.gradle.internal.cxx.json.PlainFileGsonTypeAdaptor;
import com.android.build.gradle.internal.dsl.SigningConfig;
import com.android.build.gradle.internal.tasks.AndroidBuilderTask;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Collections;

import org.gradle.api.file.FileCollection;
import org.gradle.api.tasks.InputFiles;
import org.gradle.api.tasks.TaskAction;

public abstract class PackageAndroidArtifact extends AndroidBuilderTask {
	private FileCollection appApk;
	private File outputDirectory;
	private String apkName;
	private int minSdkVersion;
	private boolean debugBuild;
	private SigningConfig signingConfigData;
	private File signingConfigDirectory;

	@TaskAction
	public void doFullTaskAction() throws IOException {
		signingConfigDirectory.mkdirs();
		try (Writer out = new FileWriter(new File(signingConfigDirectory, "signing-config.json"))) {
			new GsonBuilder().registerTypeAdapter(File.class, new PlainFileGsonTypeAdaptor()).create().toJson(signingConfigData, out);
		}
		outputDirectory.mkdirs();
		Files.copy(appApk.getSingleFile().toPath(), new File(outputDirectory, apkName).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	@InputFiles
	public FileCollection getAppApk() {
		return appApk;
	}

	public void setAppApk(FileCollection appApk) {
		this.appApk = appApk;
	}

	public File getOutputDirectory() {
		return outputDirectory;
	}

	public void setOutputDirectory(File outputDirectory) {
		this.outputDirectory = outputDirectory;
	}

	public String getApkName() {
		return apkName;
	}

	public void setApkName(String apkName) {
		this.apkName = apkName;
	}

	public int getMinSdkVersion() {
		return minSdkVersion;
	}

	public void setMinSdkVersion(int minSdkVersion) {
		this.minSdkVersion = minSdkVersion;
	}

	public boolean getDebugBuild() {
		return debugBuild;
	}

	public void setDebugBuild(boolean debugBuild) {
		this.debugBuild = debugBuild;
	}

	/** File extensions stored uncompressed besides the defaults; the stand-in's DSL sets none. */
	public Collection<String> getNoCompressExtensions() {
		return Collections.emptyList();
	}

	/** The folder that holds signing-config.json once the task has run. */
	public FileCollection getSigningConfig() {
		return getProject().files(signingConfigDirectory);
	}

	public void setSigningConfigData(SigningConfig signingConfigData, File signingConfigDirectory) {
		this.signingConfigData = signingConfigData;
		this.signingConfigDirectory = signingConfigDirectory;
	}
}
