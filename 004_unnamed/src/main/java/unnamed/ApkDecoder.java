package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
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
 * Base class for APK file decoders
 */

public class ApkDecoder {
	
	/**
	 * Starts with a slash because it is appended directly to the output directory path.
	 */
	protected static final String manifestPath = "/AndroidManifest.xml";
	
	/** 'activity' tag name */
	protected static final String activityTag = "activity";
	
	/**
	 * Takes the attribute name and then its value.
	 */
	private static final String unsupportedSdkMessage = "%s of %d is not supported. Has to be at least 15.";

	private static final Logger logger = Logger.getLogger(ApkDecoder.class.getName());
	private static final String xmlnsPrefix = "xmlns";
	protected static final int minSupportedSdk = 15; // Android 4.0.3
	protected static final int maxSdkVersion = 35; // Android 15
	/**
	 * This is static and shared by every instance. It stays null until a manifest is parsed, then
	 * holds "<prefix>:name".
	 */
	protected static String nameAttr;
	/**
	 * This is static, so a prefix taken from one manifest stays in effect for manifests parsed
	 * afterwards.
	 */
	private static String androidPrefix = "android";
	
	/** Source APK file name */
	protected String sourcePath;

	/** The manifest.xml file to be modified */
	protected File manifestFile;

	/** The output directory name */
	private String outputDir;
	
	/** DEX file before copy */
	private String dexFile;
	
	/** DEX file backup */
	private String dexOrigPath;
	
	/** Application package name */
	private String packageName;
	
	/** List of activities */
	private Vector<String> activities = new Vector<String>();
	
	/** The application class */
	private String applicationClass;
	
	/** If true, then something changed; only then rebuild */
	private boolean modified;
	
	/** SDK version from aapt output */
	int minSdkVersion = -1;

	/** SDK target version from aapt output */
	int targetSdkVersion = -1;
	
	/**
	 * Runs aapt during construction, so an APK whose minimum or target SDK is below 15 fails here.
	 */
	public ApkDecoder(String fileName) throws Exception {
		// Create work directory, unzip the APK file and backup 'classes.dex' and the manifest
		manifestFile = decode(fileName);
	}

	/**
	 * With the default prefix, "name" becomes "android:name".
	 */
	protected static String toAndroidAttr(String name) {
		return String.format("%s:%s", androidPrefix, name);
	}

	public String getOutputDir(){ return outputDir; }
	
	public String getAssetsDir(){ return getOutputDir() + File.separator + "assets"; }

	public String getPackageName(){ return packageName; }
	
	public String getApplicationClass(){ return applicationClass; }
	
	/** Returns universal SDK version (ie. android-4.0.4 has SDK version 15) */
	public int getMinSdkVersion(){ return minSdkVersion; }

	/**
	 * Falls back to the minimum SDK when no positive target version was recorded.
	 */
	public int getTargetSdkVersion() {
		if(targetSdkVersion > 0)
		 	return targetSdkVersion;
		return getMinSdkVersion();
	}

	/**
	 * Returns a copy, so callers cannot change the collected list.
	 */
	public Vector<String> getActivities() { return new Vector<String>(activities); }
	
	public String getDexFile(){ return dexFile; }
	
	public String getDexOrigPath(){ return dexOrigPath; }
	
