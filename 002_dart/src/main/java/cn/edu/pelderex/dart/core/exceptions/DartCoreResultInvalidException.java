package cn.edu.pelderex.dart.core.exceptions;

/** 
 * @description: exception occurs due to invalid result
 */
@SuppressWarnings("serial")
public class DartCoreResultInvalidException extends DartCoreException {
  /**
   * Fixed message covering both a closed result and one never initialized.
   */
  public DartCoreResultInvalidException() {
    super("Result is invalid, maybe closed or not initialized.");
  }
}
