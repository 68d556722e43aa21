/*
 * Drives the asmdex reader/writer pair for two jobs. One harvests application metadata by
 * streaming a DEX through a MetadataHarvester; the other rewrites a DEX through an
 * InstrumentingAppVisitor whose wrapped ApplicationWriter yields the output bytes. filterMetadata
 * then narrows harvested metadata to the ClassInfo entries a filter accepts. Both file jobs log
 * failures at SEVERE and report them by return value, null or -1, instead of throwing. The
 * protected factory methods let subclasses swap in a different harvester or root visitor.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.ow2.asmdex.ApplicationReader;
import org.ow2.asmdex.ApplicationWriter;

/** Encapsulates lower level DEX handling primitives. */
public class DexInstrumenter implements Instrumenter {
    private static final Logger LOG = Logger.getLogger(DexInstrumenter.class.getName());
    /**
     * Passed to every reader and visitor this class creates.
     */
    protected int apiVersion;

    /**
     * Uses the registry-wide API level, the same one the registry itself constructs its default
     * instance with.
     */
    public DexInstrumenter() {
        this(InstrumentationRegistry.API_VERSION);
    }

    public DexInstrumenter(int apiVersion) {
        this.apiVersion = apiVersion;
    }

    /** Read application metadata from a DEX file. */
    @Override
    public ApplicationMetadata harvestMetadata(String input) {
        LOG.fine("Reading metadata from " + input);
        ApplicationMetadata metadata = null;
        try {
            logStart(input);
            ApplicationWriter appWriter = new ApplicationWriter();
            ApplicationReader appReader = new ApplicationReader(apiVersion, new File(input));
            MetadataHarvester harvester = createHarvester(apiVersion, appWriter);
            // The harvester receives the whole application; flag 0 asks the reader to skip
            // nothing.
            appReader.accept(harvester, 0);
            metadata = harvester.getMetadata();
            // Constant pool is only touched with logging level >= FINE
            if(LOG.isLoggable(Level.FINE)) {
                ApplicationMetadata.constantPool = appWriter.getConstantPool();
                ApplicationMetadata.constantPool = null;
            }
        } catch(Exception e) {
            LOG.log(Level.SEVERE, "Failed to harvest metadata for " + input, e);
            // The finally block still logs completion. The caller gets whatever metadata had been
            // assigned before the failure, which is null unless getMetadata had already returned.
            return metadata;
        } finally {
            logDone("harvestApplicationMetadata");
        }
        return metadata;
    }

    /** Factory method for MetadataHarvester. */
    protected MetadataHarvester createHarvester(int apiVersion, ApplicationWriter appWriter) {
        return new MetadataHarvester(apiVersion, appWriter);
    }

    @Override
    public Vector<ClassInfo> filterMetadata(ApplicationMetadata metadata, MetadataFilter filter) {
        if(metadata == null)
            return null;
        Vector<ClassInfo> matches = new Vector<ClassInfo>();
        ClassInfo classInfo;
        for(String className : metadata.getClassNames()) {
            classInfo = metadata.getClassInfo(className);
            LOG.finest("Seeing " + classInfo.toString());
            // A null filter accepts every class.
            if((filter != null && filter.matchesClass(classInfo)) || filter == null) {
                LOG.fine("Match " + classInfo.getName());
                matches.add(classInfo);
            }
        }
        // An empty result is reported as null rather than an empty vector, so callers must
        // null-check. For example, metadata with no matching classes returns null.
        return matches.size() > 0 ? matches : null;
    }

    /** Read application from input file and write instrumented DEX into the output file. */
    @Override
    public int instrumentFile(String input, String output) {
        // Flag 0 reads everything, including code and debug information.
        return instrumentFileWithFlags(input, output, 0);
    }

    @Override
    public int instrumentFileWithFlags(String input, String output, int asmFlags) {
        // Stays 0 on success; only the catch block reports failure, with -1.
        int result = 0;
        FileOutputStream outputStream = null;
        try {
            logStart(input);
            ApplicationReader appReader = new ApplicationReader(apiVersion, new File(input));
            ApplicationWriter appWriter = new ApplicationWriter();
            // The visitor wraps appWriter, so getWriter() below returns this same writer. Its
            // constructor has already run application-level instrumentation before accept starts.
            InstrumentingAppVisitor instrumentingVisitor = createInstrumenter(appWriter);
            // Accept method options: SKIP_CODE, SKIP_DEBUG, SKIP_FRAMES, EXPAND_FRAMES
            appReader.accept(instrumentingVisitor, asmFlags);
            // Constant pool is only touched with logging level >= FINE
            if(LOG.isLoggable(Level.FINE)) {
                ApplicationMetadata.constantPool = appWriter.getConstantPool();
                ApplicationMetadata.constantPool = null;
            }
            // The bytes are taken only after accept has finished, so every visited class is in the
            // output.
            byte[] instrumentedOut = instrumentingVisitor.getWriter().toByteArray();

            // Write out DEX
            outputStream = new FileOutputStream(new File(output));
            outputStream.write(instrumentedOut);
        } catch(Exception e) {
            LOG.log(Level.SEVERE, "Failed to instrument application", e);
            return -1;
        } finally {
            // Close errors are swallowed so they cannot replace the return value; logDone always
            // runs.
            try {
                if(outputStream != null)
                    outputStream.close();
            } catch(IOException e) {}
            logDone(output);
        }
        return result;
    }

    /** Factory method for ApplicationVisitor. */
    protected InstrumentingAppVisitor createInstrumenter(ApplicationWriter appWriter) {
        return new InstrumentingAppVisitor(apiVersion, appWriter);
    }

    protected void logStart(String file) {
        LOG.fine("Reading/Instrumentation of " + file + " begins ...");
    }

    protected void logDone(String file) {
        LOG.fine("Reading/Instrumentation done for " + file);
    }
}
