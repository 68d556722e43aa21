package unnamed;

import java.util.logging.Logger;

import org.ow2.asmdex.ClassVisitor;
import org.ow2.asmdex.MethodVisitor;

/**
 * Visits and optionally instruments the methods of an application class.
 */
public class InstrumentingClassVisitor extends BaseInstrumentingClassVisitor {

    private static final Logger logger =
        Logger.getLogger(InstrumentingClassVisitor.class.getName());

    /**
     * Class metadata is looked up once per visitor. Both visit() and adjustAccess() read it to
     * decide whether the class is marked.
     */
    private ClassInfo classInfo;

    /**
     * Creates a new visitor of a class.
     *
     * @param api the ASM API
     * @param cv the parent visitor
     * @param className the name of the visited class
     */

    InstrumentingClassVisitor(int api, ClassVisitor cv, String className) {
        super(api, cv, className);
        classInfo = InstrumentationRegistry.getInstance().getMetadata().
            getClassInfo(className);
    }

    /**
     * Forwards the class header to the delegate and instruments the class
     * unless its metadata is marked.
     */
    @Override
    public void visit(int version,
                      int access,
                      String name, String[] signature,
                      String superName,
                      String[] interfaces) {
        ClassVisitor cv = getDelegate();
        // Without a delegate, nothing is forwarded and the class is not instrumented either.
        if (cv != null) {
            cv.visit(version, access, name, signature, superName, interfaces);
            // Marked classes skip class-level instrumentation. They only get the per-method access
            // adjustment in visitMethod.
            if (!FlaggedClassInfo.isMarked(classInfo)) {
                instrumentClass();
            }
        }
    }

    /**
     * Adjusts the access flags of the visited method before delegating to the
     * parent visitor.
     */
    @Override
    public MethodVisitor visitMethod(int access, String name, String desc,
                              String[] signature, String[] exceptions) {

        // Flags are adjusted before the parent creates the method visitor, so the written method
        // already carries the cleared flag.
        access = adjustAccess(access, name, desc);
        return super.visitMethod(access, name, desc, signature, exceptions);
    }

    /**
     * Wraps a MethodVisitor with a MethodCallInstrumenter when the method is
     * an instrumentation target.
     *
     * @param mv the MethodVisitor to be wrapped
     * @param className the name of the class declaring the method
     * @param name the method's simple name
     * @param desc the method descriptor
     *
     * @return the wrapping MethodCallInstrumenter, or the visitor returned by
     * the parent class if the method is not a target
     */
    @Override
    protected MethodVisitor wrapMethod(MethodVisitor mv,
            String className,
            String name,
            String desc) {
        MethodCallInstrumenter methodVisitor = null;

        MethodRef target =
            InstrumentationRegistry.getInstance().
                getTargetResolver().findTarget(className, name, desc);

        if (target != null) {
            // Both checks must pass: the resolved target carries FLAG_WEB_REQUEST, and so does the
            // member in the class metadata. The non-short-circuit & always evaluates
            // isInstrumentationTarget as well.
            boolean instrumentWebRequest = InstrumentationConfig.hasWebRequestTimeFlag (
                    target.getAccessFlags()) & InstrumentationConfig.isInstrumentationTarget(className, name, desc);
            methodVisitor =
                new MethodCallInstrumenter(api, mv, className,
                    target, instrumentWebRequest);
        }

        // Methods that are not targets fall back to the parent's wrapping.
        if (methodVisitor == null) {
            mv = super.wrapMethod(mv, className, name, desc);
        } else {
            mv = methodVisitor;
        }

        return mv;
    }

    /**
     * Create an Instrumentor.
     */
    @Override
    protected Instrumentor findInstrumentor(String className) {
        return new ClassInstrumentor(className);
    }

    /**
     * Clears the final flag (0x10) of lifecycle methods in marked classes.
     *
     * @param access the original access flags
     * @param name the method name
     * @param desc the method descriptor
     * @return the adjusted access flags
     */
    private int adjustAccess(int access, String name, String desc) {
        // 0x10 is the final flag. A final lifecycle method cannot be overridden by a subclass, so
        // only marked classes have it cleared.
        if ((access & 0x10) == 0x10
                && FlaggedClassInfo.isMarked(classInfo)) {

            // && binds tighter than ||, so the second alternative covers only the Application
            // onCreate with descriptor "V" (no parameters, returning void).
            if (ActivityClassFilter.isLifecycleMethod(name, desc)
                    || classInfo.extendsClass("Landroid/app/Application;")
                    && ActivityClassFilter.LIFECYCLE_METHODS[0].equals(name)
                    && "V".equals(desc)) {
                access &= ~0x10;
                logger.fine("Adjusted 'final' for " + className + name + desc);
            }
        }

        return access;
    }
}
