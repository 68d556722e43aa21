/*
 * Reports server status from three response headers: dss-op, dss-op-status and dss-status. The
 * class declares its own responseHeaders field, which hides the base one. It overrides
 * setResponseHeaders to fill that field before parseHeaders runs, so parsing reads the map passed
 * in. printResult shows the three values between dividers, and missing headers print as "null".
 */
package com.dynatrace.diagnostics.dss.client.response;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Response showing DSS server status
 */
public class StatusResponse extends AbstractResponse {
	private String dssOp, dssOpStatus, dssServerStatus;
	/**
	 * Hides the inherited field of the same name; the base field stays null in this class.
	 */
	Map<String, List<String>> responseHeaders;

	@Override
	public void setResponseHeaders(Map<String, List<String>> headers) {
		this.responseHeaders = headers;
		parseHeaders();
	}

	@Override    // Status returned in headers on this response
	protected void parseHeaders() {
		Iterator<Map.Entry<String, List<String>>> i = responseHeaders.entrySet().iterator();
		while (i.hasNext()) { 				
				Map.Entry<String,List<String>> record = i.next();
				// Names compare case-insensitively, and for each header only the first value is
				// kept.
				if ("dss-op".equalsIgnoreCase(record.getKey())) {
					dssOp = record.getValue().get(0);
				} else if ("dss-op-status".equalsIgnoreCase(record.getKey())) {
					dssOpStatus = record.getValue().get(0);
				} else if ("dss-status".equalsIgnoreCase(record.getKey())) {
					dssServerStatus = record.getValue().get(0);
				}
		}
	}

	@Override
	protected String printResult() {
		StringBuilder sb = new StringBuilder();
		sb.append(DIV);
		sb.append(String.format("\nDSS operation: %s\tOperation status: %s", dssOp, dssOpStatus));
		sb.append(String.format("\nDSS Server Status: %s", dssServerStatus));
		sb.append(DIV);
		return sb.toString();
	}
	
	//=== Simple Getters ======================================================================
	public String getDssOp() { return dssOp; }
	public String getDssOpStatus() {return dssOpStatus;}
	public String getDssServerStatus() { return dssServerStatus; }

}
