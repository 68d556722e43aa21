package com.dynatrace.diagnostics.dss.client.command;

import com.dynatrace.diagnostics.dss.common.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;

/**
 * Holds info about DSS command
 *
 */
public final class Command {

	/* OP codes */
	public static enum OP {
		/**
		 * The operation comes from the last recognised flag, so in "-file=x -delete" DELETE wins.
		 */
		UPLOAD, DELETE, STATUS, INFO, LIST, HELP
	}

	private static final String ARG_DELIMITER = "=";
	private static final String PROP_SERVER = "server";
	private static final String PROP_USERNAME = "username";
	private static final String PROP_PASSWORD = "password";
	private static final String PROP_OS = "os";
	private static final String PROP_APPNAME = "appname";
	private static final String PROP_VERSION = "version";
	private static final String PROP_OLDER_THAN = "versionsOlderThan";
	private static final String PROP_UUID = "uuid";
	private static final String PROP_TIME = "buildtime";
	private static final String FLAG_DELETE = "-delete";
	private static final String FLAG_INFO = "-info";
	private static final String FLAG_STATUS = "-status";
	private static final String FLAG_LIST = "-list";
	private static final String PROP_FILE = "-file";
	private static final String FLAG_HELP = "-help";

	/**
	 * Shared list of flag names used in the validation error messages.
	 */
	private static final String FLAGS = String.format("%s, %s, %s, %s, %s, or %s",
			FLAG_HELP, FLAG_DELETE, FLAG_INFO, FLAG_STATUS, FLAG_LIST, PROP_FILE);

	private String server;
	private String username;
	private String password;
	private File file;
	private String os;
	private String appName;
	private String appVersion;
	private String olderThan;
	private String uuid;
	private String buildtime;
	private OP operation;
	/**
	 * Only -help, -delete, -info, -status and -list are counted; -file is not. A -file together
	 * with one other flag therefore passes the single-flag check.
	 */
	private int flagCount = 0;
	private boolean debug = false;

	/**
	 * Creates a command from program arguments
	 * USER SHOULD CALL Command.processArgs to get a Command Object
	 * @param args program arguments
	 */
	private Command(String[] args) {
		parseArgs(args);
	}

	/**
	 * Static constructor method. Builds a Command from program arguments.
	 * 
	 * @param args program arguments
	 * @param pwdReader used to read a password
	 * @return the created Command. null if create operation failed.
	 */
	public static Command processArgs(String[] args, PasswordReader pwdReader) {
		// Validation may prompt for a password and store it on the command before the checks run.
		Command command = new Command(args);
		if (isAValidCommand(command, pwdReader)) {
			return command;
		}
		return null;
	}

	/**
	 * Parses program arguments.
	 * All arguments are NOT required.  However, some combinations of arguments may be invalid (depends on operation).
	 * -help, -delete, -info, -status, -list are flags. any number of them can be passed in, but an error is triggered if more than one is specified.
	 * -file=/path/to/my/file.ipa (for example)
	 * server=somehost (or server=somehost:8080; note, https:// will be added if not present.
	 * appname=MyApp
	 * os=ios
	 * version=1.0
	 * versionsOlderThan=0.9
	 * username=someuser
	 * password=somepass (if no password passed, one will be prompted for if possible)
	 * 
	 * @param args program arguments
	 */
	private void parseArgs(String[] args) {
		String[] keyValuePair = null;

		for (String arg : args) {
			if (arg != null
					&& arg.length() >= 1) {
				// "--debug" is matched before the leading '-' test, otherwise it would be reported
				// as an unrecognized flag.
				if (arg.equalsIgnoreCase("--debug")) {
					this.debug = true;
				} else {
					if (arg.charAt(0) == '-' ) { // This is not a key-value pair, but a flag
						if (FLAG_DELETE.equalsIgnoreCase(arg)) {
							this.operation = Command.OP.DELETE;
							this.flagCount++;
						} else if (FLAG_INFO.equalsIgnoreCase(arg)) {
							this.operation = Command.OP.INFO;
							this.flagCount++;
						} else if (FLAG_STATUS.equalsIgnoreCase(arg)) {
							this.operation = Command.OP.STATUS;
							this.flagCount++;
						} else if (FLAG_LIST.equalsIgnoreCase(arg)) {
							this.operation = Command.OP.LIST;
							this.flagCount++;
						} else if (FLAG_HELP.equalsIgnoreCase(arg)) {
							this.operation = Command.OP.HELP;
							this.flagCount++;
						} 
						else if(arg.startsWith(PROP_FILE)) {
							this.operation = Command.OP.UPLOAD;
							this.file = this.getFileFromString(arg);
						}
						else {
							System.out.println(String.format("Unrecognized flag '%s'", arg));
						}
					} else { // This is a key-value pair
						// "server=host:8080" gives ["server", "host:8080"]. Only the first '=' splits,
						// so "password=a=b" gives ["password", "a=b"] and "server=" gives ["server", ""].
						keyValuePair = arg.split(ARG_DELIMITER, 2);
						if (keyValuePair != null && ( keyValuePair == null || keyValuePair.length == 2 )) {
							String key = keyValuePair[0];
							String value = keyValuePair[1];

							if (PROP_SERVER.equalsIgnoreCase(key)) {
								if (value != null && !value.startsWith("http")) {
									value = "https://"+value;
								}
								this.server = value;
							} else if (PROP_USERNAME.equalsIgnoreCase(key)) {
								this.username = value;
							} else if (PROP_PASSWORD.equalsIgnoreCase(key)) {
								this.password = value;
							} else if (PROP_OS.equalsIgnoreCase(key)) {
								// Lowercased here so later comparisons against "ios" or "android"
								// match "iOS" as well.
								this.os = value.toLowerCase();
							} else if (PROP_APPNAME.equalsIgnoreCase(key)) {
								this.appName = value;
							} else if (PROP_VERSION.equalsIgnoreCase(key)) {
								this.appVersion = value;
							} else if(PROP_UUID.equalsIgnoreCase(key)) {
								this.uuid = value;
							} else if(PROP_TIME.equalsIgnoreCase(key)) {
								this.buildtime = value;
							} else if (PROP_OLDER_THAN.equalsIgnoreCase(key)) {
								this.olderThan = value;
							} else {
								System.out.println(String.format("Unrecognized argument '%s'", key));
							}
						} else {
							System.out.println(String.format("Invalid argument '%s'", arg));
						}
					}
				}
			}
		}
	}    

