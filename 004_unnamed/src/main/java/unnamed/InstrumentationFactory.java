package unnamed;

import org.ow2.asmdex.ApplicationWriter;

/**
 * ASM API to the Dex file instrumentation process.
 */
public class InstrumentationFactory extends DexInstrumenter {

    /**
     * Creates a new visitor that instruments an Android application.
     *
     * @param writer the writer receiving the instrumented application
     *
     * @return a new instrumenter
     */
    @Override
    protected InstrumentingAppVisitor createInstrumenter(
            ApplicationWriter writer) {
        // The rewriting pass uses this visitor. createHarvester supplies a different visitor for
        // the pass that collects class information.
        return new TargetInstrumentingAppVisitor(apiVersion, writer);
    }

    /**
     * Create a visitor to find required information about the classes.
     */
    @Override
    protected MetadataHarvester createHarvester(int api,
            ApplicationWriter writer) {
        return new AgentMetadataHarvester(api, writer);
    }
}
