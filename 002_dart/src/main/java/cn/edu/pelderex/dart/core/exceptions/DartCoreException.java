/*
 * Base checked exception for the core, keeping a list of causes beside the standard cause chain so
 * callers can read every failure through getCauses.
 */
package cn.edu.pelderex.dart.core.exceptions;

import java.util.ArrayList;
import java.util.List;

/** 
 * @description: Exception Class
 */
@SuppressWarnings("serial")
public class DartCoreException extends Exception {

  protected List<Throwable> causes;
  
  public DartCoreException(String message) {
    super(message);
    this.causes = new ArrayList<Throwable>();
  }
  
  public DartCoreException(String message, Throwable t) {
    super(message, t);
    
    this.causes = new ArrayList<Throwable>();
    causes.add(t);
  }
  
  public DartCoreException(String message, List<Throwable> causes) {
    super(message);
    
    // Keeps the caller's list itself, so later changes to it show in getCauses.
    this.causes = causes;
  }
  
  public Throwable[] getCauses() {
    return causes.toArray(new Throwable[causes.size()]);
  }
}
