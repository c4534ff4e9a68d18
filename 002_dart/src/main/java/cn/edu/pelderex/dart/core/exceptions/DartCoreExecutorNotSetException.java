package cn.edu.pelderex.dart.core.exceptions;

/** 
 * @description: Exception when executor is not setted
 */
@SuppressWarnings("serial")
public class DartCoreExecutorNotSetException extends DartCoreException {

  /**
   * Fixed message with no details about which executor is missing.
   */
  public DartCoreExecutorNotSetException() {
    super("The Query Executor hasn't been setted");
  }
}
