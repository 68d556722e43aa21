/*
 * Holds a class or member reference. Identity is the toKey string "class:member:descriptor", which
 * the registry uses as its map key and parse reverses. Null parts render as "null", so class-only
 * references and EMPTY produce distinct keys.
 */
package unnamed;

/** Method or class reference */
public class MethodRef {
    /**
     * Its key is "null:null:null"; InstrumentingAppVisitor looks up the application-level
     * instrumentor with it.
     */
    private static MethodRef EMPTY = new MethodRef(null, null, null);

    private String className;
    private String memberName;
    private String descriptor;
    /**
     * Not part of the key, and 0 until set.
     */
    private int accessFlags;

    public MethodRef() {
        this(null, null, null);
    }

    public MethodRef(String className) {
        this(className, null, null);
    }

    public MethodRef(String className, String memberName, String descriptor) {
        this.className = className;
        this.memberName = memberName;
        this.descriptor = descriptor;
    }

    public MethodRef(String className, String memberName, String descriptor, boolean prefixName, boolean appendBody) {
        this(className, memberName, descriptor);
        // For example, "onCreate" becomes "+onCreate", which changes the key from "C:onCreate:D"
        // to "C:+onCreate:D".
        if(prefixName)
            this.memberName = "+" + memberName;
    }

    public static MethodRef getEmpty() {
        return EMPTY;
    }

    public static MethodRef parse(String methodKey) {
        if(methodKey == null) return null;
        // For example, "La;:m:()V" yields three fields; fewer fields give null, and fields past
        // the third are ignored.
        String[] fields = methodKey.split(":");
        if(fields == null || fields.length < 3)
            return null;
        return new MethodRef(fields[0], fields[1], fields[2]);
    }

    public String toKey() {
        return className + ":" + memberName + ":" + descriptor;
    }

    public String getClassName() {
        return className;
    }

    public String getMemberName() {
        return memberName;
    }

    public String getDescriptor() {
        return descriptor;
    }

    public int getAccessFlags() {
        return accessFlags;
    }

    public void setAccessFlags(int accessFlags) {
        this.accessFlags = accessFlags;
    }
}
