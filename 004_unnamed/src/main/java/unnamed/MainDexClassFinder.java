package unnamed;

import com.android.dex.Annotation;
import com.android.dex.Code;
import com.android.dex.EncodedValueReader;
import com.android.dx.io.Opcodes;
import com.android.dx.io.instructions.DecodedInstruction;
import com.android.dx.rop.code.AccessFlags;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * <p>Advanced support for reducing the size of the main dex file using static instruction flow analysis.</p>
 */
public class MainDexClassFinder {
    /**
     * Visibility for runtime annotations.
     *
     * @see {@link Annotation#getVisibility()}
     */
    private static final byte VISIBILITY_RUNTIME = 1;

    /**
     * Visibility for system annotations.
     *
     * @see {@link Annotation#getVisibility()}
     */
    private static final byte VISIBILITY_SYSTEM = 2;

    /**
     * The parsed input set with all known classes.
     */
    private DexParser dexSet;

    /**
     * The set of all kept classes.
     */
    private Set<DexClass> keptClasses;

    /**
     * The set of methods which are being traced for class references.
     */
    private Set<MethodInfo> visitedMethods;

    /**
     * The set of classes which have been visited for virtual method calls.
     */
    private Set<DexClass> visitedClasses;

    /**
     * The set of virtual methods which have been kept.
     */
    private Set<MethodInfo> virtualMethods;

    /**
     * The set of interface methods which have been kept.
     */
    private HashSet<MethodInfo> interfaceMethods;

    /**
     * The queue of methods to be traced for class references.
     */
    private Deque<MethodInfo> pendingMethods;

    /**
     * Indicates that the currently processed classes and methods were included in the original main dex set.
     */
    private boolean isRootPhase;

    /**
     * The index for {@code EnclosingClass} annotation class name.
     */
    private int enclosingClassIndex;

    /**
     * The index for {@code EnclosingMethod} annotation class name.
     */
    private int enclosingMethodIndex;

    /**
     * The index for {@code MemberClasses} annotation class name.
     */
    private int memberClassesIndex;

    /**
     * The index for {@code Throws} annotation class name.
     */
    private int throwsIndex;

    /**
     * Creates a new instance of {@link MainDexClassFinder} for the specified parsed input set.
     *
     * @param dexSet the parsed dex set.
     */
    public MainDexClassFinder(DexParser dexSet) {
        this.dexSet = dexSet;
        // indexOf gives a negative value for a type the dex does not define. Since
        // annotation type indices are never negative, that kind of annotation is then never
        // matched.
        this.enclosingClassIndex = dexSet.dex.typeNames().indexOf("Ldalvik/annotation/EnclosingClass;");
        this.enclosingMethodIndex = dexSet.dex.typeNames().indexOf("Ldalvik/annotation/EnclosingMethod;");
        this.memberClassesIndex = dexSet.dex.typeNames().indexOf("Ldalvik/annotation/MemberClasses;");
        this.throwsIndex = dexSet.dex.typeNames().indexOf("Ldalvik/annotation/Throws;");
        this.resetState();
    }

    /**
     * Resets the state of this {@link MainDexClassFinder}
     */
    private void resetState() {
        this.visitedMethods = new HashSet<>();
        this.pendingMethods = new ArrayDeque<>();
        this.keptClasses = new HashSet<>();
        this.visitedClasses = new HashSet<>();
        this.virtualMethods = new HashSet<>();
        this.interfaceMethods = new HashSet<>();
        this.isRootPhase = true;
    }

