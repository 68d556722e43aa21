/*
 * Maps the command's operation to the matching request subclass and passes the connection factory
 * through to each one except help.
 */
package com.dynatrace.diagnostics.dss.client.request;

import com.dynatrace.diagnostics.dss.client.command.Command;

/**
 * Responsible for building AbstractRequest objects based on the Command arguments.
 */
public class RequestFactory {
	
	public static AbstractRequest getRequest(Command command, ConnectionFactory connectionFactory) {
		AbstractRequest request;
		
		// A null command, or an operation with no case, yields null, so callers must check the
		// result.
		if (command == null) {
			return null;
		}

		switch (command.getOp()) {
			case LIST: 
				request = new ListRequest(command, connectionFactory); 
				break;
			case UPLOAD: 
				request = new UploadRequest(command, connectionFactory); 
				break;
			case DELETE: 
				request = new DeleteRequest(command, connectionFactory); 
				break;
			case STATUS: 
				request = new StatusRequest(command, connectionFactory); 
				break;
			case HELP: 
				request = new HelpRequest(); 
				break;
			case INFO: 
				request = new InfoRequest(command, connectionFactory); 
				break;
			default:
				request = null;
		}
		return request;
	}	
}
