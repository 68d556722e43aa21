/*
 * Sends a DELETE for one app's symbol files, either a single version or all versions older than a
 * given one, and reuses fetchData for the transport.
 */
package com.dynatrace.diagnostics.dss.client.request;

import com.dynatrace.diagnostics.dss.client.command.Command;
import com.dynatrace.diagnostics.dss.client.response.AbstractResponse;
import com.dynatrace.diagnostics.dss.client.response.DeleteResponse;

public class DeleteRequest extends AbstractRequest {

	public DeleteRequest(Command command, ConnectionFactory connectionFactory) {
		super(command, HTTP_DELETE, connectionFactory);
		urlPath = buildUrlPath();	
	}
	
	@Override
	public AbstractResponse execute()
	{
		DeleteResponse response = new DeleteResponse();
		fetchData(response);
		return response;
	}
	
	protected final String buildUrlPath()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("/rest/dss/" + SYMBOLFILES);
        sb.append(SLASH + command.getOs());
        sb.append(APPS + encode(command.getAppName()));
        // versionsOlderThan wins over version when both are set; for example android, My App and
        // olderThan 3 give /rest/dss/symbolfiles/android/apps/My+App?versionsOlderThan=3, and with
        // neither set the path ends at the app.
        if (command.getOlderThan() != null) {
        	sb.append(String.format(VERSIONS_OLDER_THAN, command.getOlderThan()));        	
        } else if (command.getAppVersion() != null) { // these two are mutually exclusive
        	sb.append(VERSIONS + command.getAppVersion());
        }
        return sb.toString();
    }

}
