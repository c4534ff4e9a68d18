/*
 * Exception raised when closing activities, carrying a list of causes so that several failures can
 * be reported together; each constructor builds its own list and getCauses returns it as an array.
 */
package cn.edu.pelderex.dart.core.exceptions;

import java.util.ArrayList;
import java.util.List;

/** 
 * @description: exception occurs when closing activities
 */
@SuppressWarnings("serial")
public class DartCoreActivityCloseException extends DartCoreException {

  public DartCoreActivityCloseException(String message) {
    super(message);
    this.causes = new ArrayList<Throwable>();
  }
  
  /**
   * Hides the inherited causes field, so getCauses here reads only this one.
   */
  protected List<Throwable> causes;
  
  public DartCoreActivityCloseException(String message, Throwable cause) {
    super(message, cause);
    
    this.causes = new ArrayList<Throwable>();
    causes.add(cause);
  }
  
  public DartCoreActivityCloseException(String message, List<? extends Throwable> causes) {
    super(message);
    
    this.causes = new ArrayList<Throwable>();
    this.causes.addAll(causes);
  }
  
  @Override
  public Throwable[] getCauses() {
    return causes.toArray(new Throwable[causes.size()]);
  }
}