    /**
     * Checks that the application class has a local implementation of the {@code Application.attachBaseContext(Context)}
     * method and adds the class to the set of known classes.
     *
     * @param className the application class name.
     * @throws PreprocessException if the class definition or the {@code attachBaseContext()} method is missing.
     */
    private void keepApplicationClass(String className) throws PreprocessException {
        DexClass applicationClass = null;
        for (int i = 0; i < dexSet.classList.size(); i++) {
            if (dexSet.classList.get(i).getName().equals(className)) {
                applicationClass = dexSet.classList.get(i);
                break;
            }
        }
        if (applicationClass == null)
            throw new PreprocessException("missing application class '" + className + "' in primary dex file");
        // The application class counts as instantiated, so any virtual method kept later from one
        // of its supertypes also queues the application's override.
        this.visitedClasses.add(applicationClass);
        this.keepClassAndNested(applicationClass);
        // Right after resetState no method has been visited, so false here means the method was
        // not found or has no declaring class.
        if (!this.enqueueMethod(applicationClass.findMethod("attachBaseContext", "VL: V (Landroid/content/Context;)")))
            throw new PreprocessException("missing multidex implementation of method attachBaseContext from application class '" + className + "'");
    }

    /**
     * Finds all the class definitions which must be present in the primary dex file for multi-dex support to work.
     *
     * @return the set of main dex classes.
     * @throws PreprocessException if the main dex file cannot be generated.
     */
    public Set<DexClass> findMainDexClasses(String main, Set<String> mainClassesList, Set<String> keepPackagePrefixes, Set<String> keptClassesWithNoPrefix) throws PreprocessException {
        // All sets are cleared, so every call starts fresh. The returned set is the live field,
        // the same object getKeptClasses returns.
        this.resetState();
        this.traceApplicationClass(main);
        this.keepAnnotationClasses();
        this.keepByNameOrPrefix(mainClassesList, keepPackagePrefixes);
        this.traceKeptClasses();
        // The classes added from here on are kept as they are, without their supertypes, nested
        // classes or members.
        this.keepRuntimeAnnotatedClasses();
        this.keepNamedClasses(keptClassesWithNoPrefix);
        return this.keptClasses;
    }

    /**
     * Gets the set of kept classes.
     *
     * @return the set of classes.
     */
    public Set<DexClass> getKeptClasses() {
        return this.keptClasses;
    }

    /**
     * Keeps the application class and traces the methods it reaches.
     *
     * @param main the main application class.
     * @throws PreprocessException if anything goes wrong.
     */
    public void traceApplicationClass(String main) throws PreprocessException {
        this.isRootPhase = true;
        this.keepApplicationClass(main);
        this.drainPending();
    }

    /**
     * Keeps all annotation classes and traces the methods they reach.
     *
     * @throws PreprocessException if anything goes wrong.
     */
    public void keepAnnotationClasses() throws PreprocessException {
        this.isRootPhase = true;
        for (DexClass dexClass : this.dexSet.classList) {
            if ((dexClass.getClassDef().getAccessFlags() & AccessFlags.ACC_ANNOTATION) == AccessFlags.ACC_ANNOTATION)
                this.keepClassTree(dexClass);
        }
        this.drainPending();
    }

    /**
     * Keeps the classes listed by name or matching a kept prefix and traces the methods they reach.
     *
     * @param mainClassesList the set of class names referenced in the manifest.
     * @param mainKeepPrefix  the set of explicitly kept prefixes.
     * @throws PreprocessException if anything goes wrong.
     */
    public void keepByNameOrPrefix(Set<String> mainClassesList, Set<String> mainKeepPrefix) throws PreprocessException {
        this.isRootPhase = true;
        for (DexClass dexClass : this.dexSet.classList) {
            // Classes already kept in an earlier phase are skipped and do not get their members
            // traced here.
            if (this.keptClasses.contains(dexClass))
                continue;
            String name = dexClass.getName();
            if (mainClassesList.contains(name)) {
                this.keepClassTree(dexClass);
                continue;
            }
            for (String prefix : mainKeepPrefix) {
                if (name.startsWith(prefix)) {
                    this.keepClassTree(dexClass);
                    break;
                }
            }
        }
        this.drainPending();
    }

    /**
     * Traces the members of all classes kept so far for further type references.
     *
     * @throws PreprocessException if anything goes wrong.
     */
    public void traceKeptClasses() throws PreprocessException {
        // From here on, method bodies only keep the classes that own the referenced fields and
        // methods. Methods already traced in earlier phases stay in visitedMethods and are not
        // traced again.
        this.isRootPhase = false;
        // The loop iterates over a copy because tracing adds to keptClasses, and changing a
        // HashSet while iterating it throws ConcurrentModificationException. Classes added during
        // this loop do not get their own members traced here.
        for (DexClass dexClass : new ArrayList<>(this.keptClasses))
            this.traceMemberTypes(dexClass);
        this.drainPending();
    }

