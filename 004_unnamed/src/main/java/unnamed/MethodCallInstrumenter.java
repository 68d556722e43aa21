/*
 * Rewrites one method as its instructions stream through. Via LifecycleMethodInjector it injects
 * hooks at method entry, at return instructions, around web-request-related invocations, after
 * CookieManager cookie-removal calls and for a configured callback path; all other instructions
 * are forwarded unchanged. An InstrumentationState tracks the hook phase and any pre- or
 * post-invoke request left pending by the previous call. The constructor looks up a callback path
 * in ConfigStore keyed by class, method and descriptor, and arms entry instrumentation when one is
 * found. The entry hook is emitted once visitMaxs is reached.
 */
package unnamed;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.ow2.asmdex.MethodVisitor;

public class MethodCallInstrumenter extends InstrumentedMethodVisitor {
    private static final Logger LOG = Logger.getLogger(MethodCallInstrumenter.class.getName());

    /**
     * Created per method, and reset after most handled instructions.
     */
    private InstrumentationState state;
    /**
     * Null when no target instruction is given; the state then sees no rewriter, so isPreInvoke,
     * isPostInvoke and isReady all return false.
     */
    private LifecycleMethodInjector rewriter;
    private boolean fullInstrumentation = false;

    /**
     * The dotted callback path split into segments; it is kept only when it has at least three
     * segments.
     */
    private String[] targetPath = null;
    /**
     * True only for the OkHttpClient(Builder) constructor. It moves callback injection from method
     * entry to after the first call that is not a Kotlin parameter null check.
     */
    private boolean builderInitPending = false;

    MethodCallInstrumenter(int api, MethodVisitor mv, String className, MethodRef targetInstr, boolean fullInstrumentation) {
        super(api, mv, className);
        this.fullInstrumentation = fullInstrumentation;
        if(targetInstr != null)
            rewriter = new LifecycleMethodInjector(targetInstr);
        // Relies on bindMethod in the super constructor having already set methodMetadata and
        // classMetadata.
        state = new InstrumentationState(targetInstr, rewriter != null, this.methodMetadata);

        // Pick up injection instruction
        String key = classMetadata.getName() + "." + methodMetadata.getName() + "." + methodMetadata.getDescriptor();
        String callbackPath = ConfigStore.getInstance().getProperty(new String[] { key });
        if(callbackPath != null) {
            // For example, "a.b.c" becomes ["a","b","c"] and is kept, while "a.b" is discarded as
            // null.
            targetPath = callbackPath.split("\\.");
            if(targetPath == null || targetPath.length < 3)
                targetPath = null;
            else {
                // Arms instrumentEntry even when the resolver supplied no enter reference.
                state.phase = HookPhase.ENTER_PENDING;
                // OkClient$Builder.init() bypass
                builderInitPending = "Lokhttp3/OkHttpClient;.<init>.VLokhttp3/OkHttpClient$Builder;".equals(key);
            }
        }

        // Consistency check
        if(state.isReady()) {
            int thisRegC = methodMetadata.getThisRegister();
            // The costly cross-check runs only at FINEST. A value of -2 from resolveThisRegister
            // means the method is static, which the >= -1 test below excludes.
            if(LOG.isLoggable(Level.FINEST)) {
                int thisRegMd = resolveThisRegister();
                if(thisRegMd >= -1 && thisRegC != thisRegMd)
                    LOG.finest(String.format("Inconsistent 'this' register: %d != %d", thisRegC, thisRegMd));
            }
        }
    }

    public MethodVisitor getMethodVisitor() {
        return mv;
    }

