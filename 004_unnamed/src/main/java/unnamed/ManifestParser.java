/*
 * Parses an Android manifest with a DOM parser that is not namespace-aware, so every attribute is
 * found by its literal prefixed name, built from the prefix the root element declares for the
 * Android namespace URI. parseFile scans only the root's direct children for uses-permission,
 * uses-sdk and application elements, and hands the application element to readActivities to list
 * activities and find the launcher. Values written as "@string/..." are resolved on demand from
 * res/values beside the manifest, loaded once into a shared map by loadStringResources. Setters
 * and addPermission change the DOM in place, and only saveManifest writes those changes to disk.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads an AndroidManifest.xml into a DOM once, at construction. It keeps the extracted values and
 * the live nodes, so the version, debuggable flag and permissions can be edited and written back
 * with saveManifest.
 */
public class ManifestParser
{
	protected static final String MANIFEST_PATH = "/AndroidManifest.xml";

	/**
	 * Matched against the values of the root's xmlns declarations to learn which prefix the
	 * Android attributes use.
	 */
	protected static final String ANDROID_NS_URI = "http://schemas.android.com/apk/res/android";

	/**
	 * Appended to namespacePrefix, e.g. "android" gives "android:name".
	 */
	protected static final String NAME_SUFFIX = ":name";

	protected static final String LABEL_SUFFIX = ":label";

	protected static final String ICON_SUFFIX = ":icon";

	private static final Logger LOG = Logger.getLogger(ManifestParser.class.getName());

	private Document document;

	private Element rootElement;

	private Node versionCodeNode;

	private Node versionNameNode;

	/**
	 * Cache for getVersionName; null means not yet resolved or reset by setVersionName.
	 */
	private String versionName = null;

	private String manifestLabel;

	private String buildDirName;

	private String variantName;

	private String applicationName = null;

	private File sourceFile;

	private String packageName;

	/**
	 * Kept when the root declares no xmlns prefixes at all.
	 */
	private String namespacePrefix = "android";

	private ArrayList<String> permissions = new ArrayList<String>();

	/**
	 * Stays -1 only when no uses-sdk element was read; readSdkVersions stores 0 for absent or bad
	 * attributes.
	 */
	private int minSdkVersion = -1;

	private int targetSdkVersion = -1;

	private int maxSdkVersion = -1;

	/**
	 * Stays -1 until an application element has been processed.
	 */
	private int activityCount = -1;

	private String launcherActivity;

	private String applicationLabel;

	private String launcherLabel;

	private Node applicationNode = null;

	private Node debuggableNode;

	/**
	 * Anchor used by addPermission to place new permission elements.
	 */
	private Node lastPermissionNode = null;

	private ArrayList<String> activities = new ArrayList<String>();

	private File resValuesDir = null;

	private File outputFile = null;

	private HashMap<String, String> stringResources = null;

	public ManifestParser(File sourceFile)
														  throws IOException
	{
		this.sourceFile = sourceFile;
		// Parse problems are logged rather than thrown, so a bad or missing file leaves the fields
		// at their defaults.
		parse(sourceFile);
	}

	private void parse(File sourceFile)
										throws IOException
	{
		parseFile(sourceFile);

	}

