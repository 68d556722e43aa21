package unnamed;

import java.util.logging.Logger;

import org.ow2.asmdex.MethodVisitor;
import org.ow2.asmdex.MethodWriter;
import org.ow2.asmdex.structureWriter.Method;

public class MethodMetricsVisitor extends MethodVisitor {

    private static final Logger logger = Logger.getLogger(MethodMetricsVisitor.class.getName());

    protected MethodWriter writer;

    protected Method method;

    protected MemberInfo info;

    protected int returnCount;

    protected ClassInfo classInfo;

    public MethodMetricsVisitor(int api, MethodVisitor methodVisitor, ClassInfo classInfo, MemberInfo methodInfo) {
        super(api, methodVisitor);
        this.classInfo = classInfo;
        this.info = methodInfo;

        // Only a MethodWriter exposes the Method. Otherwise writer and method stay null and the
        // metrics that need them are skipped.
        if (methodVisitor instanceof MethodWriter) {
            writer = (MethodWriter) methodVisitor;
            method = writer.getMethod();
            info.setParameterCount(method.getNbParameters());
        } else {
            writer = null;
            method = null;
        }

        returnCount = 0;
    }

    /**
     * Stores the register of {@code this} when the method invokes its own super implementation.
     *
     * @see MethodVisitor#visitMethodInsn(int, String, String, String, int[])
     *
     * @param opcode
     * The opcode of the invoke instruction.
     * @param owner
     * Internal name of the method's owner class.
     * @param name
     * Method name
     * @param desc
     * Descriptor of the method
     * @param registers
     * Registers passed to the invoked method
     */
    @Override
    public void visitMethodInsn(final int opcode, final String owner, final String name, final String desc,
            final int[] registers) {
        super.visitMethodInsn(opcode, owner, name, desc, registers);

        // invoke-super, invoke-super/range
        if (opcode == 111 || opcode == 117) {
            if (method != null && registers.length > 0) {
                // Only a super call to the method's own name and descriptor counts (a null
                // descriptor is accepted). Its first register is the receiver.
                if (name.equals(info.getName()) && (desc == null || desc.equals(info.getDescriptor()))) {
                    info.setThisRegister(registers[0]);
                }
            }
        }
    }


    /**
     * Counts the return-void instructions within the method.
     *
     * @see MethodVisitor#visitInsn(int)
     */
    @Override
    public void visitInsn(final int opcode) {
        // Without a method the instruction is not forwarded, so it is absent from the output.
        if (this.method != null) {
            // return-void
            if (opcode == 14) {
                returnCount++;
            }
            super.visitInsn(opcode);
        } else {
            logger.info("visitInsn: null method and not calling super.visitInsn()!");
        }
    }

    /**
     * Stores the number of used Registers.
     *
     * @see MethodVisitor#visitMaxs(int, int)
     *
     * @param nbRegisters the maximum number of registers used by this method
     * @param nbArgs the number of arguments passed to the method.
     */
    @Override
    public void visitMaxs(final int nbRegisters, final int nbArgs) {
        info.setRegisterCount(nbRegisters);
        super.visitMaxs(nbRegisters, nbArgs);
    }

    /**
     * Stores the method's metadata for further investigations
     */
    @Override
    public void visitEnd() {

        // The return count is stored before delegating. The code size is read afterwards, and a
        // method without a code item records 0. Without a method the code size is skipped.
        info.setReturnCount(returnCount);
        
        super.visitEnd();
        
        if (method == null)
            return;
        if (method.getCodeItem() == null)
            info.setCodeSize(0);
        else
            info.setCodeSize(method.getCodeItem().getSize());
    }

}
