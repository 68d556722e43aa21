/*
 * Turns configuration properties into the agent's runtime property set and writes that set as a
 * properties file into an APK's assets directory. A caller builds it with the input Properties,
 * calls buildAgentProperties with an InstrumentationConfig, may call setVersions, and then calls
 * storeProperties. Each of these calls adds to or reads the same outputProperties object, so
 * version keys are written only if setVersions runs before storeProperties. Lookups treat an empty
 * input value like a missing one. The static buildUrl and normalizeUrl helpers use no instance
 * state.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
* Builds the agent runtime properties from the given configuration properties
* and stores them into the agent property file in the assets directory.
*
*/
public class AgentProperties {

private static final Logger logger = Logger.getLogger(AgentProperties.class.getName());
    
public static final String PROPERTIES_FILE_NAME = "Dynatrace.properties";

public static final String DTX_LOG_LEVEL = "DTXLogLevel";

public static final String DTX_DISABLE_BACKGROUND_MODE_SEND = "DTXDisableBackgroundModeSend";

public static final String DTX_SET_COOKIES_FOR_DOMAIN = "DTXSetCookiesForDomain";

public static final String DTX_INSTRUMENT_LIFECYCLE_MONITORING = "DTXInstrumentLifecycleMonitoring";

public static final String DTX_INSTRUMENT_WEB_REQUEST_TAGGING = "DTXInstrumentWebRequestTagging";

public static final String DTX_INSTRUMENT_WEB_REQUEST_TIMING = "DTXInstrumentWebRequestTiming";

public static final String DTX_INCLUDE_PACKAGES = "DTXIncludePackages";

public static final String DTX_INCLUDE_ALL_PACKAGES = "DTXIncludeAllPackages";

public static final String DTX_EXCLUDE_PACKAGES = "DTXExcludePackages";

public static final String DTX_USE_GET_TASKS_PERMISSION = "DTXUseGetTasksPermission";

public static final String DTX_INSTRUMENT_AUTO_USER_ACTION = "DTXInstrumentAutoUserAction";

public static final String DTX_INSTRUMENT_GPS_LOCATION = "DTXInstrumentGPSLocation";

public static final String DTX_HYBRID_APPLICATION = "DTXHybridApplication";

public static final String DTX_CRASH_REPORTING_ENABLED = "DTXCrashReportingEnabled";

public static final String DTX_AUTO_START = "DTXAutoStart";

public static final String DTX_AGENT_STARTUP_PATH = "DTXAgentStartupPath";

public static final String DTX_APPLICATION_ID = "DTXApplicationID";

public static final String DTX_ALLOW_ANY_CERT = "DTXAllowAnyCert";

public static final String DTX_VERSION_CODE = "DTXVersionCode";

public static final String DTX_VERSION_NAME = "DTXVersionName";

public static final String DTX_VERSION_ADK = "DTXVersionADK";

public static final String DTX_VERSION_APKIT = "DTXVersionAPKit";

public static final String DTX_AUTO_ACTION_TIMEOUT_MILLISECONDS = "DTXAutoActionTimeoutMilliseconds";

public static final String DTX_EXCLUDE_LISTENERS = "DTXExcludeListeners";

public static final String DTX_SEND_EMPTY_AUTO_ACTION = "DTXSendEmptyAutoAction";

public static final String DTX_AUTO_ACTION_MAX_DURATION_MILLISECONDS = "DTXAutoActionMaxDurationMilliseconds";

/**
* URL filter keys have the form DTXUrlFilter.&lt;n&gt;.UrlName and
* DTXUrlFilter.&lt;n&gt;.Filter, numbered from 0.
*/
public static final String DTX_URL_FILTER_PREFIX = "DTXUrlFilter.";
public static final String DTX_URL_NAME_SUFFIX = "UrlName";
public static final String DTX_FILTER_SUFFIX = "Filter";

public static final String DTX_AGENT_ENVIRONMENT = "DTXAgentEnvironment";
public static final String DTX_CLUSTER_URL = "DTXClusterURL";
public static final String DTX_MANAGED_CLUSTER = "DTXManagedCluster";

public static final String DTX_BEACON_URL = "DTXBeaconURL";
public static final String DTX_USER_OPT_IN = "DTXUserOptIn";
/**
 * buildAgentProperties still copies this key when it is present.
 */
@Deprecated
public static final String DTX_TIMESYNC = "DTXTimesync";

private static final String DOT = ".";

private static final String MISSING_PROPERTY_FORMAT = "Missing property %s";
private static final String INVALID_VALUE_FORMAT = "The value \"%s\" is not valid for the %s property";


/**
 * Only read by this class, never modified.
 */
private Properties inputProperties;
/**
 * Collects every key set by the build and version methods. getProperties and buildAgentProperties
 * hand out this same instance, so later changes are visible to callers holding it.
 */
private Properties outputProperties;

public AgentProperties(Properties inputProperties) {
    this.inputProperties = inputProperties;
    this.outputProperties = new Properties();
}

public Properties buildAgentProperties(InstrumentationConfig config) {
	// Auto-start stays on unless the value is "false" in any letter case, so a missing or empty
	// value leaves it on. Only with auto-start on are the application ID and a beacon or startup
	// URL required.
	final boolean autostart = !"false".equalsIgnoreCase(lookupProperty(DTX_AUTO_START, null));
    copyProperty(DTX_AUTO_START);
    if (autostart) {
        setRequiredProperty(DTX_APPLICATION_ID);
        
        // URLs are chosen in this order: an explicit beacon URL wins; otherwise, without an
        // environment, the startup path is used with mandatory false; otherwise the beacon URL is
        // assembled from the environment, cluster URL and managed flag.
        final String beaconUrl = lookupProperty(DTX_BEACON_URL, null);
        if (beaconUrl != null) {
        	setUrlProperty(DTX_BEACON_URL, beaconUrl, true);        	
        }
        else if (lookupProperty(DTX_AGENT_ENVIRONMENT, null) == null) {
        	setUrlProperty(DTX_AGENT_STARTUP_PATH, lookupProperty(DTX_AGENT_STARTUP_PATH, null), false);
        }
        else {

        	// beacon URL built from environment, cluster URL and managed cluster flag

        	String env = ApkUtils.cleanValue(lookupProperty(DTX_AGENT_ENVIRONMENT, null));
            // To reach this branch the raw value was non-empty, so this only fails if cleanValue
            // yields null for it.
            if (env == null ) {
                throw new IllegalArgumentException(String.format(MISSING_PROPERTY_FORMAT, DTX_AGENT_ENVIRONMENT));
            }
            
            String cluster = ApkUtils.cleanValue(lookupProperty(DTX_CLUSTER_URL, null));
            
            // The default "false" makes the lookup non-null, so trim can't fail. Only "true" in
            // any case, after trimming, selects the managed layout.
            boolean isManagedCluster = Boolean.parseBoolean(lookupProperty(DTX_MANAGED_CLUSTER, "false").trim());
            
            String formattedBeaconUrl = ApkUtils.formatUrl(ApkUtils.buildUrl(env, cluster, isManagedCluster), true);
            // A null formatted URL is reported as an invalid cluster URL value.
            if (formattedBeaconUrl == null) {
                throw new IllegalArgumentException(String.format(INVALID_VALUE_FORMAT, cluster, DTX_CLUSTER_URL));
            }
            
            outputProperties.setProperty(DTX_BEACON_URL, formattedBeaconUrl);       	
        }
    }
    copyProperty(DTX_SEND_EMPTY_AUTO_ACTION);
    // The config flag is only the default here: a non-empty input property of the same name
    // overrides it. Because the default is never null, the key is always written. For example,
    // lifecycle enabled in config but input "false" gives "false".
    setOptionalProperty(DTX_INSTRUMENT_LIFECYCLE_MONITORING, String.valueOf(config.isLifecycleEnabled()));
    setOptionalProperty(DTX_INSTRUMENT_WEB_REQUEST_TAGGING, String.valueOf(config.isWebRequestEnabled()));
    setOptionalProperty(DTX_INSTRUMENT_WEB_REQUEST_TIMING, String.valueOf(config.isWebRequestTimeEnabled()));
    setOptionalProperty(DTX_INSTRUMENT_AUTO_USER_ACTION, String.valueOf(config.isUserActionEnabled()));
    copyProperty(DTX_LOG_LEVEL);
    copyProperty(DTX_DISABLE_BACKGROUND_MODE_SEND);
    copyProperty(DTX_HYBRID_APPLICATION);
    copyProperty(DTX_SET_COOKIES_FOR_DOMAIN);
    setOptionalProperty(DTX_CRASH_REPORTING_ENABLED, String.valueOf(config.isCrashReportingEnabled()));
    copyProperty(DTX_ALLOW_ANY_CERT);    
    copyProperty(DTX_AUTO_ACTION_TIMEOUT_MILLISECONDS);
    copyProperty(DTX_AUTO_ACTION_MAX_DURATION_MILLISECONDS);
    copyProperty(DTX_USER_OPT_IN);
    copyProperty(DTX_TIMESYNC);
    copyUrlFilters();

    // Returns the live outputProperties, not a copy.
    return outputProperties;
}

/**
 * Properties rejects null values, so a null adkVer makes setProperty throw NullPointerException.
 */
public void setVersions(String adkVer) {
	outputProperties.setProperty(DTX_VERSION_APKIT, Version.getFullVersion());
	outputProperties.setProperty(DTX_VERSION_ADK, adkVer);	
}

/**
 * Writes outputProperties to PROPERTIES_FILE_NAME in the decoder's assets directory, replacing any
 * existing file, with message placed in the header comment.
 */
public void storeProperties(String message, ApkDecoder ad) throws ApkDecodeException {
    
    OutputStream os = null;

    try {
        String assets = ad.getAssetsDir();
        String filePath = assets + File.separator + PROPERTIES_FILE_NAME;
        File assetsDir = new File(assets);
        // mkdir creates only the last path level. If the directory still doesn't exist, opening
        // the stream throws, and that IOException is wrapped below.
        if (!assetsDir.exists()) {
        	assetsDir.mkdir();
        }
        
        os = new FileOutputStream(filePath);            
        outputProperties.store(os, message + " runtime properties");            
  
        logger.fine("Runtime properties: " + outputProperties.toString());
    } catch (IOException e) {
        throw new ApkDecodeException("Failed to create agent property file", e);
    } finally {
        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
                // A close failure is only logged, so it never replaces the ApkDecodeException
                // thrown from the try block and never fails a completed store.
                logger.log(Level.FINE, "unable to close output stream", e);
            }
        }
    }
}