	/**
	 * Gets a File object from filename string in form '-file=/path/to/file.ipa' (for example)
	 * @param filenameFlag the '-file=/path/to/file' string
	 * @return File object (or null if file does not exist)
	 */
	private File getFileFromString(String filenameFlag) {
		/* check to see if we have a valid -file argument */
		if (!filenameFlag.startsWith(PROP_FILE)) {
			return null;
		}

		File mFile = null;
		String[] opts = filenameFlag.split(ARG_DELIMITER, 2);

		// "-file" without '=' yields one part and so no file.
		if (opts.length > 1 && opts[1] != null) {
			mFile = new File(opts[1]);
		}

		// An existing but empty file is rejected the same way as a missing one.
		if (mFile != null && mFile.exists() && mFile.length() > 0) {
			return mFile;
		}
		else {
			System.err.println(String.format("File %s does not exist or is not accessible.",
					mFile != null ? mFile.getAbsolutePath() : filenameFlag));
			return null;
		}
	}

	/**
	 * Validates all arguments in command.
	 * @param command
	 * @param pwdReader used to prompt user for password if username found but no password
	 * @return returns true if args are valid; else false and prints error(s)
	 */
	public static boolean isAValidCommand(Command command, PasswordReader pwdReader) {
		boolean result = false;
		// HELP needs no server or credentials, so it is accepted before any other check.
		if (command.getOp() == OP.HELP) {
			return true;
		}

		// Prompting runs before the credential checks so that a password entered at the prompt
		// satisfies them.
		if (command.password == null && command.username != null) {
			promptForPassword(command, pwdReader);
		}

		/* username, server, password required for ALL combinations */
		result = isValidString(command.server)
				&& isValidString(command.username)
				&& isValidString(command.password);

		/* check if URL is valid */
		result = result && isValidUrl(command.server);

		/* an operation is required */
		result = result && command.getOp() != null;
		// Each check prints its own message independently, so several problems can be reported in
		// one run.
		if (command.getOp() == null) {
			System.err.println( String.format("Please specify at least one operation: %s.", FLAGS) );
		}

		/* a file must be present for upload */
		if (command.getOp() == OP.UPLOAD) {
			result = result && command.file != null;
		}

		/* only one flag (help, delete, info, status, list) is allowed */
		result = result && command.flagCount < 2;
		if (command.flagCount >= 2) {
			System.err.println( String.format("Only one flag may be set: %s.", FLAGS) );
		}

		/* if appname passed, os must be passed too  */
		if (command.appName != null) {
			result = result && command.os != null;
			if (command.os == null) {
				System.err.println("If appname is specified, you must also supply operating system.");
			}
		}

		/* if version passed, appname must be passed and os too  */
		if (command.appVersion != null) {
			result = result && command.appName != null && command.os != null;
			if (command.appName == null || command.os == null) {
				System.err.println("If version is specified, you must also supply appname and operating system.");
			}
		}

		/* if file passed, appname, version, and os must be passed too; iOS also needs uuid and buildtime  */
		if (command.file != null) {
			result = result && command.os != null && command.appName != null && command.appVersion != null;
			// iOS uploads also need uuid and buildtime. This failure prints no message of its own.
			if (command.os != null && command.os.equalsIgnoreCase("ios")) {
				result = result && command.uuid != null && command.buildtime != null;
			}
		}

		/* if os passed, it should be valid  */
		if (command.os != null) {
			result = result && command.hasIosOrAndroid();
			if (!command.hasIosOrAndroid()) {
				System.err.println("Please specify a valid operating system, either iOS or Android.");
			}
		}

		/* if a delete is specified, one of the following must be present
		 * (os and app and version) OR (os and app and olderThan)
		 */
		if (command.getOp() == OP.DELETE) {
			// With versionsOlderThan, no version is needed; without it, an exact version is
			// required.
			if (command.olderThan != null) {
				result = result && command.hasIosOrAndroid() && command.appName != null;
				if (!command.hasIosOrAndroid() || command.appName == null) {
					System.err.println("The -delete flag with versionsOlderThan requires an operating system and appname.");
				}
			} else {
				result = result && command.os != null && command.appName != null && command.appVersion != null;
				if ((command.os == null) || command.appName == null || command.appVersion == null) {
					System.err.println("The -delete flag requires an operating system, appname, and app version.");
				}
			}
		}
		return result;
	}

