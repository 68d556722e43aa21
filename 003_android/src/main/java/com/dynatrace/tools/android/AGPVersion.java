/*
 * Turns a raw Android Gradle Plugin version string into one of a fixed set of major.minor
 * constants, throwing a GradleException for versions below 1.5 or above 3.4 and otherwise falling
 * back to VUNKNOWN with a warning. Callers then test the result by identity with isEither or by
 * numeric order with isOlderOrEqual.
 */
package com.dynatrace.tools.android;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gradle.api.GradleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum AGPVersion {
    // versions considered valid
    V1_5(1, 5),
    V2_2(2, 2),
    V2_3(2, 3),
    V3_0(3, 0),
    V3_1(3, 1),
    V3_2(3, 2),
    V3_3(3, 3),
    V3_4(3, 4),

    // versions considered invalid or unknown upfront
    VUNKNOWN(99, 99);

    private static final Logger logger = LoggerFactory.getLogger("AGPVersion");

    private final int major;
    private final int minor;

    AGPVersion(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    public static AGPVersion determineAGPVersion(String rawAGPVersion) {
        AGPVersion firstValidVersion = AGPVersion.V1_5;
        AGPVersion lastValidVersion = AGPVersion.V3_4;

        // The whole string must have at least three dot-separated parts: "3.2.1" gives groups 3
        // and 2, while "3.2" fails to match and ends as VUNKNOWN.
        Pattern p = Pattern.compile("(\\d+)\\.(\\d+)\\..*");
        Matcher versionMatcher = p.matcher(rawAGPVersion);
        versionMatcher.find();

        if (versionMatcher.matches()) {
            // A digit run too long for an int makes parseInt throw NumberFormatException instead
            // of reaching the fallback.
            int major = Integer.parseInt(versionMatcher.group(1));
            int minor = Integer.parseInt(versionMatcher.group(2));

            // do not allow version lower than AGPVersion.V1_5
            if (major < firstValidVersion.major
                    || (major == firstValidVersion.major && minor < firstValidVersion.minor)) {
                throw new GradleException(
                        String.format("Your version of the Android Gradle Plugin is not supported. Make sure to use version %d.%d or above", firstValidVersion.major, firstValidVersion.minor));
            }

            // do not allow version higher than AGPVersion.V3_4
            if (major > lastValidVersion.major || (major == lastValidVersion.major && minor > lastValidVersion.minor)) {
                throw new GradleException("Dynatrace Android Gradle plugin " + Version.getVersion() + " does not support Android Gradle plugin version 3.5 and higher! "
                        + "Please migrate to Dynatrace Android Gradle plugin version 8. Visit our documentation to learn more: "
                        + "https://www.dynatrace.com/support/help/shortlink/android-hub");
            }

            // return supported AGPVersion for provided version
            for (AGPVersion agpVersion : AGPVersion.values()) {
                if (agpVersion.major == major && agpVersion.minor == minor)
                    return agpVersion;
            }
        }

        logger.warn("Unknown Android Gradle Plugin version \"" + rawAGPVersion + "\" detected");
        return AGPVersion.VUNKNOWN;
    }

    /**
     * Compares by identity, so an empty argument list yields false.
     */
    public boolean isEither(AGPVersion... versions) {
        for (AGPVersion version : versions) {
            if (version == this)
                return true;
        }
        return false;
    }

    /**
     * Compares major first, then minor only on a tie, so V3_2 against V3_3 gives 2 <= 3, true;
     * VUNKNOWN's 99.99 is never older than any listed version.
     */
    public boolean isOlderOrEqual(AGPVersion version) {
        if (major < version.major)
            return true;
        else if (major > version.major)
            return false;

        return minor <= version.minor;
    }
}
