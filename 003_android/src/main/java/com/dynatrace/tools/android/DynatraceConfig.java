package com.dynatrace.tools.android;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.gradle.api.Action;
import org.gradle.api.Named;
import org.gradle.api.NamedDomainObjectContainer;
import org.gradle.api.Project;

/**
 * The plug-in's extension in a build script: the folder of the APK kit (apkitDir, searched for the
 * instrument script), a default configuration and configurations named after product flavours.
 * A variant takes the configuration of its flavour, or the default one when there is none; a
 * variant without flavours has the flavour name "".
 */
public class DynatraceConfig {
	private final Project project;
	private final FlavorConfig defaultConfig = new FlavorConfig("");
	private final NamedDomainObjectContainer<FlavorConfig> productFlavors;
	private Object apkitDir;

	public DynatraceConfig(Project project) {
		this.project = project;
		productFlavors = project.container(FlavorConfig.class);
	}

	/** The kit folder, resolved against the project folder; null when not set. */
	public File apkitDir() {
		return apkitDir == null ? null : project.file(apkitDir);
	}

	public void setApkitDir(Object apkitDir) {
		this.apkitDir = apkitDir;
	}

	public void defaultConfig(Action<? super FlavorConfig> action) {
		action.execute(defaultConfig);
	}

	public void productFlavors(Action<? super NamedDomainObjectContainer<FlavorConfig>> action) {
		action.execute(productFlavors);
	}

	public FlavorConfig findProductFlavor(String flavorName) {
		FlavorConfig flavor = productFlavors.findByName(flavorName);
		return flavor != null ? flavor : defaultConfig;
	}

	/** The settings of one flavour, or of the default configuration. */
	public static class FlavorConfig implements Named {
		private final String name;
		private String applicationId;
		private String beaconURL;
		private String environmentId;
		private String cluster;
		private String startupPath;
		private Map<String, String> agentProperties = new HashMap<>();

		public FlavorConfig(String name) {
			this.name = name;
		}

		@Override
		public String getName() {
			return name;
		}

		public String getApplicationId() {
			return applicationId;
		}

		public void setApplicationId(String applicationId) {
			this.applicationId = applicationId;
		}

		public String getBeaconURL() {
			return beaconURL;
		}

		public void setBeaconURL(String beaconURL) {
			this.beaconURL = beaconURL;
		}

		public String getEnvironmentId() {
			return environmentId;
		}

		public void setEnvironmentId(String environmentId) {
			this.environmentId = environmentId;
		}

		public String getCluster() {
			return cluster;
		}

		public void setCluster(String cluster) {
			this.cluster = cluster;
		}

		public String getStartupPath() {
			return startupPath;
		}

		public void setStartupPath(String startupPath) {
			this.startupPath = startupPath;
		}

		/** Copied whole into the agent properties, so it is never null. */
		public Map<String, String> getAgentProperties() {
			return agentProperties;
		}

		public void setAgentProperties(Map<String, String> agentProperties) {
			this.agentProperties = new HashMap<>(agentProperties);
		}
	}
}
