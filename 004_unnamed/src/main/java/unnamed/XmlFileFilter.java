/*
 * Accepts file names ending in ".xml" in any letter case; ManifestParser uses it to list the
 * resource files in res/values.
 */
package unnamed;

import java.io.File;
import java.io.FilenameFilter;

class XmlFileFilter
				implements FilenameFilter
{
	final ManifestParser manifest;

	XmlFileFilter(ManifestParser manifest)
	{
		this.manifest = manifest;
	}

	@Override
	public boolean accept(File dir, String name)
	{
		return (name.toLowerCase().endsWith(".xml"));
	}
}
