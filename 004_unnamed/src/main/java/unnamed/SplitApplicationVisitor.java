/*
 * Routes the classes of one application between two ApplicationWriters. visit and visitEnd are
 * forwarded to both writers, while each visitClass goes to exactly one of them. The choice depends
 * on the class's position in visit order and on whether its name is in a given set.
 */
package unnamed;

import java.util.Set;

import org.ow2.asmdex.ApplicationVisitor;
import org.ow2.asmdex.ApplicationWriter;
import org.ow2.asmdex.ClassVisitor;

public class SplitApplicationVisitor extends ApplicationVisitor {

    private ApplicationVisitor firstPartVisitor;
    private ApplicationVisitor secondPartVisitor;
    private Set<String> mainDexClasses;
    /**
     * classIndex starts at -1 and is incremented before the check, so the first class gets index
     * 0. It is never reset, so one instance serves a single pass.
     */
    private int startIndex, classIndex = -1;

    public SplitApplicationVisitor(int api, ApplicationWriter firstPartVisitor, ApplicationWriter secondPartVisitor,
            Set<String> mainDexClasses, int startIndex) {
        super(api);
        this.firstPartVisitor = firstPartVisitor;
        this.secondPartVisitor = secondPartVisitor;
        this.mainDexClasses = mainDexClasses;
        this.startIndex = startIndex;
    }

    @Override
    public void visit() {
        firstPartVisitor.visit();
        secondPartVisitor.visit();
    }

    @Override
    public ClassVisitor visitClass(int access, String name, String[] signature, String superName, String[] interfaces) {
        classIndex++;
        // Classes before startIndex, or named in mainDexClasses, go to the first-part writer;
        // with startIndex 3, classes 0 to 2 do. A null set excludes nothing.
        if (classIndex < startIndex || (mainDexClasses != null && mainDexClasses.contains(name)))
            return firstPartVisitor.visitClass(access, name, signature, superName, interfaces);
        else
            return secondPartVisitor.visitClass(access, name, signature, superName, interfaces);
    }

    @Override
    public void visitEnd() {
        firstPartVisitor.visitEnd();
        secondPartVisitor.visitEnd();
    }

}
