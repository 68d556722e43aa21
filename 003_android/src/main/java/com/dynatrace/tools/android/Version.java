package com.dynatrace.tools.android;

/**
 * Version information of the plug-in.
 */
public final class Version {


    /**
     * This string matches major.minor.revision.buildNumber below (7.2.7.1233), so all of these
     * constants must be changed together.
     */
    private static final String version = "7.2.7.1233";


    /**
     * This holds the same value as version, since both include the build number.
     */
    private static final String fullVersion = "7.2.7.1233";

    /**
     * The major version number (i.e. 5 for 5.0.2).
     */
    private static final int major = 7;

    /**
     * The minor version number (i.e. 0 for 5.0.2).
     */
    private static final int minor = 2;

    /**
     * The patch level (i.e. 2 for 5.0.2).
     */
    private static final int revision = 7;

    /**
     * The build number.
     */
    private static final int buildNumber = 1233;

    /**
     * Get the version in its 'simple' form; i.e. 5.0.2
     *
     * @return the simple version as a {@link String}.
     */
    public static String getVersion() {
        return version;
    }

    /**
     * Get the version in its build form; including the build number i.e.
     * 5.0.2.12345.
     *
     * @return the full form of the version as a {@link String}.
     */
    public static String getFullVersion() {
        return fullVersion;
    }

    /**
     * Get the major version number i.e. 5 for 5.0.2.x.
     *
     * @return the major version number as an int.
     */
    public static int getMajor() {
        return major;
    }

    /**
     * Get the minor version number i.e. 0 for 5.0.2.x.
     *
     * @return the minor version number as an int.
     */
    public static int getMinor() {
        return minor;
    }

    /**
     * Get the patch revision number i.e. 2 for 5.0.2.x.
     *
     * @return the revision number as an int.
     */
    public static int getRevision() {
        return revision;
    }

    /**
     * Get the build number.
     *
     * @return the build number as an int.
     */
    public static int getBuildNumber() {
        return buildNumber;
    }
}
