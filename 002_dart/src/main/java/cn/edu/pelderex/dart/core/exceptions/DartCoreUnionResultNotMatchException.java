/*
 * Checked exception with a fixed message, outside the core exception hierarchy.
 */
package cn.edu.pelderex.dart.core.exceptions;

@SuppressWarnings("serial")
public class DartCoreUnionResultNotMatchException extends Exception {
  public DartCoreUnionResultNotMatchException() {
    super("Result to union did not match (e.g. Different column numbers");
  }
}
