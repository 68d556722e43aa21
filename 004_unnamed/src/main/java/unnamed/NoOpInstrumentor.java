/*
 * Implements Instrumentor without changing anything. Each of the five methods logs at FINE that it
 * is not implemented and returns 0, so registering it under a key lets the pipeline visit that
 * target without injecting code.
 */
package unnamed;

import java.util.logging.Logger;

import org.ow2.asmdex.ApplicationVisitor;
import org.ow2.asmdex.ClassVisitor;
import org.ow2.asmdex.MethodVisitor;

/** An instrumentor implementation that does nothing besides logging the call and returning 0. */
public class NoOpInstrumentor implements Instrumentor {
    private static final Logger LOG = Logger.getLogger(NoOpInstrumentor.class.getName());

    @Override
    public int instrumentApplication(ApplicationVisitor av) {
        LOG.fine("instrument(ApplicationVisitor appVisitor) not implemented");
        // 0 is also what InstrumentingAppVisitor.instrumentApplication returns when no
        // instrumentor is registered, so callers cannot tell the two cases apart.
        return 0;
    }

    @Override
    public int instrumentClass(ClassVisitor cv, String name) {
        LOG.fine("instrument(ClassVisitor classVisitor, String className) not implemented");
        return 0;
    }

    @Override
    public int instrumentMethodRange(MethodVisitor mw, MethodRef instructionRef, int startIndex, int endIndex) {
        // Shares its log text with instrumentMethodRegisters, so a FINE log does not show which of
        // the two method-level entry points was called.
        LOG.fine("instrument(MethodVisitor methodVisitor, ...) not implemented");
        return 0;
    }

    @Override
    public int instrumentClassTarget(ClassVisitor cv, String className, MethodRef instructionRef) {
        LOG.fine("instrument(ClassVisitor classVisitor, String className, InstrumentationTarget target) not implemented");
        return 0;
    }

    @Override
    public int instrumentMethodRegisters(MethodVisitor mv, MethodRef targetInstr, int[] registers) {
        LOG.fine("instrument(MethodVisitor methodVisitor, ...) not implemented");
        return 0;
    }
}
