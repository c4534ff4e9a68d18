/*
 * Unchecked counterpart of the core exception, with the same causes list, so failures can escape
 * methods that declare no checked exceptions.
 */
package cn.edu.pelderex.dart.core.exceptions;

import java.util.ArrayList;
import java.util.List;

/** 
 * @description: Exception Class for runtime
 */
@SuppressWarnings("serial")
public class DartCoreRuntimeException extends RuntimeException {

  protected List<Throwable> causes;
  
  public DartCoreRuntimeException(String message) {
    super(message);
    this.causes = new ArrayList<Throwable>();
  }
  
  public DartCoreRuntimeException(String message, Throwable cause) {
    super(message, cause);
    
    this.causes = new ArrayList<Throwable>();
    causes.add(cause);
  }
  
  public DartCoreRuntimeException(String message, List<? extends Throwable> causes) {
    super(message);
    
    this.causes = new ArrayList<Throwable>();
    this.causes.addAll(causes);
  }
  
  /**
   * Returns an array sized to the list, empty when no causes were added; the one-cause constructor
   * yields one element.
   */
  public Throwable[] getCauses() {
    return causes.toArray(new Throwable[causes.size()]);
  }
}
