/*
 * Plain holder for one parsed Java version line; JavaVersionDetector fills its package-private
 * fields directly and toString prints them.
 */
package unnamed;

public class JavaVersion {
	
	final JavaVersionDetector detector;
	String name;
	String versionString;
	int major;
	int minor;
	
	public JavaVersion(JavaVersionDetector detector){
		this.detector = detector;
	}
	
	@Override
	public String toString() {
		return String.format("%s version %s (major:%d minor:%d)", name, versionString, major, minor);
	}
}
