/*
 * Uploads the command's file with PUT to the list path, extended by an optional build UUID and
 * time; fetchData detects this type and calls uploadFile before reading the reply.
 */
package com.dynatrace.diagnostics.dss.client.request;

import com.dynatrace.diagnostics.dss.client.command.Command;
import com.dynatrace.diagnostics.dss.client.response.AbstractResponse;
import com.dynatrace.diagnostics.dss.client.response.UploadResponse;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

public class UploadRequest extends ListRequest {
	
	UploadRequest(Command command, ConnectionFactory connectionFactory) {
		super(command, HTTP_PUT, connectionFactory);
	}	
	
	@Override
	public AbstractResponse execute()
	{
		UploadResponse response = new UploadResponse();
		fetchData(response);
		return response;
	}
	
	protected void uploadFile(HttpURLConnection connection) throws IOException {
		// Must come before getOutputStream: the file length becomes Content-Length, and the body
		// is streamed rather than buffered whole in memory.
		connection.setFixedLengthStreamingMode(command.getFile().length());
		connection.setDoOutput(true);

		// both streams are closed when the upload ends, also on failure
		try (BufferedOutputStream out = new BufferedOutputStream(connection.getOutputStream());
				FileInputStream fis = new FileInputStream(command.getFile())) {
			byte[] buf = new byte[4096];
			int len = 0;

			// show uploading progress
			System.out.print("\nBeginning file upload.");
			// read returns -1 at the end, and one dot is printed per chunk of up to 4096 bytes, so
			// a 10,000-byte file read in full chunks prints three.
			while ((len = fis.read(buf)) > 0) {
				System.out.print(".");		
				out.write(buf, 0, len);
			}
			System.out.println("upload complete.");
			out.flush();
		}
	}
	
    @Override
    protected String buildUrlPath()
    {
    	StringBuilder sb = new StringBuilder(super.buildUrlPath());        
        // Appended after the version segment without encoding, giving for example
        // .../versions/1/builds/U/time/T.
        if ((command.getUuid() != null)) {
        	sb.append(BUILDS + command.getUuid());
        } 
        if (command.getBuildTime()!= null) {
	        sb.append(TIME + command.getBuildTime());
        }
        return sb.toString();
    }
}