    @Override
    public void visitMethodInsn(int opcode,
            String owner,
            String name,
            String desc,
            int[] args) { 
        // Instrument hook for the previous instruction
        if(state.hasWrInstr()) {
            // A request recorded by the previous call is handled here, before the current
            // instruction is emitted.
            LOG.fine("Instrumenting previous instruction ... " + state.toString());
            if(state.isPreInvoke())
                rewriter.injectHook(getMethodVisitor(), state);
        }
        // Start fresh on every instruction
        state.reset();

        // Restore cookies after CookieManager remove...() method calls
        if(ConfigStore.getInstance().getBooleanProperty(false, new String[] { "DTXHybridApplication" }) && tryRestoreCookies(opcode, owner, name, desc, args))
            return;
        state.reset();

        // Handle activity and user action methods (111 = invoke-super, 117 = invoke-super/range)
        if(state.pendingInjection && args.length > 0) {
            // Because && binds tighter than ||, every non-static method qualifies. A static one
            // qualifies only on an invoke-super to the target's member name.
            boolean instanceMethod = !methodMetadata.isStatic() || (opcode == 111 || opcode == 117) && name.equals(state.targetInstruction.getMemberName());
            if(instanceMethod) {
                state.argRegisters = new int[] { methodMetadata.getThisRegister() };
                rewriter.injectHook(getMethodVisitor(), state);
                // Cleared so the activity or application hook is injected at most once per method.
                state.pendingInjection = false;
            }
        }
        // Accept non-instrumentable methods as they are
        if(!InstrumentationConfig.hasWebRequestFlag(state.targetInstruction.getAccessFlags())) {
            // When the target lacks the web-request flag, every call passes through unchanged.
            super.visitMethodInsn(opcode, owner, name, desc, args);
            return;
        }

        // Reset state for the next instrumentation call
        state.reset();

        // Scan for WebRequest creation
        if(matchesInstrumentedMethod(owner, name, desc)) {
            // Virtual and interface calls become pre-invoke requests, and direct calls, such as
            // constructors, become post-invoke requests. Other opcodes record nothing and take the
            // plain forwarding branch below.
            switch(opcode) {
            case 110: // invoke-virtual
            case 114: // invoke-interface
            case 116: // invoke-virtual/range
            case 120: // invoke-interface/range
                state.wrInstrType = InstrumentationState.TYPE_PRE_INVOKE;
                break;
            case 112: // invoke-direct
            case 118: // invoke-direct/range
                state.wrInstrType = InstrumentationState.TYPE_POST_INVOKE;
                break;
            default:
                break;
            }
        }

        // Do the instrumentation
        if(state.hasWrInstr()) {
            // The first argument register holds the receiver object.
            state.argRegisters = new int[] { args[0] };
            state.targetReference = new MethodRef(owner, name, desc);
            LOG.fine(String.format("WR method: args=%s %s", Arrays.toString(args), state.toString()));
            if(state.isPreInvoke()) {
                instrumentConnectionCall(opcode, owner, name, desc, args);
            } else if(state.isPostInvoke()) {
                instrumentResultCall(opcode, owner, name, desc, args);
            } else
                super.visitMethodInsn(opcode, owner, name, desc, args);
        } else {
            super.visitMethodInsn(opcode, owner, name, desc, args);
            // Callback injection after the OkClient$Builder.init() calls.
            if(targetPath != null && builderInitPending && !isIntrinsicNullCheck(owner, name, desc)) {
                rewriter.injectCallbackCall(getMethodVisitor(), state, methodMetadata.getParamRegisters(), targetPath, methodMetadata.getThisRegister());
                builderInitPending = false;
            }
        }
    }

    private boolean isIntrinsicNullCheck(String owner, String name, String desc) {
        return owner.equals("Lkotlin/jvm/internal/Intrinsics;") && name.equals("checkParameterIsNotNull") && desc.equals("VLjava/lang/Object;Ljava/lang/String;");
    }

    private boolean tryRestoreCookies(int opcode, String owner, String name, String desc, int[] args) {
        // 110 = invoke-virtual, 116 = invoke-virtual/range
        boolean removeCookiePatternMatch = (opcode == 110) | (opcode == 116);
        // For example, invoke-virtual (110) on CookieManager.removeAllCookies matches, while
        // invoke-static on the same name does not.
        removeCookiePatternMatch &= owner.equals("Landroid/webkit/CookieManager;") && (name.equals("removeAllCookie") || name.equals("removeAllCookies") || name.equals("removeSessionCookie") || name.equals("removeSessionCookies"));
        if(removeCookiePatternMatch) {
            state.entryRegisters = new int[0];
            // The original call is emitted before the restore code, so cookies are restored after
            // the removal has run.
            super.visitMethodInsn(opcode, owner, name, desc, args);
            rewriter.injectRestoreCookies(getMethodVisitor(), state);
            LOG.fine(String.format("Cookie restoration code injected for %s.%s(%s) in %s.%s(%s)", owner, name, desc, classMetadata.getName(), methodMetadata.getName(), methodMetadata.getDescriptor()));
            return true;
        }
        return false;
    }

    private void instrumentConnectionCall(int opcode, String owner, String name, String desc, int[] args) {
        if("openConnection".equals(name)) {
            super.visitMethodInsn(opcode, owner, name, desc, args);
            if(InstrumentationConfig.hasEnterLeaveFlag(state.targetInstruction.getAccessFlags())) {
                // wrInstrType is left set, so the request stays pending. The next visitIntInsn
                // then supplies the register, or the next visitMethodInsn hooks it.
                state.argRegisters = null; // Signal that this is a pending request ...
                LOG.fine("Will insert method at later time ...");
            } else {
                state.reset();
            }
        } else if(InstrumentationConfig.hasWebRequestTimeFlag(state.targetInstruction.getAccessFlags()) && fullInstrumentation) {
            // Stream-level hooks require both the web-request-time flag and full instrumentation.
            instrumentStreamCall(opcode, owner, name, desc, args);
        } else {
            super.visitMethodInsn(opcode, owner, name, desc, args);
            state.reset();
        }
    }

