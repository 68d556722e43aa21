package unnamed;

import java.util.Arrays;

/** State holder class */
class InstrumentationState {
    /**
     * These values feed wrInstrType, with 0 meaning no pending call. TYPE_NONE is used for mode
     * only.
     */
    static final int TYPE_PRE_INVOKE = 1;
    static final int TYPE_POST_INVOKE = 2;
    static final int TYPE_NONE = 3;

    /** Current instrumentation point */
    MethodRef targetInstruction;

    /** Current method invoked */
    MethodRef targetReference;

    /** This and parameters */
    int[] argRegisters;

    /** Parameter snapshot */
    int[] entryRegisters;

    /** Current method begin instruction */
    MethodRef enterReference;

    /** Current or next instrumentation phase */
    HookPhase phase;

    /** What kind of request is currently about to be instrumented */
    int wrInstrType;

    /** Current operation mode */
    int mode;

    /** Signal pending instrumentation for Activity and UserAction classes */
    boolean pendingInjection;

    private boolean hasRewriter;

    private boolean skipInstrumentation;

    /**
     * targetInstr is dereferenced by initTarget unless the method is marked to skip
     * instrumentation. The phase starts at DONE and only initTarget or the caller advances it.
     */
    InstrumentationState(MethodRef targetInstr, boolean hasRewriter, MemberInfo methodMetadata) {
        this.targetInstruction = targetInstr;
        this.hasRewriter = hasRewriter;
        skipInstrumentation = methodMetadata.shouldSkipInstrumentation();
        phase = HookPhase.DONE;
        reset();
        initTarget();
    }

    /** Reset state before next instruction instrumentation */
    void reset() {
        targetReference = null;
        wrInstrType = 0;
        argRegisters = null;
    }

    private void initTarget() {
        TargetResolver resolver = InstrumentationRegistry.getInstance().getTargetResolver();
        // Skipped methods keep pendingInjection false and phase DONE, so no hooks are triggered.
        if(skipInstrumentation)
            return;
        // Activity and UserAction instrumentable targets
        pendingInjection = InstrumentationConfig.hasApplicationFlag(targetInstruction.getAccessFlags()) || InstrumentationConfig.hasActivityFlag(targetInstruction.getAccessFlags());

        // Full grown instrumentor
        if(resolver.hasFlag(targetInstruction, InstrumentationConfig.FLAG_LISTENER)) {
            // enterReference may stay null when resolution fails. In that case the phase remains
            // DONE.
            enterReference = resolver.resolveTarget(targetInstruction);
        }

        // Init for specific operation modes
        if(enterReference != null) {
            mode = TYPE_NONE;
            phase = HookPhase.ENTER_PENDING; // Trigger instrumentation
        }
    }

    boolean hasWrInstr() {
        return wrInstrType > 0;
    }

    /** Pre-invocation event recorded */
    boolean isPreInvoke() {
        // Both predicates require a rewriter, so code guarded by them never calls a null rewriter.
        return wrInstrType == TYPE_PRE_INVOKE && hasRewriter;
    }

    /** Post-invoke event recorded */
    boolean isPostInvoke() {
        return wrInstrType == TYPE_POST_INVOKE && hasRewriter;
    }

    boolean isReady() {
        // True only for a resolved full instrumentor target whose hooks are not finished.
        return mode == TYPE_NONE && phase != HookPhase.DONE && hasRewriter;
    }

    @Override
    public String toString() {
        String dbgInfo = "wrInstrType=" + wrInstrType + " argRegisters=" + (argRegisters == null ? "null" : Arrays.toString(argRegisters));
        if(targetInstruction != null)
            dbgInfo += "\nTarget-instr=" + targetInstruction.toKey();
        if(targetReference != null)
            dbgInfo += "\nTarget-ref=" + targetReference.toKey();
        return dbgInfo;
    }
}