	private void parseFile(File sourceFile)
											throws IOException
	{
		if (sourceFile != null && sourceFile.isFile())
		{

			LOG.fine("Parsing manifest file " + sourceFile.getCanonicalPath());
			// String resources are read from res/values beside the manifest, as apktool decodes it.
			resValuesDir = new File(sourceFile.getParentFile(), "res/values");

			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();

			try
			{
				// do not resolve external entities
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
				InputSource source = new InputSource();
				// FileReader decodes with the platform default charset.
				source.setCharacterStream(new FileReader(sourceFile));
				document = docBuilder.parse(source);
			} catch (Exception error)
			{
				LOG.log(Level.SEVERE, "Error working with the manifest file", error);
				return;
			}

			rootElement = document.getDocumentElement();

			// =========================================================================
			// determine the namespace to use for "android"
			NamedNodeMap rootAttributes = rootElement.getAttributes();

			// find the namespaces
			HashMap<String, String> prefixes = new HashMap<String, String>();
			String previousPrefix;

			// Maps namespace URI to prefix; if one URI is declared twice, the later prefix
			// replaces the earlier one and a warning is logged.
			for (int index = 0; index < rootAttributes.getLength(); index++)
			{
				Node attr = rootAttributes.item(index);
				String name = attr.getNodeName();
				if (name != null && name.startsWith("xmlns:"))
				{
					String prefix = name.substring("xmlns:".length());
					previousPrefix = prefixes.put(attr.getNodeValue(), prefix);
					if (previousPrefix != null)
					{
						LOG.warning("Multiple namespaces defined for '" + attr.getNodeValue() + "': '" + previousPrefix
								+ "' and '" + prefix + "'. '" + prefix + "' will be used.");
					}
				}
			}

			// With declarations present but none for the Android URI, parsing stops here, so
			// package, version, permissions and activities stay unset.
			if (prefixes.size() > 0)
			{
				if (prefixes.containsKey(ANDROID_NS_URI))
				{
					namespacePrefix = prefixes.get(ANDROID_NS_URI);
				}
				else
				{
					LOG.severe("Error determining namespace to use since '" + ANDROID_NS_URI
							+ "' wasn't found. " + "Namespaces: " + prefixes.values());
					return;
				}
			}

			// =========================================================================
			// Basic package info
			packageName = getAttributeValue(rootAttributes.getNamedItem("package"), "packageName");

			// =========================================================================
			// Store the version code node
			versionCodeNode = rootAttributes.getNamedItem(namespacePrefix + ":versionCode");

			// =========================================================================
			// Store the version name node
			versionNameNode = rootAttributes.getNamedItem(namespacePrefix + ":versionName");

			Node node;

			NodeList rootNodeList = rootElement.getChildNodes();

			// Only direct children of the root are examined; elements nested deeper are ignored.
			for (int index = 0; index < rootNodeList.getLength(); index++)
			{
				node = rootNodeList.item(index);
				if (node instanceof Element)
				{
					// =========================================================================
					// Store the usesPermission node
					if (node.getNodeName().equals("uses-permission"))
					{
						// Updated for every uses-permission element, including ones without a
						// name, so it ends on the last one in document order.
						lastPermissionNode = node;

						NamedNodeMap nodeAttributes = node.getAttributes();
						Node permissionNode;

						if (nodeAttributes != null)
						{
							permissionNode = nodeAttributes.getNamedItem(namespacePrefix + NAME_SUFFIX);
							if (permissionNode != null)
							{
								permissions.add(getAttributeValue(permissionNode, "permission"));
							}
						}
					}

					// =========================================================================
					// store the minSdkVersion, maxSdkVersion node
					else if (node.getNodeName().equals("uses-sdk"))
					{
						NamedNodeMap nodeAttributes = node.getAttributes();
						// A second uses-sdk element would overwrite the values from the first.
						readSdkVersions(nodeAttributes);
					}

					// =========================================================================
					// Store the Application node, and Activity count and Activity nodes
					else if (node.getNodeName().equals("application"))
					{
						// If several application elements exist, the last one's attributes win
						// while their activities accumulate in one list.
						applicationNode = node;

						// store various application attributes
						NamedNodeMap applicationAttributes = applicationNode.getAttributes();
						Node labelNode;

						if (applicationAttributes != null)
						{
							labelNode = applicationAttributes.getNamedItem(namespacePrefix + LABEL_SUFFIX);
							if (labelNode != null)
							{
								applicationLabel = labelNode.getNodeValue();
							}
							// Null when the attribute is absent; setDebuggable creates it on
							// demand.
							debuggableNode = applicationAttributes.getNamedItem(namespacePrefix
									+ ":debuggable");
							Node nameNode = applicationAttributes.getNamedItem(namespacePrefix + NAME_SUFFIX);
							if (nameNode != null)
							{
								applicationName = nameNode.getNodeValue();
							}
						}

						// store all activity nodes encountered
						readActivities(applicationNode);
					}
				}

			}
		}
		else
		{
			String path = null;
			if (sourceFile != null)
			{
				path = sourceFile.getCanonicalPath();
			}
			LOG.severe("Invalid manifest file " + path);
			return;
		}
	}

