package unnamed;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.ow2.asmdex.ClassVisitor;
import org.ow2.asmdex.MethodVisitor;

/**
 * Injects calls to the callback class into lifecycle, listener and web
 * request methods.
 */
public class LifecycleMethodInjector extends NoOpInstrumentor {

    private static final Logger logger =
        Logger.getLogger(LifecycleMethodInjector.class.getName());

    /** name of the instrumented class */
    private String className;

    /** name of the super class of the instrumented class */
    private String superClassName;

    /** The currently active hook */
    private InstrumentationState currentHook;

    /**
     * Creates an injector for the given class.
     *
     * @param className the name of the instrumented class
     */
    LifecycleMethodInjector(String className) {

        this.className = className;
        superClassName = null;

        // superClassName stays null when metadata is missing. instrumentClassTarget then refuses
        // to add methods, because invoke-super needs the super class.
        resolveSuperClass();
    }

    /**
     * Creates an injector for the class declaring the given target.
     *
     * @param targetReference the target method, may be null
     */
    LifecycleMethodInjector(MethodRef targetReference) {

        this.superClassName = null;

        // A null reference leaves className null, and the metadata lookup is made with null.
        if (targetReference != null) {
            className = targetReference.getClassName();
        }

        resolveSuperClass();
    }

    private void resolveSuperClass() {

        ClassInfo classInfo =
            InstrumentationRegistry.getInstance().getMetadata().getClassInfo(
                className);

        if (classInfo == null) {
            logger.fine("No class metadata found for " + className);
            return;
        }

        ClassInfo superClass = classInfo.getSuperclass();

        if (superClass == null) {
            logger.fine("No super class metadata found for " + className);
            return;
        }

        superClassName = superClass.getName();
    }

    /**
     * Adds a lifecycle method that the instrumented class does not declare.
     */
    @Override
    public int instrumentClassTarget(ClassVisitor cv,
    		String className,
    		MethodRef target) {
    	
    	// -1 means nothing was added. emitInvoke returns 0 on success.
    	int registersUsed = -1;

        if (superClassName == null) {
            logger.severe("Missing superclass ... not adding lifecycle method "
                    + target.toKey());
            return registersUsed;
        }

        // Add lifecycle method implementation
        switch (target.getAccessFlags()) {

        case InstrumentationConfig.FLAG_NOT_FOUND:

            registersUsed = addActivityOverride(cv, target);
            break;

        case InstrumentationConfig.FLAG_SUPER_NOT_FOUND:
            // Add the onCreate method
            registersUsed = addApplicationOverride(cv, target);
            break;
        default:
            logger.fine("Not instrumenting method " + target.toKey());
            break;
        }

        if (registersUsed == 0) {
            logger.fine("Added method " + target.toKey());
        }

        return registersUsed;
    }

    /**
     * Adds the given method as a public method that calls the callback and
     * then the super class implementation.
     *
     * @param cv the ClassVisitor to visit with the new method
     * @param target the Method to be added
     */
    private int addActivityOverride(ClassVisitor cv,
                                  MethodRef target) {

        int[] parameters;
        int[] argumentRegisters;
        int maxLocals;
        
        // "V" means no parameters, so only 'this' is in v0. Otherwise the code assumes exactly one
        // single-register parameter in v1 and passes v0 and v1 to super.
        if ("V".equals(target.getDescriptor())) {
            parameters = new int[] { 0 };
            argumentRegisters = new int[] {
                0 };
            maxLocals = 1;
        } else {
            parameters = new int[] { 0 };
            argumentRegisters = new int[] { 0, 1 };
            maxLocals = 2;
        }

        // access 1: public
        MethodVisitor mv =
            cv.visitMethod(1,
                target.getMemberName(), target.getDescriptor(), null, null);

        mv.visitCode();
        // The callback runs before the super class implementation. It receives only 'this', typed
        // as Activity.
        int registersUsed = emitInvoke(mv, "Lcom/dynatrace/android/callback/Callback;",
            target.getMemberName(), "VLandroid/app/Activity;", parameters);
        // 111: invoke-super
        mv.visitMethodInsn(111,
            superClassName,
            target.getMemberName(),
            target.getDescriptor(),
            argumentRegisters);
        // 14: return-void
        mv.visitInsn(14);
        // The register count equals the parameter registers, including 'this'. No extra locals are
        // needed.
        mv.visitMaxs(maxLocals, 0);
        mv.visitEnd();

        return registersUsed;
    }

