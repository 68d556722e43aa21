/*
 * Rewrites a multi-DEX APK so that no DEX file reaches a method limit: oversized DEX files are
 * split in two, and the results are renumbered as classes.dex, classes2.dex and so on inside a
 * copy of the APK. prepare must run first. It locates the unpacked directory, collects and sorts
 * the classes*.dex files as DexFileInfo objects, which set primaryDex, and reads the application
 * class from the manifest. preprocess then decides per file whether to keep or split it. For the
 * primary file below API level 21, it also computes the classes that must stay in the first part.
 * The APK copy is updated one entry at a time through the JDK jar tool.
 */
package unnamed;

import com.android.dex.DexException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.ow2.asmdex.ApplicationReader;
import org.ow2.asmdex.ApplicationWriter;

public class MultiDexPreprocessor
{

    public final static String MULTIDEX_SUFFIX = "-multidexPreprocess";

    final static Logger log = Logger.getLogger(MultiDexPreprocessor.class.getName());

    private File apkFile = null;
    private List<DexFileInfo> dexFiles = new ArrayList<DexFileInfo>( );
    private File unpackDir = null;
    private Properties properties = null;
    private String appClassDescriptor = null;

    /**
     * Set by DexFileInfo's constructor while prepare collects files. preprocess fails if it is
     * still null.
     */
    DexFileInfo primaryDex = null;
    /**
     * Below 21, main-dex classes are computed for the primary file; at 21 or above, no main-dex
     * list is used.
     */
    private int apiLevel = 0;

    public MultiDexPreprocessor(File apkFile, Properties properties, int apiLevel)
    {
        this.apkFile = apkFile;
        this.properties = properties;
        this.apiLevel = apiLevel;
    }

    /**
     * Inserts MULTIDEX_SUFFIX before the last ".apk" in any case, so "/w/My.APK" becomes
     * "/w/My-multidexPreprocess.apk". The path must contain ".apk": an index of -1 makes substring
     * throw.
     */
    private File getPreprocessedApkFile() throws IOException
    {
        String fileName = apkFile.getCanonicalPath( );
        int suffixPos = fileName.toLowerCase( ).lastIndexOf(".apk");
        fileName = fileName.substring(0, suffixPos) + MULTIDEX_SUFFIX + ".apk";

        return new File(fileName);
    }

    public void prepare( ) throws PreprocessException, IOException
    {
        String fileName = apkFile.getCanonicalPath( );
        int posExtension = fileName.lastIndexOf('.');

        if (posExtension > 0)
        {
            fileName = fileName.substring(0, posExtension);
            unpackDir = new File(fileName);

            // The unpacked directory is the APK path minus its extension. If it isn't a directory
            // yet, an ApkRecompiler is constructed for the APK and the instance is discarded
            // before the directory is listed.
            if (!unpackDir.isDirectory( ))
            {
                try
                {
                    new ApkRecompiler(apkFile.getCanonicalPath( ));
                } catch (Exception e1)
                {
                    throw new PreprocessException("Error creating apkRecompiler", e1);
                }
            }
        } else
        {
            throw new IllegalArgumentException("apkFile must point to a valid APK file.");
        }

        File[] files = unpackDir.listFiles(( dir, fname ) ->
        {

            return fname.toLowerCase( ).endsWith(".dex");

        });

        // This count is taken before collectDexFiles filters names, so backup and variant .dex
        // files count too.
        if (files.length == 0)
        {
            throw new PreprocessException("No DEX files found");
        }

        if (files.length == 1)
        {
            throw new PreprocessException(String.format("'%s' is not a multi-dex APK", apkFile.getName( )));
        }

        dexFiles = collectDexFiles(files);

        File manifestFile = new File(unpackDir, "AndroidManifest.xml");
        if (!manifestFile.exists( ))
        {
            throw new PreprocessException(String.format("'%sAndroidManifest.xml' doesn't exist.", unpackDir.getCanonicalPath( ) + File.separator));
        }

        ManifestParser manifestParser = new ManifestParser(manifestFile);

        if (manifestParser.getApplicationName( ) == null)
        {
            throw new PreprocessException("missing application class definition in AndroidManifest.xml file");
        }

        // Converts the dotted class name to a DEX type descriptor, so "a.b.App" becomes
        // "La/b/App;". It serves as the start point when main-dex classes are found.
        appClassDescriptor = "L" + manifestParser.getApplicationName( ).replace('.', '/') + ";";
    }