	public String getApplicationName()
	{
		// A name starting with "." is relative to the package: ".App" with package "com.example"
		// gives "com.example.App".
		if (applicationName != null && applicationName.startsWith("."))
		{
			return packageName + applicationName;
		}
		return applicationName;
	}

	/**
	 * Collects activity names in document order and chooses the launcher from the first activity,
	 * or alias target, that has an intent-filter with the LAUNCHER category.
	 */
	private void readActivities(Node applicationNode)
	{
		// Labels keyed by activity name, so an alias can reuse its target's label; only targets
		// declared before the alias are present.
		HashMap<String, String> activityLabels = new HashMap<String, String>();

		NodeList activityNodeList = applicationNode.getChildNodes();
		Node labelNode;

		Node nameNode = null;

		String activity = null;
		String label = null;

		LOG.fine("   Building Activity list...");

		for (int index = 0; index < activityNodeList.getLength(); index++)
		{
			Node child = activityNodeList.item(index);
			// Text and comment children have names such as "#text", so they match neither branch.
			if (child.getNodeName().equals("activity"))
			{

				NamedNodeMap activityAttributes = activityNodeList.item(index).getAttributes();

				labelNode = activityAttributes.getNamedItem(namespacePrefix + ":label");
				// Reset for each activity so a previous activity's label cannot carry over.
				label = null;
				if (labelNode != null)
				{
					label = labelNode.getNodeValue();
				}

				// Activities without a name attribute are neither listed nor considered for
				// launcher.
				nameNode = activityAttributes.getNamedItem(namespacePrefix + NAME_SUFFIX);
				if (nameNode != null)
				{
					activity = nameNode.getNodeValue();
					if (label != null)
					{
						activityLabels.put(activity, label);
					}
					activities.add(activity);

					// find the activity to launch at startup
					if (launcherActivity == null)
					{
						NodeList nodeList = activityNodeList.item(index).getChildNodes();

						for (int index2 = 0; index2 < nodeList.getLength(); index2++)
						{
							// check for the intent-filter node
							if (nodeList.item(index2).getNodeName().equals("intent-filter"))
							{
								// find the category node with the value LAUNCHER
								NodeList nodeList2 = nodeList.item(index2).getChildNodes();
								for (int index3 = 0; index3 < nodeList2.getLength(); index3++)
								{
									if (nodeList2.item(index3).getNodeName().equals("category"))
									{
										NamedNodeMap propertyMap = nodeList2.item(index3).getAttributes();
										Node property = propertyMap.getNamedItem(namespacePrefix + NAME_SUFFIX);
										if (property != null
												&& property.getNodeValue().equals("android.intent.category.LAUNCHER"))
										{
											launcherActivity = activity;
											launcherLabel = label;
											// Leaves only the category loop; the check below then
											// leaves the intent-filter loop.
											break;
										}
									}
								}
							}
							if (launcherActivity != null)
							{
								// if there's a launcher activity specified, stop
								// processing child nodes
								break;
							}
						}
					}
				}
			}
			else if (child.getNodeName().equals("activity-alias"))
			{
				String targetActivity = null;

				NamedNodeMap aliasAttributes = activityNodeList.item(index).getAttributes();

				// Null when the alias names no target.
				Node targetActivityNode = aliasAttributes.getNamedItem(namespacePrefix + ":targetActivity");
				if (targetActivityNode != null)
				{
					targetActivity = targetActivityNode.getNodeValue();
				}

				nameNode = aliasAttributes.getNamedItem(namespacePrefix + NAME_SUFFIX);
				// Aliases are not added to the activity list; they only matter for finding the
				// launcher.
				if (nameNode != null && launcherActivity == null)
				{
					// find the category node with the value LAUNCHER
					NodeList nodeList = activityNodeList.item(index).getChildNodes();
					for (int index2 = 0; index2 < nodeList.getLength(); index2++)
					{
						// check for the intent-filter node
						if (nodeList.item(index2).getNodeName().equals("intent-filter"))
						{
							NodeList nodeList2 = nodeList.item(index2).getChildNodes();
							for (int index3 = 0; index3 < nodeList2.getLength(); index3++)
							{
								if (nodeList2.item(index3).getNodeName().equals("category"))
								{
									NamedNodeMap propertyMap = nodeList2.item(index3).getAttributes();
									Node property = propertyMap.getNamedItem(namespacePrefix + NAME_SUFFIX);
									if (property != null
											&& property.getNodeValue().equals("android.intent.category.LAUNCHER"))
									{
										// An alias with LAUNCHER but no target stops its own
										// search without choosing a launcher, so later elements
										// are still searched.
										if (targetActivity != null)
										{
											launcherActivity = targetActivity;
											// Null when the target has no label or is declared
											// after the alias.
											launcherLabel = activityLabels.get(targetActivity);
										}
										break;
									}
								}
							}
						}
						if (launcherActivity != null) break;
					}
				}
			}
		}

		// activities is a field, so the count covers every application element processed so far.
		activityCount = activities.size();
	}