    /**
     * Keeps the classes which carry runtime annotations on themselves, their fields, methods or method parameters.
     */
    public void keepRuntimeAnnotatedClasses() {
        annotatedClassLoop:
        for (DexClass dexClass : this.dexSet.classList) {
            if (this.keptClasses.contains(dexClass))
                continue;
            if (this.hasRuntimeAnnotation(dexClass.getAnnotations())) {
                this.keptClasses.add(dexClass);
                continue;
            }
            for (FieldInfo field : dexClass.getFields()) {
                if (this.hasRuntimeAnnotation(field.getAnnotations())) {
                    this.keptClasses.add(dexClass);
                    continue annotatedClassLoop;
                }
            }
            for (MethodInfo method : dexClass.getMethods()) {
                if (hasRuntimeAnnotation(method.getAnnotations())) {
                    this.keptClasses.add(dexClass);
                    break;
                }
                // A method may have no parameter annotations, in which case this is null.
                if (method.getParameterAnnotations() != null) {
                    for (Annotation[] annotations : method.getParameterAnnotations())
                        if (this.hasRuntimeAnnotation(annotations)) {
                            this.keptClasses.add(dexClass);
                            continue annotatedClassLoop;
                        }
                }
            }
        }
    }

    /**
     * Checks whether an object has a runtime annotation associated with it.
     *
     * @param annotations the list of annotations.
     * @return {@code true} if there is a runtime annotation.
     */
    private boolean hasRuntimeAnnotation(Annotation[] annotations) {
        if (annotations == null)
            return false;
        for (Annotation annotation : annotations) {
            // Only runtime visibility counts here, so build and system annotations do not keep a
            // class.
            if (annotation.getVisibility() == VISIBILITY_RUNTIME)
                return true;
        }
        return false;
    }

    /**
     * Keeps the explicitly named classes.
     *
     * @param mainKeepNoPrefix the set of explicitly kept class names.
     */
    public void keepNamedClasses(Set<String> mainKeepNoPrefix) {
        for (DexClass dexClass : this.dexSet.classList) {
            if (mainKeepNoPrefix.contains(dexClass.getName()) && !this.keptClasses.contains(dexClass))
                this.keptClasses.add(dexClass);
        }
    }

