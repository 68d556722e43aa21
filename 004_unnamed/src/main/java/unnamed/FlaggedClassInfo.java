package unnamed;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class extends the {@link ClassInfo} by an additional 'flags' field.
 * @see ClassInfo
 */
public class FlaggedClassInfo extends ClassInfo {

    public static final int FLAG_MARKED = 0x01;

    private static final Logger logger = Logger.getLogger(FlaggedClassInfo.class.getName());

    /**
     * New instances start unmarked.
     */
    private int flags = 0;

    public FlaggedClassInfo(String className) {
        super(className);
    }

    /**
     * @param name name of a class
     * @param access
     * @param interfaces interfaces of a class
     * @param superClass superclass of a class
     * @param attributes
     */
    public FlaggedClassInfo(String name, int access, String[] interfaces, ClassInfo superClass, String[] attributes) {
        super(name, access, interfaces, superClass, attributes);
    }


    /**
     * The class can be marked to instrumentalize.
     * @param classInfo class to be checked
     * @return {@code true} if the flags of classInfo equal {@link #FLAG_MARKED}.
     */
    public static boolean isMarked(ClassInfo classInfo) {
        // A plain ClassInfo fails the cast; the failure is logged at FINE and the result is false.
        try {
            if (classInfo != null)
                return ((FlaggedClassInfo)classInfo).getFlags() == FLAG_MARKED;
        }
        catch (Exception e) {
            logError(e);
        }
        return false;
    }

    private static void logError(Throwable e) {
        logger.log(Level.FINE, "Unexpected class metatdata class type", e);
    }
    
    public int getFlags() {
        return flags;
    }
    
    public void setFlags(int flags) {
        this.flags = flags;
    }
}