    /**
     * Skips backup and variant copies, names not starting with "classes", and names ending in
     * "adk.dex". Constructing each DexFileInfo reads its counts. The sorted order becomes the
     * output numbering in preprocess.
     */
    List<DexFileInfo> collectDexFiles(File[] files)
    {
        List<DexFileInfo> fileList = new ArrayList<DexFileInfo>( );

        for (int i = 0; i < files.length; i++)
        {

            String fileName = files[i].getName( ).toLowerCase( );
            if (fileName.endsWith("-orig.dex") //NON-NLS
                    || fileName.endsWith(".orig.dex") //NON-NLS
                    || fileName.endsWith("-no-jumbo.dex") //NON-NLS
                    || !fileName.startsWith("classes") //NON-NLS
                    || fileName.endsWith("adk.dex"))
            { //NON-NLS
                continue;
            }

            DexFileInfo dfi = new DexFileInfo(this, files[i]);
            fileList.add(dfi);
        }

        fileList.sort(new DexFileComparator( ));

        return fileList;
    }

    public void logDexFiles( )
    {

        log.fine(String.format("%s contains %d DEX files:", apkFile.getName( ), dexFiles.size( )));

        for (int i = 0; i < dexFiles.size( ); i++)
        {
            DexFileInfo dfi = dexFiles.get(i);
            log.fine("\t" + dfi.toString( ));
        }

    }

    /**
     * Reads the DEX with asmdex and lets SplitApplicationVisitor route classes to two writers,
     * using the main-dex names and the split index. Each part is written next to the source under
     * its full name plus a suffix, so classes.dex gives classes.dexsplitPart1.dex and
     * classes.dexsplitPart2.dex. They are returned in that order.
     */
    private List<File> splitDexFile(File dexFile, Set<String> mainDexFileNames, int firstSecondaryClassIndex) throws IOException, DexException
    {
        int apiVersion = InstrumentationRegistry.API_VERSION;
        List<File> partFiles = null;
        ApplicationReader dex = new ApplicationReader(apiVersion, dexFile);

        ApplicationWriter firstHalf = new ApplicationWriter( );
        ApplicationWriter secondHalf = new ApplicationWriter( );

        SplitApplicationVisitor splitter = new SplitApplicationVisitor(apiVersion, firstHalf, secondHalf, mainDexFileNames, firstSecondaryClassIndex);

        dex.accept(splitter, 0);

        byte[] firstPart = firstHalf.toByteArray( );
        File firstPartFile = new File(dexFile.getCanonicalPath( ) + "splitPart1.dex");
        try (FileOutputStream fos = new FileOutputStream(firstPartFile))
        {
            fos.write(firstPart);
        }

        byte[] secondPart = secondHalf.toByteArray( );
        File secondPartFile = new File(dexFile.getCanonicalPath( ) + "splitPart2.dex");
        try (FileOutputStream fos = new FileOutputStream(secondPartFile))
        {
            fos.write(secondPart);
        }

        partFiles = new ArrayList<File>( );
        partFiles.add(firstPartFile);
        partFiles.add(secondPartFile);

        return partFiles;

    }

