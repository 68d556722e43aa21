/*
 * Holds what the parser records for one method id, plus its bytecode decoded on demand. The parser
 * fills in the name, id, prototype and index for every method id. Declaring class, class data
 * entry and annotations are set where the dex provides them. decode must be called with the same
 * Dex before getCode or getInstructions return anything but null.
 */
package unnamed;

import com.android.dex.Annotation;
import com.android.dex.ClassData;
import com.android.dex.Code;
import com.android.dex.Dex;
import com.android.dex.MethodId;
import com.android.dx.io.instructions.DecodedInstruction;

public class MethodInfo {

  private DexClass declaringClass;
  /**
   * Position of this method in the parser's method id table.
   */
  private int index;
  private String name;
  private MethodId methodId;
  private ProtoInfo prototype;
  private boolean decoded = false;
  private ClassData.Method methodData;
  private Code code;
  private DecodedInstruction[] instructions;

  private Annotation[] annotations;
  /**
   * One entry per parameter, null where a parameter has no annotation set; the whole array is null
   * unless the directory lists the method.
   */
  private Annotation[][] parameterAnnotations;

  public DexClass getDeclaringClass() {
    return declaringClass;
  }

  public void setDeclaringClass(DexClass declaringClass) {
    this.declaringClass = declaringClass;
  }

  public int getIndex() {
    return index;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public MethodId getMethodId() {
    return methodId;
  }

  public void setMethodId(MethodId methodId) {
    this.methodId = methodId;
  }

  public ProtoInfo getPrototype() {
    return prototype;
  }

  public void setPrototype(ProtoInfo prototype) {
    this.prototype = prototype;
  }

  public ClassData.Method getMethodData() {
    return methodData;
  }

  public void setMethodData(ClassData.Method methodData) {
    this.methodData = methodData;
  }

  /**
   * Runs once: the flag is set before reading, so a method without code is not retried. Code is
   * read only when the method has a class data entry with a nonzero code offset, which excludes
   * methods defined outside this dex and methods without a body.
   */
  public void decode(Dex dex) {
    if (decoded) {
      return;
    }
    decoded = true;
    if (methodData != null && methodData.getCodeOffset() > 0) {
      code = dex.readCode(methodData);
      instructions = DecodedInstruction.decodeAll(code.getInstructions());
    }
  }

  public Code getCode() {
    return code;
  }

  public DecodedInstruction[] getInstructions() {
    return instructions;
  }

  public Annotation[] getAnnotations() {
    return annotations;
  }

  public void setAnnotations(Annotation[] annotations) {
    this.annotations = annotations;
  }

  public Annotation[][] getParameterAnnotations() {
    return parameterAnnotations;
  }

  public void setParameterAnnotations(Annotation[][] parameterAnnotations) {
    this.parameterAnnotations = parameterAnnotations;
  }
}
