package unnamed;

import hu.uw.pallergabor.dedexer.DedexerClone;

import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Logger;

/** Instrumentation dispatcher.
 *
 * Hosts foundation components such as the instrumentor system and core configuration.
 */
public class InstrumentationRegistry {
    public final static int API_VERSION = 262144;
    /**
     * Single process-wide instance. All visitors read resolver, metadata and dedexer from it.
     */
    private final static InstrumentationRegistry INSTANCE = new InstrumentationRegistry();
    private static final Logger LOG = Logger.getLogger(InstrumentationRegistry.class.getName());

    /**
     * Resolver, metadata and dedexer are null until set. Visitors dereference them, so they must
     * be set before instrumenting.
     */
    private TargetResolver targetResolver;
    private Instrumenter instrumenter;
    private ApplicationMetadata metadata;
    private DedexerClone dedexer;
    private HashMap<String, Instrumentor> instrumentors = new HashMap<String, Instrumentor>();

    private InstrumentationRegistry() {
        // A DEX instrumenter is installed at construction, and setInstrumenter ignores null.
        // Therefore instrumenter is never null.
        setInstrumenter(new DexInstrumenter(API_VERSION));
    }

    public static InstrumentationRegistry getInstance() {
        return INSTANCE;
    }

    public void setInstrumenter(Instrumenter instrumenter) {
        if(instrumenter != null)
            this.instrumenter = instrumenter;
    }

    public TargetResolver getTargetResolver() {
        return targetResolver;
    }

    public void setTargetResolver(TargetResolver targetResolver) {
        this.targetResolver = targetResolver;
    }

    public ApplicationMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(ApplicationMetadata metadata) {
        this.metadata = metadata;
    }

    /** Harvest metadata available in the DEX.
     *
     * @return ApplicationMetadata collected
     */
    public ApplicationMetadata harvestMetadata(String input) {
        return instrumenter.harvestMetadata(input);
    }

    /** Filter the registered ApplicationMetadata.
     *
     * @param filter MetadataFilter instance which filters the ClassInfo beans
     * @return A vector of those ClassInfo objects which the filter accepted or null if none
     */
    public Vector<ClassInfo> filterMetadata(MetadataFilter filter) {
        return instrumenter.filterMetadata(metadata, filter);
    }

    /** Register an instrumentor for the given target. */
    public void registerInstrumentor(MethodRef target, Instrumentor instrumentor) {
        // Null arguments are ignored silently. A second registration under the same key replaces
        // the first.
        if(target == null || instrumentor == null)
            return;
        // Keys come from toKey, so access flags play no part in matching.
        instrumentors.put(target.toKey(), instrumentor);
        LOG.finest("Added instrumentor for " + target.toKey());
    }

    /** Resolve instrumentor reference for the given instruction. */
    public Instrumentor getInstrumentor(MethodRef instructionRef) {
        // A null reference yields no instrumentor rather than an error.
        if(instructionRef == null) return null;
        return instrumentors.get(instructionRef.toKey());
    }

    public boolean hasInstrumentor(MethodRef instructionRef) {
        if(instructionRef == null) return false;
        return instrumentors.get(instructionRef.toKey()) != null;
    }

    /** Instrument a DEX file and write out the instrumented file to an other one.
     *
     * @param input Full path to the DEX input file (file system)
     * @param output Full path to the instrumented output DEX file (file system)
     * @return 0 on success, -1 on failure.
     */
    public int instrumentFile(String input, String output) {
        return instrumenter.instrumentFile(input, output);
    }

    public DedexerClone getDedexer() {
        return dedexer;
    }

    public void setDedexer(DedexerClone dedexer) {
        this.dedexer = dedexer;
    }

}
