/*
 * Produces the usage text locally without contacting any server: execute puts the formatted manual
 * into a HelpResponse body. The command name shown in the synopsis and every example is chosen
 * once, from the os.name system property, when the class is initialized.
 */
package com.dynatrace.diagnostics.dss.client.request;

import com.dynatrace.diagnostics.dss.client.response.AbstractResponse;
import com.dynatrace.diagnostics.dss.client.response.HelpResponse;

import java.io.IOException;
import java.net.MalformedURLException;

public class HelpRequest extends AbstractRequest {

	public HelpRequest() {
		// No command, method or factory is passed because execute never touches the connection
		// machinery, so execute must stay free of inherited calls that read command.
		super(null, null, null);
	}

	/**
	 * Initialized when the class loads, after AbstractRequest's static block has run, so the name
	 * stays fixed for the life of the process.
	 */
	private static String scriptName = getScriptName();

	@Override
	public AbstractResponse execute() throws MalformedURLException, IOException {
		HelpResponse response = new HelpResponse();
		// The text is rebuilt on every call, and scriptName is the only thing it depends on.
		response.setResponseBody(printUsage());
		return response;
	}

	/**
	 * Sections follow a manual-page layout, and each %s is replaced by scriptName.
	 */
	private static String printUsage() {

		StringBuilder sb = new StringBuilder();

		sb.append("NAME\n");
		sb.append(String.format("\t%s\n\n", scriptName));
		sb.append("SYNOPSIS\n");
		sb.append(String.format("\t%s server=http://server.com:<port> username=user\n", scriptName));
		sb.append("\tpassword=pass [-help|-info|-status|-delete|-list|-file=<filename>] os=[ios|android]\n");
		sb.append("\tversion=<version> versionsOlderThan=<version> appname=<appname> [uuid=<uuid> buildtime=<time>]\n\n");

		sb.append("DESCRIPTION\n");
		sb.append("\tThe dss-client utility provides the ability to upload to, list, and delete mapping files\n");
		sb.append("\tfrom the DSS Symbolication Service.  It also allows you to view the status of the server\n");
		sb.append("\tand information about disk utilization, mapping file count, and disk quotas.\n\n");

		sb.append("REQUIRED ARGS\n");
		sb.append("\tserver\t\tThe server running the DSS service.\n");
		sb.append("\tusername\tThe Dynatrace username for this server.\n");
		sb.append("\tpassword\tThe Dynatrace password for this server.\n\n");

		sb.append("FLAGS (only one flag per operation)\n");
		sb.append("\t-info\t\tView information about the DSS server.\n");
		sb.append("\t-status\t\tView the status of the DSS server.\n");
		sb.append("\t-delete\t\tDelete one or more mapping files, depending on criteria.\n");
		sb.append("\t-list\t\tList mapping files and archives.\n");
		sb.append("\t-file\t\tSpecify file to upload.\n");
		sb.append("\t-help\t\tDisplay this help screen.\n\n");

		sb.append("OPTIONS\n");
		sb.append("\tos\t\tEither iOS or Android\n");
		sb.append("\tversion\t\tThe numeric version number of the build.\n");
		sb.append("\tappname\t\tThe name of the application.\n");
		sb.append("\tuuid\t\tFor listing or deleting iOS files, filter by UUID and BuildTime\n");
		sb.append("\tbuildtime\tFor listing or deleting iOS files, filter by UUID and BuildTime\n\n");

		sb.append("EXAMPLES\n\n");

		sb.append("Display this help screen:\n");
		sb.append(String.format("\t%s -help\n\n", scriptName));

		sb.append("Get the status of the DSS server:\n");
		sb.append(String.format("\t%s server=http://server.com username=user password=pass -status\n\n", scriptName));

		sb.append("View information about the DSS service:\n");
		sb.append(String.format("\t%s server=http://server.com username=user password=pass -info\n\n", scriptName));

		sb.append("List all symbolfiles:\n");
		sb.append(String.format("\t%s server=http://server.com username=user password=pass -list\n\n", scriptName));

		sb.append("List all Android files:\n");
		sb.append(
				String.format("\t%s server=http://server.com username=user password=pass -list os=android\n\n", scriptName));

		sb.append("Upload a mapping file for MyApp version 1:\n");
		sb.append(String.format(
				"\t%s server=http://server.com username=user password=pass -file=myfile.txt os=android appname=MyApp version=1\n\n",
				scriptName));

		return sb.toString();

	}

	private static String getScriptName() {
		// Lowercased so the prefix checks below ignore case: Windows 10 becomes windows 10 and
		// maps to dss-client.cmd, Mac OS X maps to dss-client.sh, and a name such as SunOS falls
		// through to the java -jar form.
		String os = System.getProperty("os.name").toLowerCase();
		String name;
        if (isWindows(os)) {
            name = "dss-client.cmd";
        } else if (isLinuxOrMac(os)) {
            name = "dss-client.sh";
        } else {
            name = "java -jar dss-client.jar";
        }
        return name;
	}

	private static boolean isWindows(String os) {
		// Prefix match only, so any os.name value beginning with windows counts.
		return os.startsWith("windows");
	}
	private static boolean isLinuxOrMac(String os) {
		return os.startsWith("linux") || os.startsWith("mac");
	}
}
