/*
 * Reads the JSON body of a delete request. Setting the body stores it and extracts status, message
 * and deleted-file count from the Delete-Op-Response object. Headers are ignored. printResult
 * frames the three values between dividers. A parse failure goes into the error text, so toString
 * shows the error view instead.
 */
package com.dynatrace.diagnostics.dss.client.response;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Response from the server after a delete operation. Has status fields and body
 *
 *	<br><br>Sample response:<br><br>
 * 	<code>
 *  {"Delete-Op-Response": {
		"dss-op": "Success delete request",
		"dss-op-status": "1",
		"files-deleted": 1
 *  }}
 *  </code>
 *  
 */
public class DeleteResponse extends AbstractResponse {
	
	//=== JSON Response Fields ===================================================
	private static final String DELETE_OP_RESPONSE = "Delete-Op-Response";
	private static final String DSS_OP_STATUS = "dss-op-status";
	private static final String DSS_OP = "dss-op";
	private static final String FILES_DELETED = "files-deleted";

	private String dssOpStatus, response, filesDeleted;
	
	@Override
	public void setResponseBody(String responseBody) {
		// Must run before parseJson, which reads the inherited responseBody field.
		super.setResponseBody(responseBody);
		try {
			parseJson();
		} catch (IOException e) {
			errorText.append(JSON_PARSE_ERROR);
			errorText.append(e.toString() + "\n"); 
		}
	}

	private void parseJson() throws IOException {
		ObjectMapper objectMapper = new ObjectMapper();
		JsonNode rootNode = objectMapper.readTree(responseBody);
		
		// path yields a missing node instead of null, so absent keys give null status and message
		// and a count of 0 rather than throwing.
		JsonNode responseNode = rootNode.path(DELETE_OP_RESPONSE);
		// getTextValue returns null for a non-text node, so the status is shown only when it
		// arrives as a JSON string such as "1".
		this.dssOpStatus = responseNode.path(DSS_OP_STATUS).getTextValue();
		this.response = responseNode.path(DSS_OP).getTextValue();
		// The integer count is kept as text; the sample value 1 becomes "1".
		this.filesDeleted = Integer.toString(responseNode.path(FILES_DELETED).getIntValue());
		
	}	
	
	@Override
	protected void parseHeaders() { ;; }	

	@Override
	protected String printResult() { 
		
		StringBuilder sb = new StringBuilder();
		sb.append(DIV);
		sb.append(String.format("\nDSS Operation Status: %s\tFiles Deleted: %s", dssOpStatus, filesDeleted));
		sb.append(String.format("\n%s", response));
		sb.append(DIV);
		return sb.toString();
	}
	
	
	public String getFilesDeleted() { return filesDeleted; } 
	public Object getDssOpStatus() { return dssOpStatus; }
}