	/** 
	 * Unzips the APK file into a new work directory. Makes a backup copy of the DEX file
	 * "classes.dex" and of the manifest file.
	 * 
	 * @param fileName Path name of the source APK file
	 * @throws Exception 
	 */
	private File decode(String fileName) throws Exception {
		logger.info("Decoding " + fileName);
		sourcePath = fileName;
		File apkFile = new File(fileName).getAbsoluteFile();

		// Make the output directory based on the APK file name
		String simpleName = apkFile.getName();
		// The file name must contain a dot; "app.apk" gives "app".
		simpleName = simpleName.substring(0, simpleName.lastIndexOf('.'));
		
		// Rejects layouts such as /work/app/app.apk, whose output folder would be /work/app/app.
		if(simpleName.equals(apkFile.getParentFile().getName())){
			throw new PreprocessException(
					"APK file name matches parent folder name - please rename either and try again."
			);
		}
		
		// Extracts next to the APK: /work/app.apk goes to /work/app.
		outputDir = new File(apkFile.getParent() + File.separator + simpleName).getAbsolutePath();
		// Strips the suffix so app-multidexPreprocess.apk extracts into the same app folder as
		// app.apk.
		if(outputDir.endsWith("-multidexPreprocess")){
			outputDir = outputDir.substring(0, outputDir.length() - "-multidexPreprocess".length());
		}
		
		// Extract the APK file
		ExternalTools.extractApk(apkFile.getAbsolutePath(), outputDir);
		
		// This is the extracted manifest that later gets edited; backupFile writes the copy beside
		// it.
		String manifestBackup = outputDir + manifestPath;

		backupFile(manifestBackup);
		
		dexFile = outputDir + "/classes.dex";
		// Both backups are made before aapt runs, so they exist even if the SDK check fails.
		dexOrigPath = backupFile(dexFile);

		// Must run after sourcePath is set, because aapt reads the source APK and not the
		// extracted files.
		fetchAppInfo();
		
		return new File(manifestBackup);
	}

	/**
	 * Makes a backup copy of the input file.
	 * @param path Source path and name
	 * @return newly created backup file
	 * @throws IOException
	 */
	private String backupFile(String path) throws IOException {
		// Inserts "-orig" before the last dot, so classes.dex becomes classes-orig.dex. The dot is
		// searched in the whole path, so the file name needs an extension.
		int ext = path.lastIndexOf(".");
		String backup = 
				path.substring(0,ext) +  
				"-orig" + 
				path.substring(ext);
		ApkUtils.copyFile(path, backup);
		
		return backup;
	}

	/** Detects the target DEX version */
	public static int readDexVersion(File dexFile) throws IOException{
		byte[] header = new byte[8];
		try (FileInputStream is = new FileInputStream(dexFile)) {
			is.read(header, 0, 8);
		}
		if(
				(header[0] != 'd') ||
				(header[1] != 'e') ||
				(header[2] != 'x')
		)
			throw new IOException(String.format("The file %s is not a DEX file!", dexFile.toString()));
		// Bytes 4 to 6 hold the ASCII version digits; "035" gives 0*100 + 3*10 + 5 = 35.
		return 100 * (header[4] - 0x30) + 10 * (header[5] - 0x30) + (header[6] - 0x30);
	}
	
	/**
	 * Updates the manifest file and saves it if anything changed.
	 */
	public void updateManifest() throws PreprocessException{
		updateManifestFile(manifestFile);
	}

	/**
	 * Updates the given manifest file and saves it if anything changed.
	 */
	private void updateManifestFile(File manifestFile) throws PreprocessException {
		// A missing manifest is logged and skipped, not reported as an error.
		if(manifestFile == null || !manifestFile.exists()) {
			String fname = null;
			if (manifestFile != null)
				fname = manifestFile.getAbsolutePath();

			logger.info("Invalid manifest file " + fname);
			return;
		}

		logger.info("Updating manifest file " + manifestFile.getAbsolutePath());

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		Document doc;
		// Parse errors are logged and the manifest is left unchanged.
		try {
			// Do not resolve external entities
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			InputSource inputSource = new InputSource();
			inputSource.setCharacterStream(new FileReader(manifestFile));
			doc = dBuilder.parse(inputSource);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Error working with the manifest file", ex);
			return;
		}
		Element root = doc.getDocumentElement();

		NamedNodeMap rootAttrs = root.getAttributes();
		// Initialize android prefix
		if (countNamespaces(rootAttrs) == 1) {
			// With exactly one xmlns declaration its prefix is used. With several, the prefix
			// already in effect is kept.
			androidPrefix = findAndroidNamespace(rootAttrs);
		} else {
			logger.info("Multiple namespaces defined in AndroidManifest.xml. Using default namespace xmlns:android");
		}

		// Must follow the prefix lookup and come before every attribute lookup below, all of which
		// use nameAttr.
		nameAttr = toAndroidAttr("name");
		// Check for Instant Run components
		if (hasInstantRunComponents(doc))
			throw new PreprocessException("The APK file is using Instant Run! Please disable instant run!");

		// Read before the children, since qualifyClassName prepends it to the application class.
		Node packageNode = rootAttrs.getNamedItem("package");
		packageName = getAttributeValue(packageNode, "packageName");

		// modified is a field that is only ever set, never cleared, so a later call also saves if
		// an earlier call changed something.
		modified |= updateVersionCode(rootAttrs);
		modified |= updateVersionName(rootAttrs);

		// Process children
		NodeList children = root.getChildNodes();
		// Only direct children of the root are visited; text and comment nodes are skipped.
		for(int i = 0; i < children.getLength(); i++){
			Node node = children.item(i);
			if(!(node instanceof Element)){
				continue;
			}

			if(node.getNodeName().equals(Constants.usesPermissionTag)){
				modified |= processPermission(node);
			} else if (node.getNodeName().equals("application")) {
				modified |= processApplication(node);
			}
		}

		// Runs after the children loop, so added entries are not passed to onPermission.
		modified |= addPermissions(doc, root);
		modified |= processDocument(doc, root);

		// The file is written only when some step reported a change.
		if(modified){
			saveManifest(doc, manifestFile);
		}
	}

