/*
 * Stands in for the Android Gradle plug-in 3.4's AndroidBuilderTask: a task holding the project's
 * AndroidBuilder.
 */
package com.android.build.gradle.internal.tasks;

import com.android.builder.core.AndroidBuilder;

import org.gradle.api.DefaultTask;

public abstract class AndroidBuilderTask extends DefaultTask {
	private AndroidBuilder builder;

	public AndroidBuilder getBuilder() {
		return builder;
	}

	public void setBuilder(AndroidBuilder builder) {
		this.builder = builder;
	}
}
