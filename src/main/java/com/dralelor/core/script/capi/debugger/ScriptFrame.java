package com.dralelor.core.script.capi.debugger;

import org.mozilla.javascript.Scriptable;

/**
 * A simple abstraction of a script debugger frame.
 * 
 */
public interface ScriptFrame
{
  /**
   * Gets the location of the debugger frame.
   * 
   * @return The script location.
   */
  public ScriptLocation getLocation();

  /**
   * Gets the scope of the current debugger frame.
   * 
   * @return The scriptable representing the scope.
   */
  public Scriptable getScope();

  /**
   * Returns the exception thrown at this position in script execution.
   * 
   * @return The Throwable instance or null.
   */
  public Throwable getException();
}
