/*
 * Holds one process-wide set of string properties and looks them up by trying several alternative
 * names in order. The boolean and integer getters layer a caller-supplied default on top of these
 * lookups. properties stays null until setProperties or the first setProperty call.
 */
package unnamed;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigStore {
	private static final Logger logger = Logger.getLogger(ConfigStore.class.getName());
	private static final ConfigStore instance = new ConfigStore();
	protected Properties properties;

	public static ConfigStore getInstance() {
		return instance; 
	}
	
	public Properties getProperties(){ return properties; }
	
	public void setProperties(Properties props){ properties = props; }
	
	public void setProperty(String name, String value){
		if(name==null || value==null){
			return;
		}
		
		if(properties == null){
			properties = new Properties();
		}
		
		properties.setProperty(name, value);
	}

	/**
	 * Empty values count as absent, so for a="" and b="x" a lookup of a, b returns "x". The result
	 * is null when no name matches or properties is null.
	 */
	public String getProperty(String... names) {
		String value = null;
		if(properties == null){
			return value;
		}
		
		for(String name : names){
			value = properties.getProperty(name);
			if(value != null && value.length() > 0) {
				break;
			}
			
			value = null;
		}
		return value;
	}

	public boolean getBooleanProperty(boolean defaultValue, String... names) {
		String value = getProperty(names);

		// Boolean.valueOf gives true only for "true" in any letter case, so any other non-empty
		// text becomes false.
		if (value != null)
			defaultValue = Boolean.valueOf(value);

		return defaultValue;
	}

	private int findFirstDefined(String[] names) {
		for (int i = 0; properties != null && i < names.length; i++)
			if (properties.getProperty(names[i]) != null)
				return i;

		return -1;
	}

	public int getIntProperty(int defaultValue, String... names) {
		// Only the first name present in the map is used. If its value is empty or not an integer,
		// the default is kept and later names are not tried.
		int nameIndex = findFirstDefined(names);
		if (nameIndex >= 0) {
			String firstDefinedName = names[nameIndex];
			String value = getProperty(firstDefinedName);
			if (value != null && value.length() > 0) {
				try {
					defaultValue = Integer.valueOf(value);
				} catch (Exception ex) {
					logger.log(Level.FINE, "Bad integer property for " + firstDefinedName, ex);
				}
			}
		}

		return defaultValue;
	}
}
