package com.dynatrace.diagnostics.dss.client.response;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Response from the server after a file upload. Has status fields and body
 * describing success or failure of the upload.
 * 
 *  <br><br>Sample success  response:<br><br>
 *  <code>
 *  {"Upload-Op-Response": 
 *  	{
 *  	"dss-op": "Success upload request", 
 *		"dss-op-status": "1",
 *		"bytes-uploaded": 33039
 *  	}
 *  });
 *  </code>
 *  
 */
public class UploadResponse extends AbstractResponse {
	private static final String UPLOAD_OP_RESPONSE = "Upload-Op-Response";
	private static final String DSS_OP = "dss-op";
	private static final String DSS_OP_STATUS = "dss-op-status";
	private static final String BYTES_UPLOADED = "bytes-uploaded";
	
	private String response;
	private String dssOpStatus;
	private String bytesUploaded;
	
	@Override
	protected void parseHeaders() { ;;	} // Nothing to parse, this response has a body, not headers

	@Override
	protected String printResult() { 
		StringBuilder sb = new StringBuilder();
		sb.append(DIV);
		sb.append(String.format("\nDSS Operation Status: %s\tBytes Uploaded: %s", dssOpStatus, bytesUploaded));
		sb.append(String.format("\n%s", response));
		sb.append(DIV);
		return sb.toString();
	}
	
	private void parseJson() throws IOException {
		ObjectMapper objectMapper = new ObjectMapper();
		JsonNode rootNode = objectMapper.readTree(responseBody);
		
		// The body must hold Upload-Op-Response with all three fields, because these lookups use
		// get(), which returns null for absent keys.
		JsonNode responseNode = rootNode.get(UPLOAD_OP_RESPONSE);
		this.response = responseNode.get(DSS_OP).asText();
		this.dssOpStatus = responseNode.get(DSS_OP_STATUS).asText();
		// asText() renders the numeric value as text, e.g. 33039 becomes "33039".
		this.bytesUploaded = responseNode.get(BYTES_UPLOADED).asText();
	}
	
	/**
	 * Setting the body parses it at once. An IOException from parsing lands in errorText, so
	 * toString prints the error block.
	 */
	@Override
	public void setResponseBody(String responseBody) {
		super.setResponseBody(responseBody);
		try {
			parseJson();
		} catch (IOException e) {
			errorText.append(JSON_PARSE_ERROR);
			errorText.append(e.toString() + "\n"); 
		}
	}

	public String getDssOpStatus() { return dssOpStatus; }
	public String getBytesUploaded() { return bytesUploaded; }
}