    private int addApplicationOverride (ClassVisitor cv,
                                        MethodRef target) {

        int[] parameters = new int[] { 0 };

        MethodVisitor mv;

        // access 1: public
        mv = cv.visitMethod(1,
            target.getMemberName(), target.getDescriptor(), null, null);

        // Build method content
        mv.visitCode();
        int registersUsed =
            emitInvoke(mv, "Lcom/dynatrace/android/callback/Callback;", target.getMemberName(),
                "VLandroid/app/Application;", parameters);

        // 111: invoke-super
        mv.visitMethodInsn(111,
            superClassName,
            target.getMemberName(),
            target.getDescriptor(),
            parameters);

        // 14: return-void
        mv.visitInsn(14);

        // One register: 'this' for onCreate() with no parameters.
        mv.visitMaxs(1, 0);
        mv.visitEnd();
        return registersUsed;
    }

    /**
     * Injects a call to the phase specific variant of the hook's enter
     * reference.
     */
    int injectHookCall(MethodVisitor mv, InstrumentationState currentHook,
                         int listener) {

        int registersUsed;
        int[] argumentRegisters;

        // A hook without an enter reference produces no call.
        if (currentHook.enterReference == null) {
            return -1;
        }

        argumentRegisters = new int[] {};
        // Entry calls pass entry registers 1 and 2, so entryRegisters needs at least three
        // elements. Exit calls pass nothing.
        if ("onItemClick".equals(currentHook.enterReference.getMemberName())
                || "onItemSelected".equals(
                        currentHook.enterReference.getMemberName())) {
            if (currentHook.phase == HookPhase.EXIT) {
                argumentRegisters = new int[] {};
            } else {
                argumentRegisters = new int[] {
                    currentHook.entryRegisters[1], currentHook.entryRegisters[2] };
            }
        } else if ("handleResponse".equals(
                currentHook.enterReference.getMemberName())) {

            // Passes the listener register followed by the first entry register.
            argumentRegisters = new int[] {
                listener,
                currentHook.entryRegisters[0] };

        } else {
            // Pass arguments to callback if any
            if (currentHook.phase != HookPhase.EXIT) {
                argumentRegisters = currentHook.entryRegisters;
            }
        }

        String phase = "";
        // Exit returns 0 (success) without emitting anything. Entry calls the bare method name
        // without a phase suffix.
        if ("setGpsLocation".equals (currentHook.enterReference.getMemberName())) {
            // For gps, just need the entry logic
            if (currentHook.phase == HookPhase.EXIT) {
                return 0;
            } else {
                phase = "";
            }
        } else {
            // The callback name is the enter name plus "_" and the phase's string form.
            phase = "_" + currentHook.phase.toString();
        }

        // An exit call without arguments is emitted with descriptor "V" (no parameters), not the
        // entry descriptor.
        if (currentHook.phase == HookPhase.EXIT
                && argumentRegisters.length == 0) {

            logger.fine(String.format("Override %s%s desc=%s",
                    currentHook.enterReference.getMemberName(), phase,
                    currentHook.enterReference.getDescriptor()));
            registersUsed =
                emitInvoke(mv, currentHook.enterReference.getClassName(),
                    currentHook.enterReference.getMemberName() + phase,
                    "V", argumentRegisters);
        } else {
            registersUsed =
                emitInvoke(mv, currentHook.enterReference.getClassName(),
                    currentHook.enterReference.getMemberName() + phase,
                    currentHook.enterReference.getDescriptor(),
                    argumentRegisters);
        }

        return registersUsed;
    }

    /**
     * Injects a call to the callback's restoreCookies method with the entry
     * registers of the given hook.
     *
     * @param mv the method visitor
     * @param currentHook the active hook
     * @return the result of the injection
     */
    int injectRestoreCookies (
            MethodVisitor mv,
            InstrumentationState currentHook) {

        return emitInvoke(mv, "Lcom/dynatrace/android/callback/Callback;", "restoreCookies",
                "V", currentHook.entryRegisters);
    }

