/*
 * Parses process output lines for a Java version and keeps the last matching line as a
 * JavaVersion.
 */
package unnamed;

/** Detects Java version */
public class JavaVersionDetector extends ProcessListener {
	
	JavaVersion version;
	
	public JavaVersionDetector(){
		version = null;
	}
	
	@Override
	protected void onOutputLine(String out) {
		// For example, java version "1.8.0_292" gives name java, versionString 1.8.0, major 1 and
		// minor 8, while "17.0.2" gives major 17 and minor 0.
		String pattern = "([a-zA-Z].*) version \"?([0-9\\.]+).*";
		if(out.matches(pattern)){
			version = new JavaVersion(this);
			
			version.name = out.replaceAll(pattern, "$1");
			version.versionString = out.replaceAll(pattern, "$2");
			
			String[] versionParts = version.versionString.split("\\.");
			if(versionParts.length > 0 ){
				int major = Integer.parseInt(versionParts[0]);
				int minor = 0;
				if(versionParts.length > 1) {
					minor = Integer.parseInt(versionParts[1]);
				}
				version.major = major;
				version.minor = minor;
			}
		}
	}
	
	public JavaVersion getVersion(){ return version; }
	
}
