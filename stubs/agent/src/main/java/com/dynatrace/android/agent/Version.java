/*
 * Stands in for the monitoring agent's Version class. AgentMethodVisitor reads the constant that
 * each getter loads and stores it as the agent version (major.minor.revision.build).
 */
package com.dynatrace.android.agent;

public class Version {

	public static int getMajor() {
		return 1;
	}

	public static int getMinor() {
		return 0;
	}

	public static int getRevision() {
		return 0;
	}

	public static int getBuildNumber() {
		return 1;
	}
}
