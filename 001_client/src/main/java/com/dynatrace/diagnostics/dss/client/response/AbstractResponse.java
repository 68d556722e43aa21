/*
 * Holds the outcome of a DSS server call (HTTP code, message, headers, body) and renders it as
 * console text. Setting the headers makes the subclass parse them at once. Subclasses that read
 * JSON override setResponseBody so they parse right after storing the body. Parse failures and
 * text passed to addErrorText collect in errorText. toString uses printError whenever any error
 * text exists and the subclass's printResult otherwise. The dividers around the printouts come
 * from DIV.
 */
package com.dynatrace.diagnostics.dss.client.response;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public abstract class AbstractResponse {
	protected static final String DIV;
	protected static final String JSON_PARSE_ERROR = "\nError parsing JSON response from server:\n";
	
	/**
	 * -1 marks that no code was set; printError then prints NONE in its place.
	 */
	protected int responseCode = -1;
	protected String responseMessage, responseBody;
	protected Map<String, List<String>> responseHeaders;
	
	/**
	 * Any content here, even a single JSON parse failure, switches toString to the error printout
	 * and hides the normal result.
	 */
	protected StringBuilder errorText = new StringBuilder();

	/** Responses will check headers so subclasses must implement this method */
	protected abstract void parseHeaders();
	
	@Override
	public String toString() {
		return (errorText.length() > 0) ? printError() : printResult();
	}
	
	protected abstract String printResult();
	
	protected String printError() {
		StringBuilder sb = new StringBuilder();
		sb.append(DIV).append("\nDSS operation completed with errors. ");
		sb.append(errorText);
		// For example, code 404 with message "Not Found" prints "HTTP Response code: 404 Not
		// Found", while an unset code with a null message prints "NONE" followed by a space.
		sb.append(String.format("HTTP Response code: %s %s", (responseCode == -1 ? "NONE" : responseCode),(responseMessage == null ? "" : responseMessage)));
		sb.append(DIV);
		return sb.toString();
	}
	
	/** Decode url params passed back in the fields from the server */
	protected String decode(String url) {
		String decoded;
		try {
			// Turns "+" into a space and %XX sequences into UTF-8 characters; if the checked
			// encoding exception occurs, the input is returned unchanged.
			decoded = URLDecoder.decode(url, StandardCharsets.UTF_8.toString());
		} catch (UnsupportedEncodingException e) {
			System.err.println("Error decoding url " + url);
			decoded = url;
		}
		return decoded;
	}
	
	static {
		// Create a 135 character length formatted string divider using % formatter trick and replacement
		DIV = String.format("%n%135s%n", " ").replace(" ", "=");
	}
	
	//=== Simple Getters/Setters =========================================================================
	public void setResponseHeaders(Map<String, List<String>> headers) { responseHeaders = headers; parseHeaders(); }
	public void setResponseCode(int responseCode) { this.responseCode = responseCode; }
	public void setResponseMessage(String responseMessage) { this.responseMessage = responseMessage; }
	/**
	 * Subclasses that parse JSON call this first, so responseBody already holds the new text when
	 * their parser reads it.
	 */
	public void setResponseBody(String responseBody) { this.responseBody = responseBody; }	
	public String getErrorText() { return errorText.toString(); }
	public void addErrorText(String text) { errorText.append(text); }
}
