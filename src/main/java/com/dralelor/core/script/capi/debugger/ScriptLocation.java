package com.dralelor.core.script.capi.debugger;

/**
 * A simple abstraction of a script debugger location.
 * 
 */
public interface ScriptLocation
{
  /**
   * Gets the name of the cartridge that the script belongs to.
   * 
   * @return cartridgeName
   */
  public String getCartridgeName();

  /**
   * Gets the filename.
   * 
   * @return fileName
   */
  public String getFileName();

  /**
   * Gets the function name.
   * 
   * @return functionName
   */
  public String getFunctionName();

  /**
   * Gets the line number.
   * 
   * @return lineNumber
   */
  public int getLineNumber();
}