    /**
     * Injects a call to the given callback with a single argument register.
     *
     * @param mv the method visitor
     * @param currentHook the active hook
     * @param parameters registers of the instrumented method
     * @param callbackInfo class, name and descriptor of the callback
     * @param argRegister the argument register
     *
     * @return 0 on success or -1 if the injection could not be performed.
     */
    int injectCallbackCall(MethodVisitor mv, InstrumentationState currentHook,
                      int[] parameters,
                      String[] callbackInfo, int argRegister) {

        if (callbackInfo == null) {
            return -1;
        }
        int registersUsed;
        int[] argumentRegisters;

        argumentRegisters = new int[] { argRegister };

        // Emit invocation
        registersUsed = emitInvoke(mv, callbackInfo[0], callbackInfo[1],
                                   callbackInfo[2], argumentRegisters);

        return registersUsed;
    }

    /**
     * Makes the given hook the active one and injects its call.
     */
    int injectHook (MethodVisitor mv, InstrumentationState currentHook) {
        // Stored before injecting, so instrumentMethodRegisters sees the active hook.
        this.currentHook = currentHook;
        return instrumentMethodRegisters (mv, currentHook.targetInstruction, currentHook.argRegisters);
    }

    /**
     * Instruments the method with the matching callback, if the 'this'
     * register is valid.
     */
    @Override
    public int instrumentMethodRegisters (MethodVisitor mv, MethodRef target,
                                          int[] parameters) {
        int registerCount = 0;

        // parameters[0] is the 'this' register and must be a valid (non-negative) register.
        if (parameters == null
                || parameters.length < 1
                || parameters[0] <= -1) {

            logger.severe("Invalid 'thisRegister' ... can't instrument "
                                  + target.toKey());
            return -1;
        }

        // currentHook is set by injectHook. Without it no lifecycle call is pending.
        if (currentHook != null && currentHook.pendingInjection) {

            // The two flags are checked independently. A target with both bits gets both calls.
            if (InstrumentationConfig.hasApplicationFlag(
                    target.getAccessFlags())) {
                emitInvoke(mv, "Lcom/dynatrace/android/callback/Callback;",
                    target.getMemberName(), "VLandroid/app/Application;",
                    parameters);
                logger.fine("Updated application lifecycle method "
                        + target.toKey());
            }

            if (InstrumentationConfig.hasActivityFlag(target.getAccessFlags())) {
                emitInvoke(mv, "Lcom/dynatrace/android/callback/Callback;",
                    target.getMemberName(), "VLandroid/app/Activity;",
                    parameters);
                logger.fine("Updated activity lifecycle method "
                        + target.toKey());
            }

        } else if (InstrumentationConfig.hasWebRequestFlag(target.getAccessFlags())
                && currentHook != null && currentHook.targetReference != null) {
            // Inject callback to web request method

            MethodRef callback =
            InstrumentationConfig.findCallback(currentHook.targetReference);

            if (callback == null) {
                logger.info("Null callback target not expected ... "
                        + currentHook.targetReference.toKey());
                return -1;
            }

            logger.fine("Target-cb:" + callback.toKey());
            emitInvoke(mv, callback.getClassName(), callback.getMemberName(),
                                        callback.getDescriptor(), parameters);

            logger.fine("Updated webreq method " + target.toKey());
        }

        // Returns 0 whenever the 'this' check passes and no callback is missing, whatever
        // emitInvoke returned.
        return registerCount;
    }

    private int
    emitInvoke(MethodVisitor mv,
               String className,
               String methodName,
               String methodDesc,
               int[] parameters) {

        int registersUsed = 0;

        try {
            // 113: invoke-static
            int opcode = 113;

            // Plain invoke-static encodes each register in 4 bits (v0 to v15). Any higher register
            // switches to the range form.
            for (int index = 0; index < parameters.length; ++index) {
                if (parameters[index] > 15) {
                    // 119: invoke-static/range, needed for registers above v15
                    opcode = 119;
                    break;
                }
            }

            mv.visitMethodInsn (opcode, className, methodName, methodDesc, parameters);

            logger.fine("Injected "
                + new MethodRef(className,
                                            methodName,
                                            methodDesc).toKey());

        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException from the visitor is turned into -1. Other exceptions
            // propagate.
            registersUsed = -1;
            logger.log(Level.SEVERE, "Method injection failed ... skip "
                    + new MethodRef(className, methodName,
                            methodDesc).toKey(), e);
        }

        return registersUsed;
    }
}