	private void loadStringResources()
	{
		// Assigned before any work, so even when loading fails the map is non-null and callers do
		// not retry the load.
		stringResources = new HashMap<String, String>();

		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();

		try
		{
			// This exception is caught below and only logged, leaving the map empty.
			if (resValuesDir == null || !resValuesDir.isDirectory())
			{
				throw new RuntimeException("resValuesDir must be a non-null dir. Currently it is: "
						+ (resValuesDir == null ? "(null)" : "'" + resValuesDir.getAbsolutePath() + "'"));
			}

			// get the file list from the res values directory
			XmlFileFilter filter = new XmlFileFilter(this);
			// Only .xml files; listFiles gives no guaranteed order, so with duplicate keys across
			// files the later file read overwrites.
			File[] fileList = resValuesDir.listFiles(filter);

			// do not resolve external entities
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			// One InputSource reused; its character stream is replaced for each file.
			InputSource source = new InputSource();

			for (int fileIndex = 0; fileIndex < fileList.length; fileIndex++)
			{
				String key;
				String value;

				source.setCharacterStream(new FileReader(fileList[fileIndex]));

				// Only direct children of the root, e.g. string elements under resources, are
				// read.
				NodeList propertyNodeList = docBuilder.parse(source).getDocumentElement().getChildNodes();

				for (int index = 0; index < propertyNodeList.getLength(); index++)
				{

					value = "";
					if (propertyNodeList.item(index).getNodeName().equals("string"))
					{
						NamedNodeMap attributes = propertyNodeList.item(index).getAttributes();
						if (attributes != null)
						{
							// A string element without a name attribute throws here, which ends
							// loading for all remaining files.
							key = attributes.getNamedItem("name").getNodeValue();
							NodeList valueNodeList = propertyNodeList.item(index).getChildNodes();
							// Only values with exactly one child are stored: a single text node
							// such as "Hi" is kept, while an empty element (no children) or one
							// with inline markup (several) is skipped.
							if (valueNodeList != null && valueNodeList.getLength() == 1)
							{
								value = valueNodeList.item(0).getNodeValue();
								stringResources.put(key, value);
							}
						}
					}
				}
			}
		} catch (Exception error)
		{
			LOG.log(Level.SEVERE, "Error getting resource strings: " + error, error);
		}
	}

	/**
	 * Each of the three attributes becomes 0 when missing or not an integer (e.g. "abc", after
	 * logging), and all three are 0 when the element has no attribute map.
	 */
	private void readSdkVersions(NamedNodeMap attributes)
	{
		if (attributes == null)
		{
			minSdkVersion = 0;
			targetSdkVersion = 0;
			maxSdkVersion = 0;
		}
		else
		{
			String name = namespacePrefix + ":minSdkVersion";

			Node valueNode = attributes.getNamedItem(name);

			if (valueNode == null)
			{
				minSdkVersion = 0;
			}
			else
			{
				try
				{
					minSdkVersion = Integer.valueOf(getAttributeValue(valueNode, "minSdkVersion"));
				} catch (Exception error)
				{
					LOG.log(Level.SEVERE, "Failed to parse " + name, error);
					minSdkVersion = 0;
				}
			}

			name = namespacePrefix + ":targetSdkVersion";
			valueNode = attributes.getNamedItem(name);

			if (valueNode == null)
			{
				targetSdkVersion = 0;
			}
			else
			{
				try
				{
					targetSdkVersion = Integer.valueOf(getAttributeValue(valueNode, "targetSdkVersion"));
				} catch (Exception error)
				{
					LOG.log(Level.SEVERE, "Failed to parse " + name, error);
					targetSdkVersion = 0;
				}
			}

			name = namespacePrefix + ":maxSdkVersion";
			valueNode = attributes.getNamedItem(name);

			if (valueNode == null)
			{
				maxSdkVersion = 0;
			}
			else
			{
				try
				{
					maxSdkVersion = Integer.valueOf(getAttributeValue(valueNode, "maxSdkVersion"));
				} catch (Exception error)
				{
					LOG.log(Level.SEVERE, "Failed to parse " + name, error);
					maxSdkVersion = 0;
				}

			}
		}
	}