    /**
     * Drains the pending method list by analysing the instructions of all pushed methods.
     *
     * @throws PreprocessException if anything goes wrong.
     */
    private void drainPending() throws PreprocessException {
        while (!this.pendingMethods.isEmpty()) {
            // The queue is used as a stack, so methods are traced depth first. The result does not
            // depend on this order, because each method enters the queue at most once and the
            // override expansion checks both sides.
            MethodInfo method = this.pendingMethods.pop();
            DexClass owner = method.getDeclaringClass();
            this.keepClassAndNested(owner);

            int returnType = method.getPrototype().getProtoId().getReturnTypeIndex();
            this.traceTypeIndex(returnType);
            for (short parameter : method.getPrototype().getParameterTypes())
                this.traceTypeIndex(parameter & 0xFFFF);
            if (method.getAnnotations() != null) {
                // Trace the exception types listed by the Throws annotation.
                for (Annotation annotation : method.getAnnotations()) {
                    // Throws holds a single array of types, the same layout as MemberClasses, so
                    // the same reader is used for both.
                    if (annotation.getVisibility() == VISIBILITY_SYSTEM && annotation.getTypeIndex() == this.throwsIndex)
                        this.traceMemberClassesAnnotation(annotation);
                }
            }
            // The method must be decoded before getCode and getInstructions are read.
            method.decode(dexSet.dex);

            // Trace on the caught exceptions.
            if (method.getCode() != null) {
                for (Code.CatchHandler catchHandler : method.getCode().getCatchHandlers()) {
                    for (int type : catchHandler.getTypeIndexes())
                        this.keepClassAndNested(this.dexSet.classes[type]);
                }
            }
            DecodedInstruction[] instructions = method.getInstructions();
            if (instructions == null) {
                // When no instructions were decoded during the root phase, the matching method in
                // the superclass is queued so that an inherited body is traced instead.
                if (this.isRootPhase && owner.getSuperclass() != null)
                    this.enqueueMethod(owner.getSuperclass().findMatchingMethod(method));
                continue;
            }
            for (int i = 0; i < instructions.length; i++) {
                if (instructions[i] == null)
                    continue;
                switch (instructions[i].getOpcode()) {
                    case Opcodes.CONST_CLASS:
                    case Opcodes.CHECK_CAST:
                    case Opcodes.INSTANCE_OF:
                        this.traceTypeIndex(instructions[i].getIndex());
                        break;

                    case Opcodes.NEW_INSTANCE:
                        // In the root phase a new-instance marks the class as instantiated. That
                        // queues the class's overrides of virtual and interface methods already
                        // kept, not just the class itself.
                        if (this.isRootPhase)
                            this.traceClassMembers(this.dexSet.classes[instructions[i].getIndex()]);
                        else
                            this.keepClassAndNested(this.dexSet.classes[instructions[i].getIndex()]);
                        break;

                    case Opcodes.NEW_ARRAY:
                        // The instruction index names the array type itself, and only its element
                        // class is kept.
                        this.traceArrayElementType(this.dexSet.dex.typeNames().get(instructions[i].getIndex()));
                        break;

                    case Opcodes.FILLED_NEW_ARRAY:
                    case Opcodes.FILLED_NEW_ARRAY_RANGE:
                        this.traceArrayElementType(this.dexSet.dex.typeNames().get(instructions[i].getIndex()));
                        break;

                    case Opcodes.IGET:
                    case Opcodes.IGET_WIDE:
                    case Opcodes.IGET_BOOLEAN:
                    case Opcodes.IGET_BYTE:
                    case Opcodes.IGET_CHAR:
                    case Opcodes.IGET_SHORT:
                    case Opcodes.IPUT:
                    case Opcodes.IPUT_WIDE:
                    case Opcodes.IPUT_BOOLEAN:
                    case Opcodes.IPUT_BYTE:
                    case Opcodes.IPUT_CHAR:
                    case Opcodes.IPUT_SHORT:
                    case Opcodes.SGET:
                    case Opcodes.SGET_WIDE:
                    case Opcodes.SGET_BOOLEAN:
                    case Opcodes.SGET_BYTE:
                    case Opcodes.SGET_CHAR:
                    case Opcodes.SGET_SHORT:
                    case Opcodes.SPUT:
                    case Opcodes.SPUT_WIDE:
                    case Opcodes.SPUT_BOOLEAN:
                    case Opcodes.SPUT_BYTE:
                    case Opcodes.SPUT_CHAR:
                    case Opcodes.SPUT_SHORT:
                        this.traceFieldOwner(this.dexSet.fields[instructions[i].getIndex()]);
                        break;

                    case Opcodes.IGET_OBJECT:
                    case Opcodes.IPUT_OBJECT:
                    case Opcodes.SGET_OBJECT:
                    case Opcodes.SPUT_OBJECT:
                        // In the root phase an object field access also keeps the field's declared
                        // type, not just its owner.
                        if (this.isRootPhase)
                            this.traceFieldType(this.dexSet.fields[instructions[i].getIndex()]);
                        else
                            this.traceFieldOwner(this.dexSet.fields[instructions[i].getIndex()]);
                        break;

                    case Opcodes.INVOKE_VIRTUAL:
                    case Opcodes.INVOKE_VIRTUAL_RANGE:
                        // In the root phase a virtual call queues the callee and the matching
                        // override in every class already instantiated. Later phases only keep the
                        // declaring class.
                        if (this.isRootPhase)
                            this.keepVirtualMethod(this.dexSet.methods[instructions[i].getIndex()]);
                        else
                            this.traceMethodOwner(this.dexSet.methods[instructions[i].getIndex()]);
                        break;

                    case Opcodes.INVOKE_SUPER:
                    case Opcodes.INVOKE_DIRECT:
                    case Opcodes.INVOKE_STATIC:
                    case Opcodes.INVOKE_SUPER_RANGE:
                    case Opcodes.INVOKE_DIRECT_RANGE:
                    case Opcodes.INVOKE_STATIC_RANGE:
                        if (this.isRootPhase)
                            this.enqueueMethod(this.dexSet.methods[instructions[i].getIndex()]);
                        else
                            this.traceMethodOwner(this.dexSet.methods[instructions[i].getIndex()]);
                        break;

                    case Opcodes.INVOKE_INTERFACE:
                    case Opcodes.INVOKE_INTERFACE_RANGE:
                        if (this.isRootPhase)
                            this.keepInterfaceMethod(this.dexSet.methods[instructions[i].getIndex()]);
                        else
                            this.traceMethodOwner(this.dexSet.methods[instructions[i].getIndex()]);
                        break;

                    default:
                        // Intentional: ignore other instructions.
                }
            }
        }
    }

