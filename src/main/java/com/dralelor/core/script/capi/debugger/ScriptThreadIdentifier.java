package com.dralelor.core.script.capi.debugger;

/**
 * Simple script thread identifier.
 */
public interface ScriptThreadIdentifier
{
  /**
   * Same id that hasHalted, getCurrentStack and sendCommand take.
   */
  public int getId();

  /**
   * Formed as "<source name>|<function name>" of the outermost frame.
   */
  public String getTopLevelName();
}
