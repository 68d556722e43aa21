/*
 * Queries the server's /rest/dss/info endpoint with a HEAD request; fetchData supplies the
 * transport, and the outcome lands in an InfoResponse.
 */
package com.dynatrace.diagnostics.dss.client.request;

import com.dynatrace.diagnostics.dss.client.command.Command;
import com.dynatrace.diagnostics.dss.client.response.AbstractResponse;
import com.dynatrace.diagnostics.dss.client.response.InfoResponse;

public class InfoRequest extends AbstractRequest {

	InfoRequest(Command command, ConnectionFactory connectionFactory) {
		super(command, HTTP_HEAD, connectionFactory);
		urlPath = buildUrlPath();
	}
	
	@Override
	public AbstractResponse execute()
	{
		InfoResponse response = new InfoResponse();
		fetchData(response);
		return response;
	}
	
	/**
	 * Fixed path; no command parameters are used.
	 */
	protected final String buildUrlPath()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("/rest/dss/");
        sb.append("info");

        return sb.toString();
    }

}
