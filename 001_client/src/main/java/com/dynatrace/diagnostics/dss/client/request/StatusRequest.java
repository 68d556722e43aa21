/*
 * Checks server status with a HEAD to /rest/dss/status; HEAD replies carry no body, so the useful
 * result is the code and message that fetchData records.
 */
package com.dynatrace.diagnostics.dss.client.request;

import com.dynatrace.diagnostics.dss.client.command.Command;
import com.dynatrace.diagnostics.dss.client.response.AbstractResponse;
import com.dynatrace.diagnostics.dss.client.response.StatusResponse;

public class StatusRequest extends AbstractRequest {

	StatusRequest(Command command, ConnectionFactory connectionFactory) {
		super(command, HTTP_HEAD, connectionFactory);
		urlPath = "/rest/dss/" + "status";
	}	
	
	@Override
	public AbstractResponse execute()
	{
		StatusResponse response = new StatusResponse();
		fetchData(response);
		return response;
	}
}
