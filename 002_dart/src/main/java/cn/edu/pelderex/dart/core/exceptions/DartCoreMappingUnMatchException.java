package cn.edu.pelderex.dart.core.exceptions;

/** 
 * @description: Exception when model did not match the mapping
 */
@SuppressWarnings("serial")
public class DartCoreMappingUnMatchException extends DartCoreException {
  /**
   * Fixed message telling the user to import the mapping again.
   */
  public DartCoreMappingUnMatchException() {
    super("Mapping is not match with Relation or Ontology.\nNeed reimport.\n");
  }
}
