/*
 * Exception raised when creating activities that holds zero, one or many causes in a fresh list,
 * so a batch of creation failures can travel as one exception.
 */
package cn.edu.pelderex.dart.core.exceptions;

import java.util.ArrayList;
import java.util.List;

/** 
 * @description: exception occurs when creating activities
 */
@SuppressWarnings("serial")
public class DartCoreActivityCreateException extends DartCoreException {

  public DartCoreActivityCreateException(String message) {
    super(message);
    this.causes = new ArrayList<Throwable>();
  }
  
  protected List<Throwable> causes;
  
  public DartCoreActivityCreateException(String message, Throwable cause) {
    super(message, cause);
    
    this.causes = new ArrayList<Throwable>();
    causes.add(cause);
  }
  
  /**
   * Copies the given causes; the chained getCause stays null here, and a null list throws
   * NullPointerException.
   */
  public DartCoreActivityCreateException(String message, List<? extends Throwable> causes) {
    super(message);
    
    this.causes = new ArrayList<Throwable>();
    this.causes.addAll(causes);
  }
  
  @Override
  public Throwable[] getCauses() {
    return causes.toArray(new Throwable[causes.size()]);
  }
}
