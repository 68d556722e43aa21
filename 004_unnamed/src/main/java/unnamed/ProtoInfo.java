/*
 * Wraps one dex prototype: the text form that lookups compare as its signature, the raw id, and
 * the parameter type indices read from its type list.
 */
package unnamed;

import com.android.dex.ProtoId;

public class ProtoInfo {

  private String signature;
  private ProtoId protoId;
  private short[] parameterTypes;

  public String getSignature() {
    return signature;
  }

  public void setSignature(String signature) {
    this.signature = signature;
  }

  public ProtoId getProtoId() {
    return protoId;
  }

  public void setProtoId(ProtoId protoId) {
    this.protoId = protoId;
  }

  public short[] getParameterTypes() {
    return parameterTypes;
  }

  public void setParameterTypes(short[] parameterTypes) {
    this.parameterTypes = parameterTypes;
  }
}
