package cn.edu.pelderex.dart.core.exceptions;

/** 
 * @description: exception occurs when creating temp table
 */
@SuppressWarnings("serial")
public class DartCoreTempTableCreateException extends DartCoreException {
  /**
   * Fixed message with no underlying cause attached.
   */
  public DartCoreTempTableCreateException() {
    super("Can't create temp table");
  }
}
