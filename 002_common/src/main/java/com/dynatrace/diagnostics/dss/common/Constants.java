package com.dynatrace.diagnostics.dss.common;

/**
 * Holds shared literals. Some are matched against names on disk, such as FILE_ATTR_SEP and the Os
 * names, so changing them changes which stored files are recognised.
 */
public class Constants {

	public static final String DSS_VERSION = "1.0.0";

	/**
	 * When disk quota exceeds this number, a warning status is emitted
	 */
	public static final int DISK_QUOTA_WARN_THRESHOLD = 95;

	/**
	 * Standard wild card character used in the REST API
	 */
	public static final String STAR = "*";

	/**
	 * Field separator used within the product
	 */
	public static final String FILE_ATTR_SEP = "#";

	/**
	 * Default name for data directory
	 */
	public static final String DSS_DATA_DIR_NAME = "DssSymbolFiles";

	/**
	 * Falls back to "\n" when the line.separator system property is not set.
	 */
	public static final String LINE_SEPARATOR = System.getProperty(
			"line.separator", "\n");

	/**
	 * Globally-shared content type
	 */
	public static final String CONTENT_TYPE_ZIP = "application/zip";

	/**
	 * Config file name, in case it is needed
	 */
	public static final String CONFIG_FILE_NAME = "conf/dss.properties";

	// Some boiler plate messages used within this product
	public static final String MSG_OK = "OK";
	/**
	 * This is the prefix for the argument messages below. Each one appends a short subject, giving
	 * for example "Bad argument ... build time".
	 */
	public static final String MSG_BAD_ARGS = "Bad argument ... ";
	public static final String MSG_STORE_FULL = "Storage is full or quota is reached";
	public static final String MSG_DECODE_PROC_ERR = "The decode process returns a non zero return code";
	public static final String MSG_DATA_DIR_ERR = "Invalid data folder - does not exist or failed to created";
	public static final String MSG_NULL_ID_INSTREAM = MSG_BAD_ARGS
			+ "null symbol file ID or input stream";
	public static final String MSG_BAD_SYM_FILE_ID = MSG_BAD_ARGS
			+ "symbol file ID";
	public static final String MSG_BAD_BUILD_TIME = MSG_BAD_ARGS
			+ "build time";
	public static final String MSG_BAD_APP_NAME_OR_VERSION = MSG_BAD_ARGS
			+ "application name or version";
	public static final String MSG_SYM_FILE_MGR_NOT_CONFIGURED = "DSS storage is not yet configured";
	public static final String MSG_PROGUARD_NOT_CONFIGURED = "Missing Proguard libs";
	public static final String MSG_CRASH_REPORT_PARSE_ERR = "Parsing of the crash report failed";

	public static final String MSG_DSS_SERVICE_STARTED = "DSS Service started";
	public static final String MSG_DSS_SERVICE_STOPPED = "DSS Service stopped";
	public static final String MSG_DSS_SERVICE_RUNNING = "DSS Service running";
	public static final String MSG_DSS_SERVICE_NOT_STARTED = "DSS Service not started";

	// All  property-related field names - standard attributes
	public static final String PROP_DSS_DATA_DIR = "DSS_DATA_DIR";

	/**
	 *  If true, then it's safe to request DSS
	 */
	public static final String PROP_DSS_CACHE_AVAILABLE = "cache-available";

	public static final String PROP_DSS_DEBUG = "com.dynatrace.diagnostics.dss.Debug";

	/**
	 * The maximum storage allotted to keep the symbol files. To determine the
	 * quota percentage, divide the storage used by this number. In this case,
	 * the units are in Kilobytes
	 */
	public static final String PROP_STORE_QUOTA = "storage-quota";

	/**
	 * The amount of storage used by the symbol files The units for this are also
	 * in Kilobytes
	 */
	public static final String PROP_STORE_USED = "storage-used";

	/**
	 * The amount of storage still available for additional symbol files The
	 * units for this are also in Kilobytes
	 */
	public static final String PROP_STORE_AVAILABLE = "storage-available";

	/**
	 * Total count of files in DssSymbolFiles folder
	 */
	public static final String PROP_STORE_FILE_COUNT = "storage-file-count";

	/**
	 * Root elements in DSS responses
	 */
	public static final String PROP_ROOT_OP_RESP = "Dss-Op-Response";

	public static final String PROP_ROOT_DELETE_RESP = "Delete-Op-Response";

	public static final String PROP_ROOT_INFO_RESP = "Info-Op-Response";

	public static final String PROP_ROOT_STATUS_RESP = "Status-Op-Response";
	public static final String PROP_ROOT_UPLOAD_RESP = "Upload-Op-Response";
	public static final String PROP_ROOT_LIST_RESP = "List-Op-Response";

	/**
	 * The amount of bytes uploaded OR bytes decoded
	 */
	public static final String PROP_UPLOAD_BYTES = "bytes-uploaded";

	/**
	 * The amount of files deleted
	 */
	public static final String PROP_DELETE_FILES = "files-deleted";

	/**
	 * The names of the files LISTed
	 */
	public static final String PROP_LIST_FILE_NAMES = "file-names";

	/**
	 * Attributes of each file LISTed
	 */
	public static final String PROP_LIST_FILE_NAME_ATTR = "file-name-attrs";

	/**
	 * DSS version
	 */
	public static final String PROP_DSS_VERSION = "dss-version";

	/**
	 * DSS operation
	 */
	public static final String PROP_DSS_OP = "dss-op";

	/**
	 * DSS operation status the operation returns
	 */
	public static final String PROP_DSS_OP_STATUS = "dss-op-status";

	/**
	 * DSS overall status
	 */
	public static final String PROP_DSS_STATUS = "dss-status";

	// All REST API/path related variables
	public static final String PATH_DSS = "/rest/dss/";

	/**
	 * Relative segments used under PATH_DSS, which already ends with a slash.
	 */
	public static final String PATH_INFO = "info";
	public static final String PATH_STATUS = "status";

	public static final String QUERY_VERSION_OLDER_THAN = "versionsOlderThan";

	// UPPER CASE - enumeration for DSS operation
	public enum Op {
		/**
		 * These are uppercase enum constants, so name() and toString() yield exactly these
		 * spellings.
		 */
		LIST, UPLOAD, DELETE, DECODE
	};

	// Supported Mobile OS
	public enum Os {
		/**
		 * Utility.mightBeSymFileItem looks for FILE_ATTR_SEP followed by one of these names, for
		 * example "#ANDROID" or "#IOS", so renaming a constant hides files already stored under
		 * the old name.
		 */
		IOS, ANDROID
	};

}
