package com.dynatrace.diagnostics.dss.client;

import com.dynatrace.diagnostics.dss.client.command.Command;
import com.dynatrace.diagnostics.dss.client.request.ConnectionFactory;
import com.dynatrace.diagnostics.dss.client.request.RequestFactory;
import com.dynatrace.diagnostics.dss.client.response.AbstractResponse;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Uploads a file to dss as an ant task
 *
 */
public class DssUploaderTask extends Task {

	private String server;
	private String username;
	private String password;
	private String appname;
	private String version;
	private String file;
	private final ConnectionFactory connectionFactory;

	/**
	 * Constructor
	 * Uses a ConnectionFactory to create a connection to DSS server
	 */
	DssUploaderTask(ConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}
	/**
	 * Ant instantiates tasks through a public no-argument constructor, so this one must remain.
	 */
	public DssUploaderTask() {
		this.connectionFactory = new ConnectionFactory() {
			@Override
			public HttpURLConnection createConnection(URL url) throws IOException {
				return (HttpURLConnection) url.openConnection();
			}
		};
	}

	/**
	 * Executes the upload task
	 * In case of an error (i.e. file does not exist) throws a BuildException (which stops ant script)
	 * @throws BuildException - on error
	 */
	@Override
	public void execute() throws BuildException {
		this.checkArgs();

		// Builds the same key=value strings a command line would carry, so Command does all the
		// parsing and validation. The os is always android.
		String[] args = new String[]{
				"server=" + server,
				"username=" + username,
				"password=" + password,
				"appname=" + appname,
				"version=" + version,
				"os=android",
				"-file=" + file
		};

		// No password reader is passed because checkArgs guarantees a password, so Command never
		// needs to prompt.
		Command command = Command.processArgs(args, null);

		if (command == null) {
			throw new BuildException("dssUpload is missing one or more parameters.  See log for details.");
		}

		AbstractResponse result;
		try {
			result = RequestFactory.getRequest(command, connectionFactory)
					.execute();
		} catch (Exception e) {
			System.err.println(e.toString());
			throw new BuildException("An error occured while executing the upload request.  See log for details.");
		}

		System.out.print(result);

		// Any non-empty error text fails the build, even when a response was received.
		if (result.getErrorText().length() > 0) {
			System.err.println("Failing this upload.  Reason:\n");
			System.err.println(result.getErrorText());
			StringBuilder error = new StringBuilder();
			error.append("An error occurred during the upload: \n");
			error.append(result.getErrorText());
			throw new BuildException(result.toString());
		}
	}

	/**
	 * Performs some sanity checks
	 * @throws BuildException if failes
	 */
	private void checkArgs() {
		if (this.server == null) {
			throw new BuildException("server cannot be null.");
		} else if (this.username == null) {
			throw new BuildException("username cannot be null.");
		} else if (this.password == null) {
			throw new BuildException("password cannot be null.");
		} else if (this.file == null) {
			throw new BuildException("file cannot be null.");
		} else if(this.version == null) {
			throw new BuildException("version cannot be null.");
		} else if (this.appname == null) {
			throw new BuildException("appname cannot be null.");
		}
	}

	/**
	 * Getters and setters
	 * The following work via the Ant Task Framework
	 */
	public String getServer() {
		return server;
	}
	public void setServer(String server) {
		this.server = server;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getAppname() {
		return appname;
	}
	public void setAppname(String appname) {
		this.appname = appname;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getFile() {
		return file;
	}
	public void setFile(String file) {
		this.file = file;
	}

	
}
