/*
 * Models one class defined in a parsed dex file, linked by the parser to its superclass,
 * interfaces, fields and methods. The lookup methods walk the superclass chain through these links
 * and compare classes by dex type index. They therefore only reach classes defined in the same
 * dex, because a link to a class outside it is null and ends the walk. The parser sets the name,
 * type index, interface, field and method lists before any lookup runs, and the lookups iterate
 * those lists directly.
 */
package unnamed;

import com.android.dex.Annotation;
import com.android.dex.ClassData;
import com.android.dex.ClassDef;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DexClass {

  /**
   * Raw class definition entry; the parser reads the supertype, interface and annotation offsets
   * from it.
   */
  private ClassDef classDef;
  /**
   * Null when the class definition has a zero class data offset, as for a class that declares no
   * fields or methods.
   */
  private ClassData classData;

  /**
   * Type descriptor form taken from the dex type names, such as "Ljava/lang/String;".
   */
  private String name;
  private int typeIndex;
  private DexClass superclass;
  private List<DexClass> interfaces;
  private List<FieldInfo> fields;
  private List<MethodInfo> methods;
  /**
   * Set from direct methods flagged as constructors; the default constructor stays null unless one
   * has the void no-argument prototype.
   */
  private MethodInfo staticConstructor;
  private MethodInfo defaultConstructor;

  private Annotation[] annotations;

  public DexClass(ClassDef classDef, ClassData classData) {
    this.classDef = classDef;
    this.classData = classData;
  }

  public ClassDef getClassDef() {
    return classDef;
  }

  public ClassData getClassData() {
    return classData;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public int getTypeIndex() {
    return typeIndex;
  }

  public void setTypeIndex(int typeIndex) {
    this.typeIndex = typeIndex;
  }

  public DexClass getSuperclass() {
    return superclass;
  }

  public void setSuperclass(DexClass superclass) {
    this.superclass = superclass;
  }

  public List<DexClass> getInterfaces() {
    return interfaces;
  }

  public void setInterfaces(List<DexClass> interfaces) {
    this.interfaces = interfaces;
  }

  public List<FieldInfo> getFields() {
    return fields;
  }

  public void setFields(List<FieldInfo> fields) {
    this.fields = fields;
  }

  public List<MethodInfo> getMethods() {
    return methods;
  }

  public void setMethods(List<MethodInfo> methods) {
    this.methods = methods;
  }

  public MethodInfo getStaticConstructor() {
    return staticConstructor;
  }

  public void setStaticConstructor(MethodInfo staticConstructor) {
    this.staticConstructor = staticConstructor;
  }

  public MethodInfo getDefaultConstructor() {
    return defaultConstructor;
  }

  public void setDefaultConstructor(MethodInfo defaultConstructor) {
    this.defaultConstructor = defaultConstructor;
  }

  /**
   * Scans only the methods declared in this class, comparing the name and the prototype signature
   * string (the ProtoId text form, such as "V: V ()"), and returns the first hit or null.
   */
  public MethodInfo findMethod(String name, String retvalAndParams) {
    for (int i = 0; i < methods.size(); i++) {
      if (methods.get(i).getName().equals(name)
          && methods.get(i).getPrototype().getSignature().equals(retvalAndParams)) {
        return methods.get(i);
      }
    }
    return null;
  }

  /**
   * Recurses up the superclass chain, so the result is the declaration nearest this class; the
   * result is null once a class outside the dex ends the chain.
   */
  public MethodInfo findMethodInHierarchy(String name, String retvalAndParams) {
    MethodInfo method = findMethod(name, retvalAndParams);
    if (method != null) {
      return method;
    }
    if (superclass == null) {
      return null;
    }
    return superclass.findMethodInHierarchy(name, retvalAndParams);
  }

  /**
   * Starts from the superclass, so a class never extends itself; comparing by type index works
   * because the parser builds one object per type index.
   */
  public boolean extendsClass(DexClass theClass) {
    DexClass superclass = this.superclass;
    while (superclass != null) {
      if (superclass.getTypeIndex() == theClass.getTypeIndex()) {
        return true;
      }
      superclass = superclass.getSuperclass();
    }
    return false;
  }

  /**
   * The first pass walks this class and each superclass, checking their direct interfaces and
   * collecting them; the second pass tests each collected interface with extendsClass, which
   * follows superclass links only.
   */
  public boolean implementsInterface(DexClass theClass) {
    // Duplicates collapse here because each type index maps to exactly one DexClass object.
    Set<DexClass> traversed = new HashSet<DexClass>();
    DexClass dexClass = this;
    do {
      for (DexClass c : dexClass.getInterfaces()) {
        if (c.getTypeIndex() == theClass.getTypeIndex()) {
          return true;
        }
        traversed.add(c);
      }
      dexClass = dexClass.getSuperclass();
    } while (dexClass != null);
    // now check the super types of the collected interfaces
    for (DexClass c : traversed) {
      if (c.extendsClass(theClass)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Matches by name index and proto index, which identify a name and signature within one dex
   * without comparing strings. The walk starts at this class, so an override is found before the
   * method it overrides.
   */
  public MethodInfo findMatchingMethod(MethodInfo theMethod) {
    DexClass dexClass = this;
    do {
      for (MethodInfo otherMethod : dexClass.getMethods()) {
        if (otherMethod.getMethodId().getProtoIndex() == theMethod.getMethodId().getProtoIndex()
            && otherMethod.getMethodId().getNameIndex() == theMethod.getMethodId().getNameIndex()) {
          return otherMethod;
        }
      }
      dexClass = dexClass.getSuperclass();
    } while (dexClass != null);
    return null;
  }

  public Annotation[] getAnnotations() {
    return annotations;
  }

  public void setAnnotations(Annotation[] annotations) {
    this.annotations = annotations;
  }
}