    /**
     * Traces the static or instance field descriptor for its type and any local classes it may contain.
     *
     * @param field the field to scan.
     * @return {@code true} if the field was traced.
     * @throws PreprocessException if a traced type is invalid.
     */
    private boolean traceFieldType(FieldInfo field) throws PreprocessException {
        if (field == null)
            return false;
        this.traceTypeIndex(field.getFieldId().getTypeIndex());
        this.traceFieldOwner(field);
        return true;
    }

    /**
     * Traces the the owner of the field.
     *
     * @param field the field.
     * @return {@code true} if the field owner was traced.
     * @throws PreprocessException if a traced type is invalid.
     */
    private boolean traceFieldOwner(FieldInfo field) throws PreprocessException {
        if (field == null)
            return false;
        this.keepClassAndNested(field.getDeclaringClass());
        return true;
    }

    /**
     * Traces the the owner of the method.
     *
     * @param method the method.
     * @return {@code true} if the method owner was traced.
     * @throws PreprocessException if a traced type is invalid.
     */
    private boolean traceMethodOwner(MethodInfo method) throws PreprocessException {
        if (method == null)
            return false;
        this.keepClassAndNested(method.getDeclaringClass());
        return true;
    }

    /**
     * Enqueues the specified method in the processing queue.
     *
     * @param method the method.
     * @return {@code true} if the method was queued.
     */
    private boolean enqueueMethod(MethodInfo method) {
        if (method == null)
            return false;
        // A method without a declaring class in the set is never traced.
        if (method.getDeclaringClass() == null)
            return false;
        if (this.visitedMethods.contains(method))
            return false;
        // A method is marked visited when it is queued rather than when it is processed, so it is
        // queued at most once per run.
        this.pendingMethods.push(method);
        this.visitedMethods.add(method);
        return true;
    }

    /**
     * Traces virtual and interface methods which can execute on the specified instance of the class.
     *
     * @param dexClass the class to scan.
     */
    private void traceClassMembers(DexClass dexClass) {
        if (dexClass == null)
            return;
        if (this.visitedClasses.contains(dexClass))
            return;
        this.visitedClasses.add(dexClass);
        // Instantiation and virtual calls check each other's sets, so a method and a class reach
        // the same overrides whichever of them is seen first.
        for (MethodInfo method : this.virtualMethods) {
            if (dexClass.extendsClass(method.getDeclaringClass()))
                this.enqueueMethod(dexClass.findMatchingMethod(method));
        }
        for (MethodInfo method : this.interfaceMethods) {
            if (dexClass.implementsInterface(method.getDeclaringClass()))
                this.enqueueMethod(dexClass.findMatchingMethod(method));
        }
    }

