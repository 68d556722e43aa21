package unnamed;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.ow2.asmdex.MethodVisitor;
import org.ow2.asmdex.MethodWriter;
import org.ow2.asmdex.structureWriter.Method;

/**
 * Binds a method visitor to the metadata of its method through the delegate MethodWriter.
 */
public class InstrumentedMethodVisitor extends MethodVisitor {
    private static final Logger LOG = Logger.getLogger(InstrumentedMethodVisitor.class.getName());
    /** Metadata containing information about the class */
    protected ClassInfo classMetadata;
    /** Metadata containing information about the method */
    protected MemberInfo methodMetadata;
    /** The method writer used by the class reader */
    protected MethodWriter methodWriter;
    /** The method handled */
    protected Method method;

    public InstrumentedMethodVisitor(int api, MethodVisitor mv, String classMetadataKey) {
        super(api, mv);
        bindMethod(mv, classMetadataKey);
    }

    /**
     * The fields stay null unless the delegate is a MethodWriter. visitMaxs and
     * resolveThisRegister dereference them, so those calls require such a delegate.
     */
    protected void bindMethod(MethodVisitor mv, String classMetadataKey) {
        // Check if visitor is a MethodWriter instance combination, get Method holder informations from it
        if(mv instanceof MethodWriter) {
            methodWriter = (MethodWriter)mv;
            method = methodWriter.getMethod();
            // Pick up metadata for this method
            classMetadata = InstrumentationRegistry.getInstance().getMetadata().getClassInfo(classMetadataKey);
            // Members are looked up by name plus descriptor, so overloads resolve separately.
            methodMetadata = classMetadata.findMember(method.getMethodName(), method.getPrototype().getDescriptor());
        }
    }

    //---- MethodVisitor overrides ----------------------------------------------

    /** Records the register count of the method in its metadata. */
    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        methodMetadata.setRegisterCount(maxStack);
        super.visitMaxs(maxStack, maxLocals);
    }

    //---- Helpers --------------------------------------------------------------

    /** Resolve number of a register holding the 'this' reference. */
    protected int resolveThisRegister() {
        // Pick up metadata
        String className = classMetadata.getName();
        // Parameter types are concatenated without separators, e.g. "ILjava/lang/String;".
        String paramString = "";
        // Check and use parameters
        if(method.getPrototype().getParameterTypes().size() > 0) {
            for(String paramType : method.getPrototype().getParameterTypes().getTypeList())
                paramString += paramType;
        }
        String signatureFormat = "%s%s(%s)%s";
        // Render access prefix
        String[] accessModifiers = { null, null, null };
        int index = 0;
        // The result is -1 when nothing resolves it, and -2 marks a static method with no 'this'.
        int thisRegister = -1;
        if((method.getAccess() & 0x1) != 0) {
            accessModifiers[index++] = "public";
        } else if((method.getAccess() & 0x4) != 0) {
            accessModifiers[index++] = "protected";
        } else if((method.getAccess() & 0x2) != 0) {
            accessModifiers[index++] = "private";
        } else if((method.getAccess() & 0x10000) != 0) {
            accessModifiers[index++] = "";
        } else if(LOG.isLoggable(Level.FINE)) {
            // Static, abstract or interface methods and access values 0 or 0x10 are not logged as
            // unsupported.
            boolean exceptionalCase = method.isStatic() || method.isAbstractOrInterface() || method.getAccess() == 0 || method.getAccess() == 0x10;
            if(!exceptionalCase) {
                LOG.fine(String.format(signatureFormat, className, method.getMethodName(), paramString, method.getPrototype().getReturnType()));
                LOG.fine(String.format("Not supported access value of %s ... need to do anything?", method.getAccess()));
            }
        }
        // Render implied modifers
        if(method.isStatic()) {
            accessModifiers[index++] = "static";
            thisRegister = -2;
        }
        if((method.getAccess() & 0x10) != 0)
            accessModifiers[index++] = "final";
        StringBuilder accessPrefix = new StringBuilder();
        // The first null ends the list, so the slots must be filled in order.
        for(String mod : accessModifiers) {
            if(mod == null)
                break;
            if(accessPrefix.length() > 0)
                accessPrefix.append(" ");
            accessPrefix.append(mod);
        }
        if(accessPrefix.length() > 0)
            accessPrefix.append(" ");
        String classSpec = className.substring(1, className.length() - 1); // Descriptor to class spec. Ltx/y/z; --> tx/y/z
        // Check consistency
        String signature = String.format(signatureFormat, accessPrefix.toString(), method.getMethodName(), paramString, method.getPrototype().getReturnType());
        // Static methods skip the lookup and keep -2.
        if(thisRegister > -2) {
            thisRegister = InstrumentationRegistry.getInstance().getDedexer().getThisRegister(classSpec, signature);
        }
        LOG.fine(String.format("%s %s thisReg:%d", classSpec, signature, thisRegister));
        return thisRegister;
    }

}