	/**
	 * Matches android:name values exactly against the known Instant Run classes on every service
	 * and provider element.
	 */
	private boolean hasInstantRunComponents(Document doc) {
		NodeList services = doc.getElementsByTagName(Constants.serviceTag);
		NodeList providers = doc.getElementsByTagName(Constants.providerTag);
		for (int i = 0; i < services.getLength(); i++){
			Node serviceNode = services.item(i);
			Node serviceNameNode = serviceNode.getAttributes().getNamedItem(nameAttr);
			String serviceName = serviceNameNode.getNodeValue();
			if (serviceName.contentEquals(Constants.instantRunServiceClass))
				return true;
		}
		for (int i = 0; i < providers.getLength(); i++){
			Node providerNode = providers.item(i);
			Node providerNameNode = providerNode.getAttributes().getNamedItem(nameAttr);
			String providerName = providerNameNode.getNodeValue();
			if (providerName.contentEquals(Constants.instantRunProviderClass))
				return true;
		}
		return false;
	}

	private int countNamespaces(NamedNodeMap root) {
		int namespaceCount = 0;
		String name;
		// Goes one past the last index; item() returns null there, and the null check skips it.
		for (int i = 0; i <= root.getLength(); i++) {
			Node attributeNode = root.item(i);
			if (attributeNode == null)
				continue;

			name = attributeNode.getNodeName();
			if(name.startsWith(xmlnsPrefix))
				namespaceCount++;
		}
		return namespaceCount;
	}

	private String findAndroidNamespace(NamedNodeMap root) {
		String androidPrefix = ApkDecoder.androidPrefix;
		for (int i = 0; i <= root.getLength(); i++) {
			Node attributeNode = root.item(i);
			if (attributeNode == null)
				continue;

			String name = attributeNode.getNodeName();
			if(name.startsWith(xmlnsPrefix)) {
				// Split by '=' to get the complete prefix and then split by ':' to chop xmlns..
				String prefix = attributeNode.getNodeName().split("=")[0].split(":")[1];
				if(prefix != null && prefix.length() > 0) {
					logger.fine("Android namespace in AndroidManifest.xml set to " + xmlnsPrefix + ":" + prefix);
					androidPrefix = prefix;
				}
				// Only the first xmlns attribute is examined.
				break;
			}
		}
		return androidPrefix;
	}
	  
	/**
	 * Appends each extra permission at the end of the root without checking existing entries.
	 * Returns true whenever at least one is added.
	 */
	private boolean addPermissions(Document doc, Element root){
		boolean changed = false;
		
		// Add the extra permissions
		String[] extraPermissions = getExtraPermissions();
		if(extraPermissions != null && extraPermissions.length > 0){
			for(int iperm = 0; iperm < extraPermissions.length; iperm++){
				Element elem = doc.createElement(Constants.usesPermissionTag);
				elem.setAttribute(nameAttr, extraPermissions[iperm]);
				root.appendChild(elem);
			}
			changed = true;
		}
		return changed;
	}
	
	/**
	 * Hook for subclasses to edit the whole document after all other steps. Return true if
	 * anything changed.
	 */
	protected boolean processDocument(Document doc, Element root) {
		return false;
	}

