package com.dynatrace.diagnostics.dss.client;

import com.dynatrace.diagnostics.dss.client.command.Command;
import com.dynatrace.diagnostics.dss.client.command.PasswordReader;
import com.dynatrace.diagnostics.dss.client.request.ConnectionFactory;
import com.dynatrace.diagnostics.dss.client.request.HelpRequest;
import com.dynatrace.diagnostics.dss.client.request.RequestFactory;
import com.dynatrace.diagnostics.dss.client.response.AbstractResponse;

import java.io.Console;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Command-line entry point. With no arguments, or arguments that fail validation, it prints the
 * help text instead of running a request.
 */
public class DssMain {

	/**
	 * Main. 
	 * Uses ConnectionFactory to create an HttpURLConnection.
	 * Creates a request via RequestFactory and executes it.
	 * Prints server response to stdout.
	 * 
	 * @param args - command line arguments
	 * @throws IOException - if an I/O error occurs
	 * @throws MalformedURLException - if could not construct URL from DSS server
	 */
	public static void main(String[] args) throws MalformedURLException, IOException {
		AbstractResponse dssResponse = null;
		
		if (args.length < 1) {
			System.out.println((new HelpRequest()).execute());
			return;
		}
		
		// System.console() is null when there is no interactive console, for example with
		// redirected input. The reader then stays null and no password prompt can be shown.
		Console console = System.console();
		PasswordReader reader = null;
		if (console != null) {
			reader = new PasswordReader() {
				@Override
				public char[] readPassword() {
					return console.readPassword();
				}
			};
		}
		
		// A null command means validation failed. The reasons have already been printed to stderr.
		Command command = Command.processArgs(args, reader);
		if (command == null) {
			System.out.println((new HelpRequest()).execute());
			return;
		}
		
		dssResponse = RequestFactory.getRequest(command, new ConnectionFactory() {
			@Override
			public HttpURLConnection createConnection(URL url) throws IOException {
				return (HttpURLConnection) url.openConnection();
			}
		}).execute();
		System.out.println(dssResponse);
	}

}