    public File preprocess( ) throws Exception
    {
        List<File> transformedDexFiles = new ArrayList<File>( );

        File preprocessedApkFile = getPreprocessedApkFile( );
        String preprocessedApkFilePath = preprocessedApkFile.getCanonicalPath( );

        // Any earlier output is deleted first; the new copy is made later from the original APK.
        if (preprocessedApkFile.exists( ))
        {
            preprocessedApkFile.delete( );
        }

        if (primaryDex == null)
        {
            throw new PreprocessException("Primary DEX file not found");
        }

        log.fine("Beginning DEX split process.");

        for (int i = 0; i < dexFiles.size( ); i++)
        {
            Set<DexClass> mainClasses = null;

            DexFileInfo dfi = dexFiles.get(i);
            int methodLimit = -1;

            String propName;

            if (dfi.primary)
            {
                methodLimit = 63519;
                propName = "DTXPrimaryDexLimit";
            } else
            {
                methodLimit = 65485;
                propName = "DTXSecondaryDexLimit";
            }

            try
            {
                // A DTXPrimaryDexLimit or DTXSecondaryDexLimit property replaces the default
                // limit. A non-number, a value above Constants.dexMethodLimit, or a secondary
                // limit of zero or less raises PreprocessException. The primary limit has no lower
                // bound check.
                String propValue = properties.getProperty(propName);
                if (propValue != null)
                {
                    methodLimit = Integer.parseInt(propValue);
                    if (methodLimit > Constants.dexMethodLimit || (!dfi.primary && methodLimit <= 0))
                    {
                        throw new PreprocessException("invalid value for property " + propName);
                    }
                }
            } catch (NumberFormatException e)
            {
                throw new PreprocessException("invalid property " + propName, e);
            }

            // Applied before the keep-or-split decision. The method count used next is still the
            // one read when the DexFileInfo was built.
            if (dfi.getStringCount( ) > ExternalTools.MAX_STRING_IDS)
            {
                log.info("Forcing jumbo string option ...");
                JumboConverter.forceJumboFile(dfi.dexFile);
            }

            // Files strictly below the limit are kept as they are; a count equal to the limit
            // already causes a split.
            if (dfi.getMethodCount( ) < methodLimit)
            {
                transformedDexFiles.add(dfi.getFile( ));
            } else
            {
                Set<String> mainDexFileNames = null;
                File dexFileToSplit = dfi.getFile( );
                DexParser dexParser = DexParser.parse(dexFileToSplit);

                MainDexTrimmer trimmer = new MainDexTrimmer(dexParser);

                // Null except for the primary file below API level 21. When it is null,
                // mainDexFileNames stays null as well and is passed on that way to the trimmer and
                // splitter.
                mainClasses = findMainDexClasses(dfi.primary, dexParser, appClassDescriptor);

                if (null != mainClasses)
                {
                    // A TreeSet keeps the names sorted and free of duplicates, so the logged list
                    // is ordered too.
                    mainDexFileNames = new TreeSet<String>( );
                    for (DexClass dexClass : mainClasses)
                    {
                        mainDexFileNames.add(dexClass.getName( ));
                    }
                    if (log.isLoggable(Level.FINE))
                    {
                        StringBuilder sb = new StringBuilder();
                        sb.append("main dex list:");
                       
                        for (String mainDexName : mainDexFileNames)
                        {
                            sb.append(" " + mainDexName);
                        }
                        log.fine(sb.toString( ));
                    }
                }

                // Index of the first class that goes to the second part, chosen by the trimmer
                // from the main classes and the limit.
                int firstSecondaryClassIndex = trimmer.trimMainDex(mainClasses, methodLimit);
                
                if (log.isLoggable(Level.FINE))
                {
                    log.fine("split index for class list of dex file '" + dfi.getFile().getName() + "': " + firstSecondaryClassIndex);
                }

                List<File> splitParts = splitDexFile(dexFileToSplit, mainDexFileNames, firstSecondaryClassIndex);

                // Both parts take this file's place in the list, so every later file moves up one
                // number. For example, splitting classes.dex of a two-file APK gives three
                // entries, which become classes.dex, classes2.dex and classes3.dex.
                transformedDexFiles.add(splitParts.get(0));
                transformedDexFiles.add(splitParts.get(1));
                
                log.info(String.format("Added DEX file: %s", splitParts.get(1).toString()));
                log.info(String.format("Split DEX file: %s", splitParts.get(0).toString()));
            }
        }

        // re-construct classes[n].dex files from split dex files

        log.info(String.format("DEX split process complete. Making a copy of '%s'.", apkFile.getName( )));

        // create a copy of the apk file, which is then updated with the reordered dex files
        ApkUtils.copyFile(apkFile.getCanonicalPath( ), preprocessedApkFilePath);

        File dexBackupDir = new File(unpackDir, "reorderedDex");

        if (!(dexBackupDir.isDirectory( ) || dexBackupDir.mkdirs( )))
        {
            throw new PreprocessException(String.format("Can't create dir '%s'", dexBackupDir));
        }

        // Entries are written from last to first: entry 0 becomes classes.dex and entry i becomes
        // classes(i+1).dex. Each is copied into reorderedDex, replacing any older file there, and
        // updateApk then puts it into the APK copy.
        for (int i = transformedDexFiles.size( ) - 1; i >= 0; i--)
        {
            File sourceFile = transformedDexFiles.get(i);
            File destFile;
            if (i == 0)
            {
                destFile = new File(dexBackupDir + File.separator + "classes.dex");
            } else
            {
                destFile = new File(dexBackupDir + File.separator + "classes" + (i + 1) + ".dex");
            }

            if (destFile.exists( ))
            {
                if (!destFile.delete( ))
                {
                    throw new PreprocessException(String.format("Can't remove existing file '%s'", destFile));
                }
            }

            ApkUtils.copyFile(sourceFile.getCanonicalPath( ), destFile.getCanonicalPath( ));
            updateApk(preprocessedApkFilePath, destFile.getParent( ), destFile.getName( ));
        }

        log.info(String.format("Multidex preprocess complete. New APK file is '%s', and ready for instrumentation." , preprocessedApkFile.getName()));

        return preprocessedApkFile;
    }