	/**
	 * Override this method to add or remove permissions
	 * @return null if no extra permissions required, otherwise a String array of
	 * permissions in the format <android/reurces_name>
	 */
	protected String[] getExtraPermissions() {
		return null;
	}

	/**
	 * Process the <uses-permission> node
	 * @param node the node
	 * @return Did the node change?
	 */
	private boolean processPermission(Node node){
		// Only reports the permission to onPermission; the node is never changed, so this always
		// returns false.
		NamedNodeMap attrs = node.getAttributes();
		if(attrs != null){
			Node namedItem = attrs.getNamedItem(nameAttr);

			if(namedItem != null) {
				onPermission (getAttributeValue(namedItem, "permission"));
			}
		}
		
		return false;
	}
	
	/**
	 * Override this method if you wish to be notified of defined permissions
	 * @param value Permission value
	 */
	protected void onPermission(String value) {
		
	}

	/**
	 * Processes the <application> element. 
	 * @param node input node
	 * @return true if the node changed
	 */
	private boolean processApplication(Node node) {
		// The application class is resolved first, so getApplicationClass already returns the
		// final class when onComponent runs.
		boolean modified = processApplicationClass(node);

		NodeList appChildren = node.getChildNodes();
		for(int i = 0; i < appChildren.getLength(); i++) {
			Node child = appChildren.item(i);
			// Every child, including non-activity elements and text nodes, reaches onComponent.
			collectActivity(child);
		}

		return modified;
	}

	private boolean processApplicationClass(Node node){
		boolean changed = false;
		NamedNodeMap attrs = node.getAttributes();
		if(attrs == null){
			return changed;
		}
		
		// Without a name attribute, applicationClass keeps its previous value, which is null on
		// first use.
		Node namedItem = attrs.getNamedItem(nameAttr);
		if(namedItem != null) {
			// Relative names are expanded with the package name read from the root.
			applicationClass = qualifyClassName(getAttributeValue(namedItem, "applClass"));
		}

		String newClass = resolveApplicationClass(applicationClass);
		if(newClass != null) {
			// Adds the attribute when the manifest declared none.
			if (namedItem == null) {
				((Element) node).setAttribute(nameAttr, newClass);
			}
			else {
				namedItem.setNodeValue(newClass);
			}
			applicationClass = newClass;
			changed = true;
			logger.fine("New applClass=" + newClass);
		}
		
		return changed;
	}

	/**
	 * Overridden by subclasses to add or modify the application class 
	 * Called while processing the application element 
	 * @param originalClass Application class specified in manifest.xml
	 * @return New class name to add or replace the existing one; null if no changes required
	 */
	protected String resolveApplicationClass(String originalClass){
		return null;
	}
	
	/**
	 * Adds the provided class name to the activities list and notifies the subclasses
	 * @param node Input node
	 */
	protected void collectActivity(Node node){
		// Add activity to the list
		if(activityTag.equals(node.getNodeName())){
			// An activity without a name attribute is not listed but is still passed to
			// onComponent.
			String activity = null;
			NamedNodeMap attrs = node.getAttributes();
			if(attrs != null){
				Node namedItem = attrs.getNamedItem(nameAttr);
				activity = getAttributeValue(namedItem, "activity");
			}

			if(activity != null){
				activities.add(activity);
			}
		}
		onComponent(node);
	}
	
	/**
	 * Override this method if you wish to receive notifications about Android component
	 * @param node Component node
	 */
	protected void onComponent(Node node){}

	/**
	 * Receives each secondary classesN.dex of the output directory (see ClassesDexFilter); a subclass
	 * that rebuilds the APK adds it there.
	 */
	protected void onFile(File file){}
	
	private boolean updateVersionCode(NamedNodeMap attrs) {
		if(attrs == null){
			return false;
		}

		boolean changed = false;

		String attrName = "versionCode";
		Node namedItem = attrs.getNamedItem(toAndroidAttr(attrName));
		if(namedItem == null) {
			// No namedItem so nothing to do
			return changed;
		}

		// Compared as strings; a subclass changes the value by returning a different string from
		// transformVersionCode.
		String versionCode = getAttributeValue(namedItem, attrName);
		String newVersionCode = transformVersionCode(versionCode);
		
		if(!versionCode.equals(newVersionCode)){
			namedItem.setNodeValue(newVersionCode);
			logger.fine("New " + attrName + "=" + newVersionCode);
			changed = true;
		}
		
		return changed;
	}
	