    /**
     * Adds a virtual method to the set of methods which are used in the primary dex.
     *
     * @param method the virtual method.
     * @return {@code true} if the method was queued or newly kept as virtual.
     */
    private boolean keepVirtualMethod(MethodInfo method) {
        // A method queued earlier by a direct call or member tracing is still kept as virtual.
        if (!this.enqueueMethod(method) && (!this.visitedMethods.contains(method) || this.virtualMethods.contains(method)))
            return false;
        this.virtualMethods.add(method);
        for (DexClass dexClass : this.visitedClasses) {
            if (dexClass.extendsClass(method.getDeclaringClass()))
                this.enqueueMethod(dexClass.findMatchingMethod(method));
        }
        return true;
    }

    /**
     * Adds an interface method to the set of methods which are used in the primary dex.
     *
     * @param method the interface method.
     * @return {@code true} if the method was queued or newly kept as interface method.
     */
    private boolean keepInterfaceMethod(MethodInfo method) {
        if (!this.enqueueMethod(method) && (!this.visitedMethods.contains(method) || this.interfaceMethods.contains(method)))
            return false;
        this.interfaceMethods.add(method);
        for (DexClass dexClass : this.visitedClasses) {
            if (dexClass.implementsInterface(method.getDeclaringClass()))
                this.enqueueMethod(dexClass.findMatchingMethod(method));
        }
        return true;
    }

    /**
     * Traces the fields and methods of the specified class for type references.
     *
     * @param dexClass the class to scan.
     * @throws PreprocessException if a traced type is invalid.
     */
    private void traceMemberTypes(DexClass dexClass) throws PreprocessException {
        // Every method is queued, even those never called from a traced body.
        for (MethodInfo method : dexClass.getMethods())
            this.enqueueMethod(method);
        for (FieldInfo field : dexClass.getFields())
            this.traceTypeIndex(field.getFieldId().getTypeIndex());
    }

    /**
     * Adds the class to the list of kept classes and traces its members.
     *
     * @param dexClass the class to scan.
     * @throws PreprocessException if a traced type is invalid.
     */
    private void keepClassTree(DexClass dexClass) throws PreprocessException {
        if (dexClass == null)
            return;
        // A class that is already kept is returned at once, so its members are traced at most once
        // through this path.
        if (this.keptClasses.contains(dexClass))
            return;
        this.keepClassAndNested(dexClass);
        this.traceMemberTypes(dexClass);
    }

    /**
     * Adds the class to the main dex set and its superclass and the internal classes it may contain.
     *
     * @param dexClass the class to add.
     * @throws PreprocessException if a traced type is invalid.
     */
    private void keepClassAndNested(DexClass dexClass) throws PreprocessException {
        if (dexClass == null)
            return;
        // Walk the class, its supertypes and the classes named by its annotations.
        Deque<DexClass> pending = new ArrayDeque<>();
        pending.push(dexClass);
        while (!pending.isEmpty()) {
            dexClass = pending.pop();
            // Set.add returns false for a class that is already kept. This ends cycles through
            // supertypes and annotations, and it also means constructors are only queued the first
            // time a class is kept.
            if (!this.keptClasses.add(dexClass))
                continue;

            // Initializers are traced only in the root phase. A class first kept in a later phase
            // is added without tracing its static or default constructor.
            if (this.isRootPhase) {
                this.enqueueMethod(dexClass.getStaticConstructor());
                this.enqueueMethod(dexClass.getDefaultConstructor());
            }

            DexClass superclass = dexClass.getSuperclass();
            if (superclass != null)
                pending.push(superclass);
            for (DexClass interfaceClass : dexClass.getInterfaces())
                pending.push(interfaceClass);
            if (dexClass.getAnnotations() != null) {
                // Trace on internal annotations and system class annotations.
                for (Annotation annotation : dexClass.getAnnotations()) {
                    if (annotation.getVisibility() == VISIBILITY_SYSTEM) {
                        // EnclosingClass and EnclosingMethod are followed in every phase, so a
                        // nested or local class always keeps its outer class.
                        if (annotation.getTypeIndex() == this.enclosingClassIndex)
                            this.traceEnclosingClassAnnotation(annotation);
                        else if (annotation.getTypeIndex() == this.enclosingMethodIndex)
                            this.traceEnclosingMethodAnnotation(annotation);
                        else if (annotation.getTypeIndex() == this.memberClassesIndex && !this.isRootPhase)
                            this.traceMemberClassesAnnotation(annotation);
                    }
                }
            }
        }
    }

