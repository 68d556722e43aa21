/*
 * Reads the server version and storage figures from response headers rather than from the body.
 * The base setResponseHeaders stores the map and calls parseHeaders. That method walks every
 * header, compares names without regard to case and keeps the first value of seven known names.
 * printResult lays the values out in three lines between dividers. Any expected header the server
 * did not send stays null and prints as "null".
 */
package com.dynatrace.diagnostics.dss.client.response;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Response from the server with the server's version and storage details,
 * read from the response headers
 * 
 *	<br><br>Sample server  response:<br><br>
 *  <code>
 *  		dss-op: Info response<br>
		dss-op-status: 1<br>
		storage-available: 6.75 GiB<br>
		storage-file-count: 5<br>
		storage-quota: 9.365 GiB<br>
		storage-used: 2.617 GiB<br>
 *  </code> 
 *
 */
public class InfoResponse extends AbstractResponse {
	
	/**
	 * Each field holds the raw header text, for example storage-quota "9.365 GiB", with no unit
	 * conversion or number parsing.
	 */
	private String dssOp, dssOpStatus, dssVersion, fileCount, storageQuota, storageUsed, storageAvailable;
	
	@Override
	protected void parseHeaders() {
		// Runs only after responseHeaders has been assigned, which the inherited setter does just
		// before calling this.
		Iterator<Map.Entry<String, List<String>>> i = responseHeaders.entrySet().iterator();
		while (i.hasNext()) { 				
				Map.Entry<String,List<String>> record = i.next();
				// The literal is the receiver, so a null header name compares as false instead of
				// throwing.
				if ("dss-op".equalsIgnoreCase(record.getKey())) {
					// Only the first value of a repeated header is kept.
					dssOp = record.getValue().get(0);
				} else if ("dss-op-status".equalsIgnoreCase(record.getKey())) {
					dssOpStatus = record.getValue().get(0);
				} else if ("dss-version".equalsIgnoreCase(record.getKey())) {
					dssVersion = record.getValue().get(0);
				} else if ("storage-available".equalsIgnoreCase(record.getKey())) {
					storageAvailable = record.getValue().get(0);
				} else if ("storage-file-count".equalsIgnoreCase(record.getKey())) {
					fileCount = record.getValue().get(0);
				} else if ("storage-quota".equalsIgnoreCase(record.getKey())) {
					storageQuota = record.getValue().get(0);
				} else if ("storage-used".equalsIgnoreCase(record.getKey())) {
					storageUsed = record.getValue().get(0);
				}
			 
		}
	}

	@Override
	protected String printResult() {
		StringBuilder sb = new StringBuilder();
		sb.append(DIV);
		// dss-version is missing from the sample response; when absent, this line reads "Version
		// null".
		sb.append(String.format("\nDesymbolication Server Version %s", dssVersion));
		sb.append(String.format("\nDSS operation: %s\tOperation status: %s", dssOp, dssOpStatus));
		sb.append(String.format("\nSymbol file count: %s\tStorage Quota: %s\tStorage Used: %s\tStorage Available: %s", fileCount, storageQuota, storageUsed, storageAvailable));
		sb.append(DIV);
		return sb.toString();
	}
	
	//=== Simple Getters ==============================================================================
	public String getDssOp() { return dssOp; }
	public String getDssOpStatus() { return dssOpStatus; }
	public String getDssVersion() { return dssVersion; }
	public String getFileCount() { return fileCount; }
	public String getStorageQuota() { return storageQuota; }
	public String getStorageUsed() { return storageUsed; }
	public String getStorageAvailable() { return storageAvailable; }

}
