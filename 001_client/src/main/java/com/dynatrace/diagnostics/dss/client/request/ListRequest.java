/*
 * Lists symbol files with GET, narrowing the path by whichever of OS, app name and version the
 * command supplies. The second constructor lets UploadRequest reuse the same path with another
 * method.
 */
package com.dynatrace.diagnostics.dss.client.request;

import com.dynatrace.diagnostics.dss.client.command.Command;
import com.dynatrace.diagnostics.dss.client.response.AbstractResponse;
import com.dynatrace.diagnostics.dss.client.response.ListResponse;

public class ListRequest extends AbstractRequest {

	ListRequest(Command command, ConnectionFactory connectionFactory) {
		this(command, HTTP_GET, connectionFactory);
	}

	ListRequest(Command command, String method, ConnectionFactory connectionFactory) {
		super(command, method, connectionFactory);
		urlPath = buildUrlPath();
	}	
	
	@Override
	public AbstractResponse execute()
	{
		ListResponse response = new ListResponse();
		fetchData(response);
		return response;
	}

	/**
	 * Called from the constructor, so an override may use only state set by AbstractRequest's
	 * constructor; for example os ios and version 2 without an app give
	 * /rest/dss/symbolfiles/ios/versions/2.
	 */
	protected String buildUrlPath()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("/rest/dss/" + SYMBOLFILES);
        if (command.getOs() != null) {
	        sb.append(SLASH + command.getOs());        	
        }
        if (command.getAppName() != null) {
	        sb.append(APPS + encode(command.getAppName()));        	
        }
        if (command.getAppVersion() != null) {
        	sb.append(VERSIONS + command.getAppVersion());
        }
        return sb.toString();
    }

}