    private void instrumentStreamCall(int opcode, String owner, String name, String desc, int[] args) {
        // On the two hook branches super.visitMethodInsn is not called; only the injected hook is
        // written here.
        if("getInputStream".equals(name) || "getResponseCode".equals(name) || "getOutputStream".equals(name))
            rewriter.injectHook(getMethodVisitor(), state);
        else if("execute".equals(name) || "enqueue".equals(name)) {
            // execute and enqueue pass all of their argument registers, not just the receiver.
            state.argRegisters = args;
            rewriter.injectHook(getMethodVisitor(), state);
        } else
            super.visitMethodInsn(opcode, owner, name, desc, args);
        state.reset();
    }

    private int instrumentResultCall(int opcode, String owner, String name, String desc, int[] args) {
        super.visitMethodInsn(opcode, owner, name, desc, args);
        // Stays -1 when the target lacks the enter/leave flag and no hook is injected.
        int instrumentedRegister = -1;
        if(InstrumentationConfig.hasEnterLeaveFlag(state.targetInstruction.getAccessFlags())) {
            state.argRegisters = new int[] { args[0] };
            instrumentedRegister = rewriter.injectHook(getMethodVisitor(), state);
        }
        state.reset();
        return instrumentedRegister;
    }

    //---- MethodVisitor overrides ----------------------------------------------

    @Override
    public void visitIntInsn(int opcode, int operand) {
        // Return hooks are injected before the instruction is forwarded, so they precede the
        // return.
        instrumentReturnOpcode(opcode);
        super.visitIntInsn(opcode, operand);
        if(state.isPreInvoke()) {
            // A null register list marks a pending openConnection request, so the instruction's
            // operand register becomes the hook argument.
            if(state.argRegisters == null) // Post-construct instrumentation
                state.argRegisters = new int[] { operand };
            LOG.fine("visitIntInsn using register " + Arrays.toString(state.argRegisters));
            rewriter.injectHook(getMethodVisitor(), state);
            state.reset();
        }
    }

    @Override
    public void visitInsn(int opcode) {
        instrumentReturnOpcode(opcode);
        super.visitInsn(opcode);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        methodMetadata.setRegisterCount(maxStack);
        super.visitMaxs(maxStack, maxLocals);
        // Entry injection happens at this point, after the register count is recorded.
        instrumentEntry();
    }

    //---- Internals ------------------------------------------------------------

    private boolean matchesInstrumentedMethod(String owner, String name, String desc) {
        return InstrumentationRegistry.getInstance().getTargetResolver().hasAccessFlags(owner, name, desc, 28672);
    }

    private void instrumentEntry() {
        // Fires once per method; afterwards the phase is EXIT_PENDING, so a second call does
        // nothing.
        if(state.phase != HookPhase.ENTER_PENDING)
            return;
        state.phase = HookPhase.ENTER;
        state.entryRegisters = methodMetadata.getParamRegisters();
        rewriter.injectHookCall(getMethodVisitor(), state, methodMetadata.getThisRegister());
        state.phase = HookPhase.EXIT_PENDING;
        // Callback injection
        if(targetPath != null && !builderInitPending)
            rewriter.injectCallbackCall(getMethodVisitor(), state, methodMetadata.getParamRegisters(), targetPath, methodMetadata.getThisRegister());
    }

    /** 14 = return-void, 15 = return, 16 = return-wide, 17 = return-object */
    private void instrumentReturnOpcode(int opcode) {
        if(state.phase != HookPhase.EXIT_PENDING)
            return;
        // Only return-void (14) and return (15) get the exit hook. For example, return-object (17)
        // gets only the callback, and only when targetPath is set.
        if(opcode == 14 || opcode == 15) {
            state.phase = HookPhase.EXIT;
            rewriter.injectHookCall(getMethodVisitor(), state, methodMetadata.getThisRegister());
            // Restored so every later return instruction in the method also gets a hook.
            state.phase = HookPhase.EXIT_PENDING;
        }
        if(targetPath != null && (opcode == 14 || opcode == 15 || opcode == 16 || opcode == 17))
            rewriter.injectCallbackCall(getMethodVisitor(), state, methodMetadata.getParamRegisters(), targetPath, methodMetadata.getThisRegister());
    }
}
