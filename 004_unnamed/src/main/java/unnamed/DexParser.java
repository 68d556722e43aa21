/*
 * Loads a dex file and builds linked DexClass, MethodInfo, FieldInfo and ProtoInfo objects over
 * it. load works in passes: first prototypes, field ids and method ids go into arrays indexed like
 * the dex tables, then one DexClass is built per class definition with its fields and methods.
 * Superclass, interface and annotation links follow once every class exists, and finally declaring
 * classes are filled in for members not defined in any class data here. The arrays and the list
 * are package-visible and indexed by dex table index.
 */
package unnamed;

import com.android.dex.Annotation;
import com.android.dex.ClassData;
import com.android.dex.ClassDef;
import com.android.dex.Dex;
import com.android.dex.Dex.Section;
import com.android.dex.DexException;
import com.android.dex.FieldId;
import com.android.dex.MethodId;
import com.android.dex.ProtoId;
import com.android.dx.rop.code.AccessFlags;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DexParser {

  private static final String CLINIT_NAME = "<clinit>";
  private static final String INIT_NAME = "<init>";

  Dex dex;
  ProtoInfo[] protos;
  FieldInfo[] fields;
  MethodInfo[] methods;
  /**
   * Indexed by type id; entries for types without a class definition in this dex stay null, which
   * the later passes use to skip outside classes.
   */
  DexClass[] classes;
  /**
   * Same objects as the non-null entries of classes, in class definition order.
   */
  List<DexClass> classList;

  /**
   * Instances come only from parse, so every DexParser has run load.
   */
  private DexParser() {}

  public static DexParser parse(File dexFile)
      throws IOException, DexException, PreprocessException {
    DexParser parser = new DexParser();
    parser.load(dexFile);
    return parser;
  }

  private void load(File dexFile) throws IOException, DexException, PreprocessException {
    dex = new Dex(dexFile);

    // read all classes, methods, fields and so on
    protos = new ProtoInfo[dex.getTableOfContents().protoIds.size];
    // Prototypes are read first because each method below points at the ProtoInfo for its proto
    // index.
    for (int i = 0; i < dex.protoIds().size(); i++) {
      ProtoId protoId = dex.protoIds().get(i);
      ProtoInfo proto = new ProtoInfo();
      protos[i] = proto;
      proto.setSignature(protoId.toString());
      proto.setProtoId(protoId);
      proto.setParameterTypes(dex.readTypeList(proto.getProtoId().getParametersOffset()).getTypes());
    }
    fields = new FieldInfo[dex.getTableOfContents().fieldIds.size];
    for (int i = 0; i < dex.fieldIds().size(); i++) {
      FieldId fieldId = dex.fieldIds().get(i);
      FieldInfo field = new FieldInfo();
      fields[i] = field;
      field.setFieldId(fieldId);
      field.setName(dex.strings().get(fieldId.getNameIndex()));
    }
    methods = new MethodInfo[dex.getTableOfContents().methodIds.size];
    for (int i = 0; i < dex.methodIds().size(); i++) {
      MethodId methodId = dex.methodIds().get(i);
      MethodInfo method = new MethodInfo();
      methods[i] = method;
      method.setIndex(i);
      method.setMethodId(methodId);
      method.setName(dex.strings().get(methodId.getNameIndex()));
      method.setPrototype(protos[methodId.getProtoIndex()]);
    }

    // Sized by the type table rather than by the class definitions, so any type index from the dex
    // is a valid array index.
    classes = new DexClass[dex.getTableOfContents().typeIds.size];
    classList = new ArrayList<DexClass>();
    for (ClassDef classDef : dex.classDefs()) {
      ClassData classData = null;
      // A zero class data offset means the class declares no fields or methods, so its lists stay
      // empty.
      if (classDef.getClassDataOffset() != 0) {
        classData = dex.readClassData(classDef);
      }
      DexClass theClass = new DexClass(classDef, classData);
      theClass.setTypeIndex(classDef.getTypeIndex());
      theClass.setName(dex.typeNames().get(classDef.getTypeIndex()));
      classes[classDef.getTypeIndex()] = theClass;
      classList.add(theClass);

      // These locals shadow the fields and methods arrays, which are reached through this. below.
      List<FieldInfo> fields = new ArrayList<FieldInfo>();
      theClass.setFields(fields);
      List<MethodInfo> methods = new ArrayList<MethodInfo>();
      theClass.setMethods(methods);

      if (classData != null) {
        // allFields covers both static and instance fields; each one is mapped back to the shared
        // FieldInfo by its field index.
        ClassData.Field[] f = classData.allFields();
        for (int i = 0; i < f.length; i++) {
          FieldInfo field = this.fields[f[i].getFieldIndex()];
          fields.add(field);
          field.setDeclaringClass(theClass);
          field.setFieldData(f[i]);
        }
        ClassData.Method[] m = classData.getDirectMethods();
        for (int i = 0; i < m.length; i++) {
          MethodInfo method = this.methods[m[i].getMethodIndex()];
          methods.add(method);
          method.setDeclaringClass(theClass);
          method.setMethodData(m[i]);
          // Constructors are detected by the access flag and then checked by name: a static one
          // not named <clinit>, or an instance one not named <init>, aborts parsing with
          // PreprocessException.
          if ((m[i].getAccessFlags() & AccessFlags.ACC_CONSTRUCTOR) == AccessFlags.ACC_CONSTRUCTOR) {
            if ((m[i].getAccessFlags() & AccessFlags.ACC_STATIC) == AccessFlags.ACC_STATIC) {
              if (!method.getName().equals(CLINIT_NAME)) {
                throw new PreprocessException(
                    "detected wrong static constructor for class " + theClass.getName());
              }
              theClass.setStaticConstructor(method);
            } else {
              if (!method.getName().equals(INIT_NAME)) {
                throw new PreprocessException(
                    "detected wrong constructor for class " + theClass.getName());
              }
              // not every constructor has the method descr = "void <init>()",
              // so only the default constructor is recorded here
              if (method.getPrototype().getSignature().equals("V: V ()")) {
                theClass.setDefaultConstructor(method);
              }
            }
          }
        }
        // Virtual methods are appended after the direct ones, so each class's method list holds
        // its direct methods first.
        m = classData.getVirtualMethods();
        for (int i = 0; i < m.length; i++) {
          MethodInfo method = this.methods[m[i].getMethodIndex()];
          methods.add(method);
          method.setDeclaringClass(theClass);
          method.setMethodData(m[i]);
        }
      }
    }

    // Second pass: linking needs every DexClass to exist already, since a superclass or interface
    // may be defined later in the file.
    for (DexClass theClass : classList) {
      ClassDef classDef = theClass.getClassDef();

      // A negative index marks no supertype, as for java.lang.Object; a supertype defined outside
      // this dex has a null entry, so the link stays null.
      if (classDef.getSupertypeIndex() >= 0) {
        DexClass superclass = classes[classDef.getSupertypeIndex()];
        if (superclass != null) {
          theClass.setSuperclass(superclass);
        }
      }

      // Every class gets a non-null, possibly empty list, which implementsInterface iterates
      // directly.
      List<DexClass> interfaces = new ArrayList<DexClass>();
      theClass.setInterfaces(interfaces);
      if (classDef.getInterfacesOffset() > 0) {
        for (int i = 0; i < classDef.getInterfaces().length; i++) {
          // Interface type indices are 16-bit shorts; masking with 0xFFFF reads them unsigned, so
          // an index above 32767 does not turn negative.
          DexClass interf = classes[classDef.getInterfaces()[i] & 0xFFFF];
          if (interf != null) {
            interfaces.add(interf);
          }
        }
      }

      readAnnotations(theClass);
    }

    // fetch class information for all methods
    for (MethodInfo method : methods) {
      if (method.getDeclaringClass() == null) {
        method.setDeclaringClass(classes[method.getMethodId().getDeclaringClassIndex()]);
      }
    }

    // fetch class information for all fields
    for (FieldInfo field : fields) {
      if (field.getDeclaringClass() == null && classes[field.getFieldId().getDeclaringClassIndex()] != null) {
        field.setDeclaringClass(classes[field.getFieldId().getDeclaringClassIndex()]);
      }
    }
  }

  /**
   * Reads a class annotations directory: four header ints (the class annotations offset and the
   * counts of field, method and parameter entries), then the three pair lists. The three readPairs
   * calls advance one section cursor, so their order must match that layout; each annotation set
   * is then read from its own fresh section.
   */
  private void readAnnotations(DexClass clazz) {
    int annotationsOffset = clazz.getClassDef().getAnnotationsOffset();
    // With a zero offset the class and its members keep null annotations.
    if (annotationsOffset == 0) {
      return;
    }

    Section section = dex.open(annotationsOffset);
    int classAnnotationsOffset = section.readInt();
    int fieldsSize = section.readInt();
    int methodsSize = section.readInt();
    int parametersSize = section.readInt();

    AnnotationEntry[] fieldPairs = readPairs(section, fieldsSize);
    AnnotationEntry[] methodPairs = readPairs(section, methodsSize);
    AnnotationEntry[] parameterPairs = readPairs(section, parametersSize);

    if (classAnnotationsOffset != 0) {
      clazz.setAnnotations(readAnnotationSet(classAnnotationsOffset));
    }
    for (int i = 0; i < fieldPairs.length; i++) {
      // Pair indices are field id or method id indices, the same positions the arrays were built
      // with in load.
      fields[fieldPairs[i].index].setAnnotations(readAnnotationSet(fieldPairs[i].offset));
    }
    for (int i = 0; i < methodPairs.length; i++) {
      methods[methodPairs[i].index].setAnnotations(readAnnotationSet(methodPairs[i].offset));
    }
    for (int i = 0; i < parameterPairs.length; i++) {
      methods[parameterPairs[i].index].setParameterAnnotations(
          readParameterAnnotations(parameterPairs[i].offset));
    }
  }

  /**
   * Each pair is two ints, index then offset, read at the current cursor; a count of zero gives an
   * empty array.
   */
  private AnnotationEntry[] readPairs(Section section, int pairsSize) {
    AnnotationEntry[] pairs = new AnnotationEntry[pairsSize];
    for (int j = 0; j < pairsSize; j++) {
      pairs[j] = new AnnotationEntry(this);
      pairs[j].index = section.readInt();
      pairs[j].offset = section.readInt();
    }
    return pairs;
  }

  /**
   * Reads a parameter annotation reference list: one set per parameter, with a null entry where
   * the set offset is zero.
   */
  private Annotation[][] readParameterAnnotations(int offset) {
    int[] setOffsets = readIntArray(offset);
    Annotation[][] parameterAnnotations = new Annotation[setOffsets.length][];
    for (int j = 0; j < setOffsets.length; j++) {
      parameterAnnotations[j] = readAnnotationSet(setOffsets[j]);
    }
    return parameterAnnotations;
  }

  /**
   * An annotation set is a count followed by annotation offsets, each decoded by readAnnotation; a
   * zero offset gives null.
   */
  private Annotation[] readAnnotationSet(int offset) {
    if (offset == 0) {
      return null;
    }
    int[] annotationOffsets = readIntArray(offset);
    Annotation[] annotations = new Annotation[annotationOffsets.length];
    for (int j = 0; j < annotationOffsets.length; j++) {
      annotations[j] = readAnnotation(annotationOffsets[j]);
    }
    return annotations;
  }

  /**
   * Opens a new section at the offset and reads a size-prefixed int list, so a size of 2 followed
   * by two ints yields a two-element array; a zero offset gives null.
   */
  private int[] readIntArray(int offset) {
    if (offset == 0) {
      return null;
    }
    Section section = dex.open(offset);
    int size = section.readInt();
    int[] values = new int[size];
    for (int j = 0; j < size; j++) {
      values[j] = section.readInt();
    }
    return values;
  }

  /**
   * Each annotation item at its offset is decoded by the library's Section.readAnnotation.
   */
  private Annotation readAnnotation(int offset) {
    if (offset == 0) {
      return null;
    }
    Section section = dex.open(offset);
    return section.readAnnotation();
  }
}