	/**
	 * Prompts a user for a password. 
	 * Prints error message to std err if failed.
	 * @param command with username set
	 * @param reader used to read the password
	 */
	private static void promptForPassword(Command command, PasswordReader reader) {
		// A null reader means no console was available. The password stays null, and validation
		// then fails.
		if (reader == null) {
			System.err.println("Could not get console instance, unable to prompt user for password."); 
			return;
		}
		System.out.print(String.format("Please enter password for user %s: ", command.username));
		char[] password = reader.readPassword();
		command.password = password != null ? new String(password) : null;
	}

	/**
	 * Returns if a file is a Zip file or not.
	 * @return true if the file is zip format; false otherwise
	 */
	public boolean isZipFile() {
		// Returns false when no file is set or the file cannot be read.
		boolean isZip = false;
		FileInputStream fin = null;
		if (this.file != null) {
			try {
				fin = new FileInputStream(file);
				isZip = Utility.isZipFormat(fin);
			} catch (Exception e) {
				System.err.println("Error reading file " + this.file.getAbsolutePath());
			} finally {
				if (fin != null) {
					try {
						fin.close();
					} catch (IOException ioe) {
						System.err.println("Error closing file " + this.file.getAbsolutePath());
					}
				}
			}
		}
		return isZip;
	}

	/**
	 * Is a valid URL?
	 * @param server - URL string
	 * @return - true if creating a URL object from String argument succeeds; false otherwise.
	 */
	private static boolean isValidUrl(String server) {
		boolean valid = true;
		try {
			new URL(server);
		} catch (Exception e) {
			valid = false;
			System.err.println( "Error parsing URL for server " + server );
		}
		return valid;
	}

	/**
	 * Validates parsed argument strings. 
	 * @param optionString
	 * @return true if the string is not null and has non-zero length, false otherwise
	 */
	private static boolean isValidString(String optionString) {
		// Empty strings count as missing, so "username=" and an absent username are treated the
		// same.
		return optionString != null && optionString.length() > 0;
	}

	/**
	 * Checks to see if operating system is either Apple iOS or Google Android
	 * @return true if OS is ios or android; false otherwise
	 */
	private boolean hasIosOrAndroid() {
		if (this.os == null) {
			return false;
		} 

		return this.os.equalsIgnoreCase("ios") || this.os.equalsIgnoreCase("android");
	}

	/**
	 * Gets the operation type
	 * @return operation type
	 */
	public OP getOp() {
		return this.operation;
	}

	/**
	 * Returns true if an upload operation (i.e. if a file was given).
	 * @return true if a file is being uploaded.
	 */
	public boolean isUpload() {
		// Depends on the file, not on the operation. It can be true when a later flag changed the
		// operation.
		return this.file != null;
	}

	/**
	 * Getters
	 */
	public String getServer() {
		return server;
	}
	public String getUsername() {
		return username;
	}
	public String getPassword() {
		return password;
	}
	public File getFile() {
		return file;
	}
	public String getOs() {
		return os;
	}
	public String getAppName() {
		return appName;
	}
	public String getAppVersion() {
		return appVersion;
	}
	public String getUuid() {
		return uuid;
	}
	public String getBuildTime() {
		return buildtime;
	}
	public String getOlderThan() {
		return olderThan;
	}

	public boolean isDebug() {
		return debug;
	}
}