	/**
	 * Hook; the default keeps the code unchanged.
	 */
	protected String transformVersionCode(String versionCode){
		return versionCode;
	}

	private boolean updateVersionName(NamedNodeMap attrs) {
		if(attrs == null){
			return false;
		}

		boolean changed = false;

		String attrName = "versionName";
		Node namedItem = attrs.getNamedItem(toAndroidAttr(attrName));
		if(namedItem == null) {
			// No namedItem so nothing to do
			return changed;
		}

		String versionName = getAttributeValue(namedItem, attrName);
		String newVersionName = transformVersionName(versionName);
		
		if(!versionName.equals(newVersionName)) {
			namedItem.setNodeValue(newVersionName);
			logger.fine("New " + attrName + "=" + newVersionName);
			changed = true;
		}
		
		return changed;
	}
	
	protected String transformVersionName(String versionName){
		return versionName;
	}
	
	/**
	 * caption is used only in the log line; a null node gives null.
	 */
	protected String getAttributeValue(Node node, String caption) {
		String attrVal = null;
		if (node != null) {
			attrVal = node.getNodeValue();
			logger.fine(caption + "=" + attrVal);
		}
		
		return attrVal;
	}
	
	/**
	 * Saves updated manifest.xml into the modified file. 
	 * @param doc Manifest document
	 * @param modifiedManifest The modified file
	 */
	private void saveManifest(Document doc, File modifiedManifest) {
		// Overwrites the extracted manifest while the -orig copy stays. Errors are logged, not
		// thrown.
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			// Sets four-space indentation for transformers that honour this Apache output key.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			try (FileOutputStream out = new FileOutputStream(modifiedManifest)) {
				transformer.transform(
						new DOMSource(doc),
						new StreamResult(out)
				);
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Error saving the manifest file", ex);
		}
	}

	/** Recreate the APK archive from unzipped directory structure */
	public void rebuild() throws Exception {
		if(sourcePath == null){
			throw new PreprocessException("Invalid source APK file name");
		}
		logger.info("Rebuilding APK ...");
		// Rebuilds from the extracted folder with a null destination, leaving the output choice to
		// rebuildApk.
		rebuildApk(outputDir, null);
	}

	/**
	 * Rebuilds APK file.
	 *
	 * @param src
	 *            APK zip structure with all additional files added/updated
	 *            (libs, manifest.xml etc.)
	 * @param dst
	 *            Output APK file
	 * @throws Exception
	 */
	protected void rebuildApk(String src, String dst) throws Exception {
		// Subclasses must override this, otherwise rebuild fails.
		throw new RuntimeException("rebuildApk is not implemented");
	}

	/**
	 * Appends package name to the class name if it doesn't contain the dot sign
	 * @param className java class name
	 * @return fully qualified class name
	 */
	private String qualifyClassName(String className) {
		// With package com.x, ".App" and "App" both become "com.x.App"; "a.b.App" is kept as is.
		String result = null;

		String dot = ".";

		if(className != null) {
			if (className.startsWith(dot)) {
				result = packageName + className;
			} else if (className.indexOf(dot) < 0) {
				result = packageName + dot + className;
			} else {
				result = className;
			}
		}

		return result;
	}

	/**
	 * Extracts useful application info using aapt
	 */
	private void fetchAppInfo() throws Exception{
		try {
			List<String> args = new ArrayList<String>();
			// The AAPT_PATH system property, when set, takes precedence over the tool path lookup.
			String aaptPath = System.getProperty("AAPT_PATH", null);
			if(aaptPath != null) {
				args.add(aaptPath);
			}
			else {
				args.add(ExternalTools.getToolPath("aapt"));
			}

			args.add("d");
			args.add("badging");
			args.add(sourcePath);

			// Output lines go to SdkVersionChecker, which throws when either SDK version is below
			// 15.
			ApkUtils.runCommand(args, null, false, new SdkVersionChecker(this), 1000, "aapt tool failed");
		} catch (Exception ex) {
			logger.warning("Failed to fetch application info");
			// Rethrown so that construction fails.
			throw ex;
		}
	}

	public boolean isModified(){ return modified; }
}