    /**
     * Seeds three fixed package prefixes, adds the DTXMultiDexKeep entries, and reads the
     * DTXMultiDexKeepFile list. MainDexClassFinder then collects the classes, starting from the
     * application class.
     */
    Set<DexClass> findMainDexClasses(boolean primary, DexParser dexParser, String appClassDescriptor) throws IOException, PreprocessException {
        if (primary && apiLevel < 21) {
            Set<String> startClassDescriptors = new HashSet<String>();
            Set<String> startPkgPrefixes = new HashSet<String>();
            Set<String> keepFileClassNames = new HashSet<>();

            startPkgPrefixes.add("Landroid/support/multidex/");
            startPkgPrefixes.add("Landroidx/multidex/");
            startPkgPrefixes.add("Lcom/dynatrace/android/");
            String keepClasses = properties.getProperty("DTXMultiDexKeep");
            if(keepClasses != null) {
                // Entries are comma-separated. "a.b.*" adds the prefix "La/b/", while "a.b.C",
                // "a.b.C.java" and "a.b.C.class" all add the descriptor "La/b/C;". Blank entries
                // are ignored.
                String []keepClassParts = keepClasses.split(",");
                for (String keepClass : keepClassParts) {
                    String name = keepClass.trim();
                    if (name.length() > 0) {
                        if (name.endsWith("*")){
                            startPkgPrefixes.add("L" + name.substring(0, name.length() -1).replace('.', '/'));
                        } else {
                            if (name.endsWith(".java") || name.endsWith(".class")) {
                                name = name.substring(0, name.lastIndexOf('.'));
                            }        
                            startClassDescriptors.add("L" + name.replace('.', '/') + ';');
                        }
                    }
                }
            }

            String keepClassesFile = properties.getProperty("DTXMultiDexKeepFile");
            if(keepClassesFile != null) {
                // Only lines ending in ".class" are used, and their paths are kept as written, so
                // "a/b/C.class" becomes "La/b/C;"; dots are not converted. A missing file throws
                // an IOException.
                try (BufferedReader classNames = new BufferedReader(new FileReader(keepClassesFile))) {
                	for (String line = classNames.readLine(); line != null; line = classNames.readLine()) {
                        if (line.endsWith(".class")) {
                            keepFileClassNames.add("L" + line.substring(0, line.length() - ".class".length()) + ";");
                        }
                    }
                    if (log.isLoggable(Level.FINE))
                    {
                        StringBuilder sb = new StringBuilder();
                        sb.append("DTXMultiDexKeepFile content:");
                       
                        for (String mainDexName : keepFileClassNames)
                        {
                            sb.append(" " + mainDexName);
                        }
                        log.fine(sb.toString( ));
                    }
                }
            }

            MainDexClassFinder mainDexClassFinder = new MainDexClassFinder(dexParser);
            return mainDexClassFinder.findMainDexClasses(appClassDescriptor, startClassDescriptors, startPkgPrefixes, keepFileClassNames);
        }
        return null;
    }


    /**
     * Runs "jar -Muf apk -C dir name" from the JDK under java.home. This updates the APK in place,
     * adds no manifest, and stores the entry under its bare name at the archive root. A java.home
     * ending in "jre" is trimmed, so ".../jdk/jre" resolves to ".../jdk/bin/jar".
     */
    private void updateApk(String apkFileName, String classesDexWorkDirName, String classesDexFileName)
            throws Exception
    {
        List<String> command = new ArrayList<String>( );
        String jarCommand = System.getProperty("java.home");

        if (jarCommand.endsWith("jre"))
        {
            jarCommand = jarCommand.substring(0, jarCommand.length( ) - 3);
        }

        if (!jarCommand.endsWith(File.separator))
        {
            jarCommand += File.separator;
        }

        jarCommand += "bin" + File.separator + "jar";

        command.add(jarCommand);
        command.add("-Muf");
        command.add(apkFileName);
        command.add("-C");
        command.add(classesDexWorkDirName);
        command.add(classesDexFileName);
        ApkUtils.runCommand(command, null, "Failed to update APK with " + classesDexWorkDirName + File.separator + classesDexFileName);
    }

}