/**
 * Throws IllegalArgumentException naming the key when the cleaned value is null.
 */
private void setRequiredProperty(String propertyName) {
    String value = ApkUtils.cleanValue(lookupProperty(propertyName, null));
    if (value != null) {
        outputProperties.setProperty(propertyName, value);
    } else {
        throw new IllegalArgumentException(String.format(MISSING_PROPERTY_FORMAT, propertyName));
    }
}

/**
 * Passes the mandatory flag through to formatUrl and reports a null result as an invalid value,
 * quoting the raw url.
 */
private void setUrlProperty(String name, String url, boolean mandatory) {
    String formatted = ApkUtils.formatUrl(url, mandatory);
    if (formatted != null) {
        outputProperties.setProperty(name, formatted);
    } else {
        throw new IllegalArgumentException(String.format(INVALID_VALUE_FORMAT, url, name));
    }  	
}

/**
 * Writes the first non-empty value among propertyName and the alternatives, else defaultValue.
 * With a null default nothing is written, so absent inputs stay absent in the output.
 */
private void setOptionalProperty(String propertyName, String defaultValue, String... additionalPropertyNames) {
    String value = lookupProperty(propertyName, defaultValue, additionalPropertyNames);
    if (value != null) {
        outputProperties.setProperty(propertyName, value);
    }
}

