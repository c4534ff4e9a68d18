/*
 * Exception raised when performing activities; its constructors fill this class's own causes list,
 * which getCauses turns into an array.
 */
package cn.edu.pelderex.dart.core.exceptions;

import java.util.ArrayList;
import java.util.List;

/** 
 * @description: exception occurs when performing activities
 */
@SuppressWarnings("serial")
public class DartCoreActivityPerformException extends DartCoreException {

  public DartCoreActivityPerformException(String message) {
    super(message);
    this.causes = new ArrayList<Throwable>();
  }
  
  protected List<Throwable> causes;
  
  /**
   * The single cause goes both to the standard chain and to the list; a null cause becomes a null
   * element.
   */
  public DartCoreActivityPerformException(String message, Throwable cause) {
    super(message, cause);
    
    this.causes = new ArrayList<Throwable>();
    causes.add(cause);
  }
  
  public DartCoreActivityPerformException(String message, List<? extends Throwable> causes) {
    super(message);
    
    this.causes = new ArrayList<Throwable>();
    this.causes.addAll(causes);
  }
  
  @Override
  public Throwable[] getCauses() {
    return causes.toArray(new Throwable[causes.size()]);
  }
}
