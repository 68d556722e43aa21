/*
 * Holds the fields of one listed symbol file as plain strings, including its length, modification
 * time and build time, which stay unparsed text. Each field has only a getter and a setter with no
 * checks, so any value, null included, is stored and returned as given, and callers must parse the
 * length or times themselves before sorting or doing arithmetic on them.
 */
package com.dynatrace.diagnostics.dss.client.response;

/**
 * One symbol file of a list response.
 */
public class ListResponseItem {

	private String appName;
	private String appVersion;
	private String os;
	private String fileLength;
	private String fileModTime;
	private String buildTime;
	private String uuid;

	//=== Simple Getters/Setters ======================================================================
	public String getAppName() { return appName; }
	public void setAppName(String appName) { this.appName = appName; }
	public String getAppVersion() { return appVersion; }
	public void setAppVersion(String appVersion) { this.appVersion = appVersion; }
	public String getOs() { return os; }
	public void setOs(String os) { this.os = os; }
	public String getFileLength() { return fileLength; }
	public void setFileLength(String fileLength) { this.fileLength = fileLength; }
	public String getFileModTime() { return fileModTime; }
	public void setFileModTime(String fileModTime) { this.fileModTime = fileModTime; }
	public String getBuildTime() { return buildTime; }
	public void setBuildTime(String buildTime) { this.buildTime = buildTime; }
	public String getUuid() { return uuid; }
	public void setUuid(String uuid) { this.uuid = uuid; }
}