    /**
     * Keeps the class and its local classes, and traces any reference to the array element class.
     *
     * @param typeIndex the index of type to add.
     * @throws PreprocessException if a traced type is invalid.
     */
    private void traceTypeIndex(int typeIndex) throws PreprocessException {
        // A null entry means the type is not defined in the input set. In that case only array
        // descriptors are followed further.
        DexClass dexClass = this.dexSet.classes[typeIndex];
        if (dexClass != null)
            this.keepClassAndNested(dexClass);
        else {
            String type = this.dexSet.dex.typeNames().get(typeIndex);
            if (type.startsWith("["))
                this.traceArrayElementType(type);
        }
    }

    /**
     * Keeps the primary type of an array, eliminating the multidimensional array specifiers.
     *
     * @param type the array type descriptor.
     * @throws PreprocessException if the type is not an array type.
     */
    private void traceArrayElementType(String type) throws PreprocessException {
        // A descriptor that does not end in ';' has a primitive element, such as "[I".
        if (!type.endsWith(";"))
            // Primitive element types have no class to keep.
            return;
        // This counts the leading '[' characters. For example, "[[Lfoo/Bar;" gives a dimension of
        // 2 and the element "Lfoo/Bar;".
        int dimension = 0;
        while (type.charAt(dimension) == '[' && dimension < type.length()) {
            dimension++;
        }
        if (dimension <= 0 || dimension >= type.length())
            throw new PreprocessException("expecting array type instead of type '" + type + "'");
        int primaryTypeIndex = this.dexSet.dex.typeNames().indexOf(type.substring(dimension));
        // A negative index means the element type is not in the dex, so nothing is kept.
        if (primaryTypeIndex >= 0)
            this.keepClassAndNested(this.dexSet.classes[primaryTypeIndex]);
    }

    /**
     * Retain the classes listed by an annotation holding a single array of types,
     * such as {@code dalvik.annotation.MemberClasses} or {@code dalvik.annotation.Throws}.
     *
     * @param annotation the annotation to process.
     * @throws PreprocessException if the annotation does not hold exactly one entry.
     */
    private void traceMemberClassesAnnotation(Annotation annotation) throws PreprocessException {
        EncodedValueReader reader = annotation.getReader();
        // readAnnotation returns the number of name and value pairs, and exactly one is required.
        // The element name is then read past to reach the value.
        if (reader.readAnnotation() != 1)
            throw new PreprocessException("invalid number of annotation entries");
        reader.readAnnotationName();
        int length = reader.readArray();
        for (int i = 0; i < length; i++)
            this.keepClassAndNested(this.dexSet.classes[reader.readType()]);
    }

    /**
     * Retain the class and its local classes from a {@code dalvik.annotation.EnclosingClass} annotation.
     *
     * @param annotation the annotation to process.
     * @throws PreprocessException if the annotation does not hold exactly one entry.
     */
    private void traceEnclosingClassAnnotation(Annotation annotation) throws PreprocessException {
        EncodedValueReader reader = annotation.getReader();
        if (reader.readAnnotation() != 1)
            throw new PreprocessException("invalid number of annotation entries");
        reader.readAnnotationName();
        this.keepClassAndNested(this.dexSet.classes[reader.readType()]);
    }

    /**
     * Retain the class and its local classes from a {@code dalvik.annotation.EnclosingMethod} annotation.
     *
     * @param annotation the annotation to process.
     * @throws PreprocessException if the annotation does not hold exactly one entry.
     */
    private void traceEnclosingMethodAnnotation(Annotation annotation) throws PreprocessException {
        EncodedValueReader reader = annotation.getReader();
        if (reader.readAnnotation() != 1)
            throw new PreprocessException("invalid number of annotation entries");
        reader.readAnnotationName();
        // The index refers to the enclosing method, and it is that method's declaring class that
        // is kept.
        this.keepClassAndNested(this.dexSet.methods[reader.readMethod()].getDeclaringClass());
    }
}
