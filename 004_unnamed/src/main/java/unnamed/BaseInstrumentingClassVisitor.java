/*
 * Wraps one class in the rewrite pass. It first forwards the class header to the delegate visitor,
 * then runs class-level instrumentation with the instrumentor registered for the bare class name,
 * and finally wraps each method visitor the delegate returns in an InstrumentedMethodVisitor.
 * Subclasses can replace the delegate, the method wrapper and the instrumentor lookup through the
 * protected hooks.
 */
package unnamed;

import java.util.Arrays;
import java.util.logging.Logger;

import org.ow2.asmdex.ClassVisitor;
import org.ow2.asmdex.MethodVisitor;

public class BaseInstrumentingClassVisitor extends ClassVisitor {
    private static final Logger LOG = Logger.getLogger(BaseInstrumentingClassVisitor.class.getName());
    protected String className;

    public BaseInstrumentingClassVisitor(int api, ClassVisitor classVisitor, String className) {
        super(api, classVisitor);
        this.className = className;
    }

    @Override
    public void visit(int version, int access, String name, String[] signature, String superName, String[] interfaces) {
        ClassVisitor delegate = getDelegate();
        if(delegate != null) {
            delegate.visit(version, access, name, signature, superName, interfaces);
            // Runs only after the delegate has seen the header, so the instrumentor works on a
            // writer that already holds the class declaration. With no delegate, neither the
            // header nor the instrumentation happens.
            instrumentClass();
        }
    }

    /** Perform class level (not method level) instrumentation */
    protected void instrumentClass() {
        Instrumentor instrumentor = findInstrumentor(className);
        if(instrumentor != null) {
            LOG.finest("Visiting class " + className);
            instrumentor.instrumentClass(cv, className);
        } else {
            LOG.finest("Not visiting class " + className);
        }
    }

    @Override
    public MethodVisitor visitMethod(int access, String methodName, String desc, String[] signature, String[] exceptions) {
        LOG.finest(String.format("(vm) className[%s] methodName[%s] desc[%s] sig[%s] exceptions[%s] access[%d]", className, methodName, desc, Arrays.toString(signature), Arrays.toString(exceptions), access));
        // The delegate creates the method visitor first so the wrapper can bind to the real
        // writer. The default wrapMethod passes on only the class name and ignores methodName and
        // desc.
        return wrapMethod(getDelegate().visitMethod(access, methodName, desc, signature, exceptions), className, methodName, desc);
    }

    protected ClassVisitor getDelegate() {
        return cv;
    }

    protected MethodVisitor wrapMethod(MethodVisitor methodVisitor, String className, String methodName, String desc) {
        return new InstrumentedMethodVisitor(api, methodVisitor, className);
    }

    protected Instrumentor findInstrumentor(String className) {
        // A class-only reference has null member and descriptor parts. For example, "Lcom/x/A;" is
        // looked up under the key "Lcom/x/A;:null:null".
        MethodRef enclosingClass = new MethodRef(className);
        return InstrumentationRegistry.getInstance().getInstrumentor(enclosingClass);
    }

}
