/*
 * Root visitor of the rewrite pass. On construction it runs application-level instrumentation with
 * the instrumentor registered under the empty MethodRef. For each class, it lets the delegate
 * create the class visitor and wraps that visitor in a BaseInstrumentingClassVisitor that carries
 * the class name.
 */
package unnamed;

import java.util.Arrays;
import java.util.logging.Logger;

import org.ow2.asmdex.ApplicationVisitor;
import org.ow2.asmdex.ApplicationWriter;
import org.ow2.asmdex.ClassVisitor;

/**
 * Root visitor that wraps every class in a BaseInstrumentingClassVisitor.
 */
public class InstrumentingAppVisitor extends ApplicationVisitor {
    private static final Logger LOG = Logger.getLogger(InstrumentingAppVisitor.class.getName());

    public InstrumentingAppVisitor(int api, ApplicationVisitor av) {
        super(api, av);
        // Runs in the constructor, so it happens before the reader delivers any class to
        // visitClass.
        instrumentApplication();
    }

    @Override
    public ClassVisitor visitClass(int access, String name, String[] signature, String superName, String[] interfaces) {
        LOG.finest(String.format("(vc) name[%s] sig[%s] superName[%s] interfaces=[%s] access[%d]", name, Arrays.toString(signature), superName, Arrays.toString(interfaces), access));
        // The delegate's class visitor is created first, so every class still reaches the writer,
        // only through the wrapper.
        return wrapClass(av.visitClass(access, name, signature, superName, interfaces), name);
    }

    protected ClassVisitor wrapClass(ClassVisitor classVisitor, String className) {
        return new BaseInstrumentingClassVisitor(api, classVisitor, className);
    }

    //---- Helpers --------------------------------------------------------------

    protected ApplicationVisitor getDelegate() {
        return av;
    }

    protected ApplicationWriter getWriter() {
        // The cast holds only when the delegate is an ApplicationWriter, as DexInstrumenter sets
        // it up; any other delegate type throws ClassCastException.
        return (ApplicationWriter)av;
    }

    /** Perform application level (not class or method) level instrumentation  */
    protected int instrumentApplication() {
        // The empty reference has the key "null:null:null", which is distinct from any class or
        // member key.
        Instrumentor appInstrumentor = InstrumentationRegistry.getInstance().getInstrumentor(MethodRef.getEmpty());
        int result = 0;
        if(appInstrumentor != null) {
            LOG.fine("Application-level instrumentation (adding classes, etc.) ...");
            // If no instrumentor is registered, the result stays 0.
            result = appInstrumentor.instrumentApplication(getDelegate());
        }
        return result;
    }

}
