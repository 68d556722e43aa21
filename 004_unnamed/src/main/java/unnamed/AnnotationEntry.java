/*
 * Holds one field or method index read from a dex annotations directory, paired with the offset of
 * its annotation data.
 */
package unnamed;

class AnnotationEntry {
  public int index;
  public int offset;
  final DexParser parser;

  AnnotationEntry(DexParser parser) {
    this.parser = parser;
  }
};
