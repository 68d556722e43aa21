package unnamed;

import java.util.Arrays;
import java.util.logging.Logger;

import org.ow2.asmdex.ClassVisitor;
import org.ow2.asmdex.MethodVisitor;

/**
 * An ASM class visitor. It creates a {@code MethodVisitor} for every method in this class.
 * {@code ListenerClassVisitor} will be subclassed to implement the class methods' instrumentation.
 */
public class ListenerClassVisitor extends ClassVisitor {

    private static final Logger logger = Logger.getLogger(ListenerClassVisitor.class.getName());

    protected ClassInfo classInfo;


    /**
     * @param api The ASM Api level.
     * @param classVisitor The parent visitor
     * @param className Name of the visited class. Looks as unused
     * @param classInfo The parent's {@code ClassInfo}.
     */
    public ListenerClassVisitor(int api, ClassVisitor classVisitor, String className, ClassInfo classInfo) {
        super(api, classVisitor);
        this.classInfo = classInfo;
    }


    /**
     * Create a new {@code MethodVisitor} for every method of a visited class and record the method's metadata.
     *
     * @param access
     * Access flags of the {@code method}.
     * @param methodName
     * Name of the method
     * @param methodDescription
     * Method's descriptor (as a String)
     */
    @Override
    public MethodVisitor visitMethod(
            int access,
            String methodName,
            String methodDescription,
            String[] exceptions,
            String[] attributes) {
        logger.finest(String.format("(vm) methodName[%s] desc[%s] sig[%s] exceptions[%s] access[%d]", methodName, methodDescription, Arrays.toString(exceptions), Arrays.toString(attributes), access));
        // The downstream visitor is obtained first; the returned visitor wraps it. Metrics that
        // need a Method are gathered only when this is a MethodWriter.
        MethodVisitor mv = cv.visitMethod(access, methodName, methodDescription, exceptions, attributes);

        // The method is recorded on the class before its body is visited, so its metadata exists
        // while instructions are processed.
        MemberInfo methodInfo = new MemberInfo(access, methodName, methodDescription, exceptions, attributes);
        methodInfo.setClassName(classInfo.getName());
        classInfo.recordMethod(methodInfo);

        return createMethodVisitor(api, mv, classInfo, methodInfo);
    }

    /**
     * Gather some metrics about the method of the visited class. The actual visitor can be {@code MethodMetricsVisitor} or one of its customised subclasses.
     */
    protected MethodMetricsVisitor createMethodVisitor(int api, MethodVisitor methodVisitor, ClassInfo classInfo, MemberInfo methodInfo) {
        return new MethodMetricsVisitor(this.api, methodVisitor, classInfo, methodInfo);
    }

    /**
     * Delegates the {@code visit} event
     *
     * @see ClassVisitor#visit(int, int, String, String[], String, String[])
     */
    @Override
    public void visit(
            int version, int access, String name,
            String[] signature,
            String superName,
            String[] interfaces) {
        // Forwarded only when there is a parent visitor; otherwise the event is dropped.
        if (cv != null)
            cv.visit(version, access, name, signature, superName, interfaces);
    }

}