	/**
	 * Returns the value of the specified attribute node.
	 *
	 * @param node the <code>Node</code> to retrieve the attribute value from.
	 * @param attributeName the name of the attribute value to be retrieved.
	 * @return the node value, or <code>null</code> if the node is <code>null</code>.
	 */
	protected String getAttributeValue(Node node, String attributeName)
	{
		String value = null;

		if (node != null)
		{
			value = node.getNodeValue();
		}

		return value;
	}

	public String getManifestLabel()
	{
		return manifestLabel;
	}

	public String getPackageName()
	{
		return packageName;
	}

	public String getApplicationLabel(boolean resolve)
	{
		// Returned only when resolution was requested but the key is absent from the string
		// resources.
		String result = "unknown";

		if (applicationLabel != null)
		{
			// The application's own label takes priority over the launcher activity's label.
			launcherLabel = applicationLabel;
		}

		// With resolve false, or a label that is not a "@string/" reference, the raw label is
		// returned and may be null.
		if (resolve && launcherLabel != null && launcherLabel.startsWith("@string/"))
		{

			if (stringResources == null)
			{
				loadStringResources();
			}
			// Key is the part after the first '/': "@string/app_name" gives "app_name".
			String key = launcherLabel.substring(launcherLabel.indexOf('/') + 1);

			String value = stringResources.get(key);
			if (value != null)
			{
				result = value;
				// The resolved text replaces both labels, so later calls return it directly
				// without a lookup.
				launcherLabel = result;
				applicationLabel = result;
			}
		}
		else
		{
			result = launcherLabel;
		}

		return result;
	}

	/**
	 * Returns the android:versionCode attribute of the application, or null if not found.
	 * <p/>
	 * {@link #getVersionName()}: application version, as a string.
	 */
	public String getVersionCode()
	{
		return getAttributeValue(versionCodeNode, "versionCode");
	}

	/**
	 * Requires the manifest to have a versionCode attribute; only the DOM changes until
	 * saveManifest writes it.
	 */
	public void setVersionCode(String newVersionCode)
	{
		versionCodeNode.setNodeValue(newVersionCode);
	}

	public String getVersionName()
	{
		// A missing resource key leaves the cache null, so the next call looks it up again,
		// without reloading the map.
		if (versionName == null)
		{
			String value = getAttributeValue(versionNameNode, "versionName");

			// might be a resource property: "@string/version"
			if (value != null && value.startsWith("@string/"))
			{
				// Same key extraction as in getApplicationLabel.
				String key = value.substring(value.indexOf('/') + 1);

				if (stringResources == null)
				{
					loadStringResources();
				}

				versionName = stringResources.get(key);
			}
			else
			{
				versionName = value;
			}
		}

		return versionName;
	}

	/**
	 * Requires the manifest to have a versionName attribute; only the DOM changes until
	 * saveManifest writes it.
	 */
	public void setVersionName(String newVersionName)
	{
		versionNameNode.setNodeValue(newVersionName);
		// Clears the cache so the next getVersionName rereads and re-resolves the node.
		versionName = null;
	}

	/**
	 * Reflects the names read at parse time; permissions added later by addPermission are not in
	 * the list.
	 */
	public String getLastPermission()
	{
		String result;

		if (permissions.size() > 0)
		{
			result = permissions.get(permissions.size() - 1);
		}
		else
		{
			result = null;
		}

		return result;
	}

	/**
	 * Returns the live list, so caller changes affect later getLastPermission results.
	 */
	public ArrayList<String> getPermissions()
	{
		return permissions;
	}

