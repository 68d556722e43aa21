package com.dynatrace.diagnostics.dss.client.response;

/** 
 * Response from server when requesting the help text. Basically just printing the text from the server.
 */
public class HelpResponse extends AbstractResponse {

	@Override
	protected void parseHeaders() { ;; }

	/**
	 * Prints the server body verbatim; with no body set it returns null.
	 */
	@Override
	protected String printResult() { return responseBody; }
}
