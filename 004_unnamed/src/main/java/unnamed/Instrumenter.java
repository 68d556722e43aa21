package unnamed;

import java.util.Vector;

/**
 * Reads, filters and rewrites DEX files. The registry delegates all file work to an implementation
 * of this interface.
 */
public interface Instrumenter {

    /** Harvest metadata available in the DEX.
     *
     * @return ApplicationMetadata collected
     */
    ApplicationMetadata harvestMetadata(String input);

    /** Filter ApplicationMetadata.
     *
     * @param metadata Application metadata to be filtered by the filter
     * @param filter MetadataFilter instance which filters the ClassInfo beans
     * @return A vector of those ClassInfo objects which the filter accepted or null if none
     */
    Vector<ClassInfo> filterMetadata(ApplicationMetadata metadata, MetadataFilter filter);

    /** Instrument a DEX file and write out the instrumented file to an other one.
     *
     * @param input Full path to the DEX input file (file system).
     * @param output Full path to the instrumented output DEX file (file system)
     * @return 0 on success, -1 on failure.
     */
    int instrumentFile(String input, String output);

    /** Instrument a DEX file with ClassReader flags and write out the instrumented file to an other one.
     *
     * @param input Full path to the DEX input file (file system)
     * @param output Full path to the instrumented output DEX file (file system)
     * @param flags ClassReader methods options: SKIP_CODE (method body instructions), SKIP_DEBUG, SKIP_FRAMES and EXPAND_FRAMES (stackmaps)
     * @return 0 on success, -1 on failure.
     */
    int instrumentFileWithFlags(String input, String output, int flags);

}
