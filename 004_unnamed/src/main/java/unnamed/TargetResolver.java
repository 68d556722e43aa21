package unnamed;

import java.util.Vector;

public interface TargetResolver {

    /** Checks if the specified class is a target class. */
    boolean isClassTargeted(String className);

    /** Check if a method declared in the specified class is a target method. */
    boolean isTargetMethod(String className, String methodName, String methodDesc);

    /** Find the target instruction for the given method. */
    MethodRef findTarget(String className, String methodName, String methodDesc);

    /** Get the target methods of the specified class. */
    Vector<MethodRef> getTargetsOf(String className);

    /** Check if the given method has access flags specified */
    boolean hasAccessFlags(String className, String methodName, String methodDesc, int flags);

    /**
     * Tests one flag mask against the given target. Callers pass single bits such as 32768.
     */
    boolean hasFlag(MethodRef targetInstr, int requiredFlag);

    /** Resolve the target instruction to be instrumented for the given one. */
    MethodRef resolveTarget(MethodRef targetInstr);

}
