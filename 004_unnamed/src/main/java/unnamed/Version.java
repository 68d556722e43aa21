package unnamed;

/**
 * Provides the version numbers of this build.
 */
public final class Version {

    /**
     * VERSION and FULL_VERSION hold the same string.
     */
    private static final String VERSION = "7.2.7.1233";

    private static final String FULL_VERSION = "7.2.7.1233";

    /**
     * Must match the parts of VERSION: "7.2.7.1233" is 7, 2, 7 and 1233; update all together.
     */
    private static final int MAJOR = 7;

    private static final int MINOR = 2;

    private static final int PATCH = 7;

    private static final int BUILD = 1233;

    /**
     * @return The version.
     */
    public static String getVersion() {
        return VERSION;
    }

    /**
     * @return The full version, including the build number.
     */
    public static String getFullVersion() {
        return FULL_VERSION;
    }

    /**
     * @return The major version number.
     */
    public static int getMajor() {
        return MAJOR;
    }

    /**
     * @return The minor version number.
     */
    public static int getMinor() {
        return MINOR;
    }

    /**
     * @return The patch version number.
     */
    public static int getPatch() {
        return PATCH;
    }

    /**
     * @return The build number.
     */
    public static int getBuild() {
        return BUILD;
    }

}
