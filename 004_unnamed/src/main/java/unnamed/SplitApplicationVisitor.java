package unnamed;

import java.util.Set;

import org.ow2.asmdex.ApplicationVisitor;
import org.ow2.asmdex.ApplicationWriter;
import org.ow2.asmdex.ClassVisitor;

/**
 * Routes each class to one of two writers by its position and name. Both writers receive visit and
 * visitEnd.
 */
public class SplitApplicationVisitor extends ApplicationVisitor {

    private ApplicationVisitor passthroughVisitor;
    private ApplicationVisitor instrumentedVisitor;
    private Set<String> excludedClasses;
    /**
     * Only classIndex starts at -1, so the first class gets index 0.
     */
    private int startIndex, classIndex = -1;

    public SplitApplicationVisitor(int api, ApplicationWriter passthroughVisitor, ApplicationWriter instrumentedVisitor,
            Set<String> excludedClasses, int startIndex) {
        super(api);
        this.passthroughVisitor = passthroughVisitor;
        this.instrumentedVisitor = instrumentedVisitor;
        this.excludedClasses = excludedClasses;
        this.startIndex = startIndex;
    }

    @Override
    public void visit() {
        passthroughVisitor.visit();
        instrumentedVisitor.visit();
    }

    @Override
    public ClassVisitor visitClass(int access, String name, String[] signature, String superName, String[] interfaces) {
        classIndex++;
        // Classes before startIndex, or named in excludedClasses, go to the passthrough writer;
        // with startIndex 3, classes 0 to 2 do. A null set excludes nothing.
        if (classIndex < startIndex || (excludedClasses != null && excludedClasses.contains(name)))
            return passthroughVisitor.visitClass(access, name, signature, superName, interfaces);
        else
            return instrumentedVisitor.visitClass(access, name, signature, superName, interfaces);
    }

    @Override
    public void visitEnd() {
        passthroughVisitor.visitEnd();
        instrumentedVisitor.visitEnd();
    }

}
