package com.dralelor.core.script.capi.debugger;

/**
 * A simple abstraction of a script debugger controller.
 * 
 */
public interface ScriptDebugController
{
  /**
   * Command ids for sendCommand. ScriptDebuggerImpl accepts CMD_SUSPEND at any time and every
   * other command only while halted; an unknown id sent to a halted debugger throws
   * ScriptDebuggerTerminate on the caller's thread.
   */
  public static final int CMD_RUN = 0;
  public static final int CMD_SUSPEND = 1;
  public static final int CMD_TERMINATE = 2;
  /**
   * Step commands halt at a later line change. CMD_STEP_OVER never becomes the pending command: it
   * resumes in run mode and marks the current frame to stop.
   */
  public static final int CMD_STEP_NEXT = 10;
  public static final int CMD_STEP_INTO = 11;
  public static final int CMD_STEP_OUT = 12;
  public static final int CMD_STEP_OVER = 13;
  /**
   * Keeps a halted debugger waiting without resuming it. Each ping restarts the one-minute client
   * inactivity timeout.
   */
  public static final int CMD_PING = 20;
  /**
   * The expression is evaluated on the halted script thread, and the script stays halted
   * afterwards.
   */
  public static final int CMD_EVAL = 30;

  /**
   * Initiates evaluation of the specified expression in the context of the specified thread and frame.
   * 
   * @param threadId The id of the thread the expression is to be evaluated upon.
   * @param frameId The index of the frame in the stack backtrace in which the expression is to be evaluated upon.
   * @param expr The expression to be evaluated upon.
   * @param objMembers A value specifying whether the the expression result should be represented by the list of object
   *          members.
   * 
   * @return The result of the expression evaluation. The result can be a single String or a List of Strings
   *         representing the object members.
   */
  public Object evaluateExpression(int threadId, int frameId, String expr, boolean objMembers);

  /**
   * Returns the list of threads/scripts that are currently being executed.
   * 
   * @return The array of ScriptThreadIdentifiers.
   * 
   */
  public ScriptThreadIdentifier[] getScriptThreads();

  /**
   * Adds a breakpoint at script location specified by the cartridge name, file name and the line number.
   * 
   * @param cartridgeName The name of the cartridge.
   * @param fileName The file name of the script.
   * @param lineNumber The line number of the statement in the script.
   */
  public void addBreakpoint(String cartridgeName, String fileName, int lineNumber);

  /**
   * Clears a breakpoint at script location specified by the cartridge name, file name and the line number.
   * 
   * @param cartridgeName The name of the cartridge.
   * @param fileName The file name of the script.
   * @param lineNumber The line number of the statement in the script.
   */
  public void clearBreakpoint(String cartridgeName, String fileName, int lineNumber);

  /**
   * Configures whether the script debugger should stop execution if an exception is thrown.
   * 
   * @param flag If set to true the script debugger should stop execution on exceptions and return to the client.
   */
  public void setBreakOnException(boolean flag);

  /**
   * Configures whether the script debugger should stop execution if an function is about to be executed.
   * 
   * @param flag If set to true the script debugger should stop execution for function calls and return to the client.
   */
  public void setBreakOnEnter(boolean flag);

  /**
   * Clears all breakpoint in the controller - specifically in every debugger executing. This method to be used
   * primarily by internal code to reset the controller state for subsequent debugging sessions.
   */
  public void clearAllBreakpoints();

  /**
   * Returns true if the script execution associated with the 'debugger' has stopped.
   * 
   * @param id The debugger id.
   * 
   * @return The boolean value.
   */
  public boolean hasHalted(int id);

  /**
   * Returns the current script position associated with the 'debugger' or null if execution has not stopped.
   * 
   * @param id The debugger id.
   * 
   * @return The current position or null if script has not halted.
   */
  public ScriptFrame getCurrentPosition(int id);

  /**
   * Returns the current exception object associated with the 'debugger' or null if script execution was not halted by
   * an exception.
   * 
   * @param id The debugger id.
   * 
   * @return The Throwable instance or null if script has not halted.
   */
  public Throwable getCurrentExceptionObject(int id);

  /**
   * Returns the current stack associated with the debugger of null if execution has not stopped.
   * 
   * @param id The debugger id.
   * 
   * @return The current stack or null if script has not halted.
   */
  public ScriptFrame[] getCurrentStack(int id);

  /**
   * Sends a command to the specified 'debugger'.
   * 
   * @param id The id of the debugger the command should be sent to.
   * @param cmd The command id to be sent.
   * 
   * @return A boolean value indicating whether the command was successfully executed.
   */
  public boolean sendCommand(int id, int cmd);
}