	/**
	 * Inserts before the last parsed uses-permission element rather than after it: with A and B
	 * present, adding C gives A, C, B, and adding D then gives A, C, D, B since the anchor never
	 * moves.
	 */
	public void addPermission(String newPermission)
	{
		Element element = document.createElement("uses-permission");
		element.setAttribute(namespacePrefix + ":name", newPermission);
		// With no existing permissions the new element goes just before the application element,
		// which must then exist.
		if (lastPermissionNode == null)
		{
			if (applicationNode == null)
			{
				throw new RuntimeException("application node not found");
			}
			rootElement.insertBefore(element, applicationNode);
		}
		else
		{
			rootElement.insertBefore(element, lastPermissionNode);
		}
	}

	public int getMinSdkVersion()
	{
		return minSdkVersion;
	}

	public int getTargetSdkVersion()
	{
		return targetSdkVersion;
	}

	public int getMaxSdkVersion()
	{
		return maxSdkVersion;
	}

	public int getActivityCount()
	{
		return activityCount;
	}

	/**
	 * Returns the android:debuggable attribute of the application.
	 * @return "true", "false", or null if not present
	 */
	public String getDebuggable()
	{
		String value = null;
		if (debuggableNode != null)
		{
			value = debuggableNode.getNodeValue();
		}

		return value;
	}

	/**
	 * Set the android:debuggable attribute of the application
	 *
	 * @return 0 for success, -1 for failure
	 *
	 */
	public int setDebuggable(String debuggable)
	{
		int result = 0;

		// Lowercasing accepts "TRUE" or "False"; any other value returns -1 without changing the
		// DOM.
		String value = debuggable.toLowerCase();

		if (value.equals("true") || value.equals("false"))
		{
			if (debuggableNode == null)
			{
				if (applicationNode != null)
				{
					((Element) applicationNode).setAttribute(namespacePrefix + ":debuggable", value);
					// The new attribute node is kept so later calls update it in place.
					debuggableNode = ((Element) applicationNode).getAttributeNode(namespacePrefix + ":debuggable");
				}
				else
				{
					result = -1;
				}
			}
			else
			{
				debuggableNode.setNodeValue(value);
			}
		}
		else
		{
			result = -1;
		}

		return result;
	}

	/**
	 * @return the outputFile
	 */
	public File getOutputFile()
	{
		return outputFile;
	}

	public String getBuildType()
	{
		return buildDirName;
	}

	public String getVariantName()
	{
		return variantName;
	}

	public File getSourceFile()
	{
		return sourceFile;
	}

	public String getLauncherActivity()
	{
		return launcherActivity;
	}

	public String[] getActivities()
	{
		// Returns a copy, so changing the array does not alter the stored list.
		return activities.toArray(new String[0]);
	}

	public String getNamespacePrefix()
	{
		return namespacePrefix;
	}

	public int saveManifest(File manifestOutputFile)
	{
		// Stays -1 unless the written file exists and is non-empty.
		int result = -1;

		// getAbsoluteFile lets a bare relative file name resolve to a parent directory; that
		// directory must already exist.
		if (manifestOutputFile != null && manifestOutputFile.getAbsoluteFile().getParentFile().exists())
		{
			Transformer transformer;
			DOMSource source;
			StreamResult streamResult;

			try
			{
				transformer = TransformerFactory.newInstance().newTransformer();
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				transformer.setOutputProperty(OutputKeys.METHOD, "xml");
				transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
				// Indent width for the JDK's built-in transformer, which ignores the INDENT
				// setting's width otherwise.
				transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

				source = new DOMSource(document);
				FileOutputStream outputStream = new FileOutputStream(manifestOutputFile);
				streamResult = new StreamResult(outputStream);

				try
				{
					transformer.transform(source, streamResult);
				} finally
				{
					// Closing in finally releases the file even when the transform throws.
					outputStream.close();
				}

				if (!manifestOutputFile.exists())
				{
					LOG.severe("saveManifest(): unable to transform manifest to file");
				}
				else if (manifestOutputFile.length() <= 0)
				{
					LOG.severe("saveManifest(): transform produced a file containing 0 bytes");
				}
				else
				{
					result = 0;
				}
			} catch (Throwable error)
			{
				LOG.log(Level.SEVERE, "saveManifest(): unable to transform - " + error.toString(), error);
			}
		}

		return result;

	}
}