/**
 * The name is also passed as its own alternative, so the same key is looked up twice.
 */
private void copyProperty(String propertyName) {
    setOptionalProperty(propertyName, null, propertyName);
}

/**
 * Copies numbered URL filter pairs from index 0 and stops at the first index where either the name
 * or the filter is missing. For example, pairs 0, 1 and 3 copy only 0 and 1, and a name at index 1
 * without a filter ends the scan after pair 0.
 */
private void copyUrlFilters() {
    int urlFilterCnt = 0;
    while (true) {
        String urlNamePath = String.valueOf(urlFilterCnt) + DOT + DTX_URL_NAME_SUFFIX;
        String url = inputProperties.getProperty(DTX_URL_FILTER_PREFIX + urlNamePath);
        String filterRules = null;

        if (url != null) {
            String filterRulesPath = String.valueOf(urlFilterCnt) + DOT + DTX_FILTER_SUFFIX;
            filterRules = inputProperties.getProperty(DTX_URL_FILTER_PREFIX + filterRulesPath);

            if (filterRules != null) {
                outputProperties.setProperty(DTX_URL_FILTER_PREFIX + urlFilterCnt + DOT + DTX_URL_NAME_SUFFIX, url);
                outputProperties.setProperty(DTX_URL_FILTER_PREFIX + urlFilterCnt + DOT + DTX_FILTER_SUFFIX, filterRules);
            }
        }

        urlFilterCnt += 1;
        if ((url == null) || (filterRules == null)) {
            break;
        }
    }
}

/**
 * Checks the primary name and then each alternative in the order given, skipping empty strings.
 */
private String lookupProperty(String name, String defaultValue, String... alternatives) {
    String value = inputProperties.getProperty(name);
    if ((value != null) && (value.length() > 0)) {
    	return value;
    }

    for (String alternative : alternatives) {
        value = inputProperties.getProperty(alternative);
        if ((value != null) && (value.length() > 0)) {
        	return value;
        }
    }

    return defaultValue;
}

public Properties getProperties() {
    return outputProperties;
}

public static String buildUrl(String environment, String clusterUrl, boolean managedCluster) {
    String scheme = "https://";
    int pos = environment.indexOf("://");
    if (pos >= 0) {
        scheme = environment.substring(0, pos + 3);
        environment = environment.substring(pos + 3);
    }
    
    if (managedCluster) {
        return scheme + environment + "/" + clusterUrl;
    }

    return scheme + clusterUrl + DOT + environment;
}

public static String normalizeUrl(String url, String defaultUrl) {
    if ((url != null) && (url.length() > 0)) {
        if (url.startsWith("http")) {
            int schemeLen = url.indexOf("//");
            int pos = url.indexOf("//", schemeLen + 1);
            if (pos > 0) {
                url = url.substring(0, schemeLen+2) + url.substring(schemeLen+2, url.length()).replaceAll("//", "/");
            }
        } else {
            url = url.replaceAll("//", "/");
        }
        
        if (url.endsWith("/")) {
            url = url.substring(0, url.length()-1);
        }
    } else {
        url = defaultUrl;
    }
    return url;
}
}
