/*
 * Holds what the parser records for one field id: its name, id entry, declaring class, the class
 * data entry that defines it, and its annotations.
 */
package unnamed;

import com.android.dex.Annotation;
import com.android.dex.ClassData;
import com.android.dex.FieldId;

public class FieldInfo {

  private DexClass declaringClass;
  private String name;
  private FieldId fieldId;
  /**
   * Null unless the field is defined in a class data item of this dex.
   */
  private ClassData.Field fieldData;

  /**
   * Null unless the class annotations directory lists this field.
   */
  private Annotation[] annotations;

  public DexClass getDeclaringClass() {
    return declaringClass;
  }

  public void setDeclaringClass(DexClass declaringClass) {
    this.declaringClass = declaringClass;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public FieldId getFieldId() {
    return fieldId;
  }

  public void setFieldId(FieldId fieldId) {
    this.fieldId = fieldId;
  }

  public ClassData.Field getFieldData() {
    return fieldData;
  }

  public void setFieldData(ClassData.Field fieldData) {
    this.fieldData = fieldData;
  }

  public Annotation[] getAnnotations() {
    return annotations;
  }

  public void setAnnotations(Annotation[] annotations) {
    this.annotations = annotations;
  }
}
