package unnamed;

import org.ow2.asmdex.ApplicationVisitor;
import org.ow2.asmdex.ClassVisitor;
import org.ow2.asmdex.MethodVisitor;

/**
 * Implementations are registered by MethodRef key. The empty ref selects the application-level
 * instrumentor and class-only refs select class-level ones.
 */
public interface Instrumentor {

    /** Instrument whole application (add new classes) */
    int instrumentApplication(ApplicationVisitor av);

    /** Instrument whole class */
    int instrumentClass(ClassVisitor cv, String className);

    /** Find instruction to override and instrument class */
    int instrumentClassTarget(ClassVisitor cv, String className, MethodRef instructionRef);

    /** Instrument whole method body range.
     * @return reference to the register holding the instrumented object or a constant value if no sensible return value is found */
    int instrumentMethodRange(MethodVisitor mv, MethodRef instructionRef, int startIndex, int endIndex);

    /** Instrument method registers.
     * @return reference to the register holding the instrumented object or a constant value if no sensible return value is found */
    int instrumentMethodRegisters(MethodVisitor mv, MethodRef instructionRef, int[] registers);

}
