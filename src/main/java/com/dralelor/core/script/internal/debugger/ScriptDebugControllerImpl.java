package com.dralelor.core.script.internal.debugger;

import com.dralelor.core.script.capi.debugger.ScriptDebugController;
import com.dralelor.core.script.capi.debugger.ScriptFrame;
import com.dralelor.core.script.capi.debugger.ScriptThreadIdentifier;
import com.dralelor.kernel.logging.KernelLogger;

import java.util.ArrayList;
import java.util.Map;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.mozilla.javascript.debug.Debugger;

/**
 * A script/java breakpoints controller.
 * 
 */
public class ScriptDebugControllerImpl
implements ScriptDebugController
{
  /**
   * List of breakpoints.
   */
  private final ArrayList<Breakpoint> breakpoints = new ArrayList<Breakpoint>();
  /**
   * Whether to stop and return to the client on exceptions.
   */
  private boolean stopOnException = false;

  /**
   * Whether to stop and return to the client on script function entry.
   */
  private boolean stopOnEnter = false;

  /** Next debugger id. */
  private int debuggerId = 0;

  /**
   * All debuggers, active threads, that this controller is aware of.
   */
  private final Map<Integer, ScriptDebuggerImpl> debuggers = new ConcurrentHashMap<Integer, ScriptDebuggerImpl>();

  /**
   * Logger.
   */
  private static Logger log = KernelLogger.getSystemLogger("script.debugger.controller");

  /**
   * {@inheritDoc}
   */
  @Override

  public Object evaluateExpression(int id, int frameIndex, String expression, boolean getObjectMembers)
  {
    // Not synchronized on the controller. Locking the debugger instead makes concurrent
    // evaluations on the same debugger run one at a time, so the request parameters set below
    // cannot be overwritten before CMD_EVAL picks them up.
    ScriptDebuggerImpl debugger = debuggers.get(id);
    if (debugger != null)
    {
      synchronized (debugger)
      {
        log.debug("evaluate called for expression '" + expression + "'");
        debugger.setExpressionRequest(frameIndex, expression, getObjectMembers);
        // Returns false unless the debugger is halted, so nothing waits in that case.
        if (debugger.doCommand(CMD_EVAL))
        {
          return debugger.getExpressionResult();
        }
      }
    }
    return null;
  }


  /**
   * Creates a new debugger.
   * 
   * @return A newly created debugger instance.
   */
  public synchronized Debugger makeDebugger()
  {
    // Synchronized so that two debuggers never receive the same id. Clients cannot see the
    // debugger until its top-level frame is entered and registerDebugger runs.
    return new ScriptDebuggerImpl(this, debuggerId++);
  }

  /**
   * Registers a new debugger.
   * 
   * @param debugger The new debugger instance to configure with this controller.
   */
  public synchronized void registerDebugger(ScriptDebuggerImpl debugger)
  {
    // Called from the top-level onEnter. Registering a debugger again under its id replaces the
    // entry.
    this.debuggers.put(debugger.getId(), debugger);
  }

  /**
   * Unregisters the specified debugger.
   * 
   * @param debugger The debugger instance to deregister from this controller.
   */
  public synchronized void unregisterDebugger(ScriptDebuggerImpl debugger)
  {
    // Called when the top-level frame exits. After this, commands to the id return false and
    // queries return null.
    this.debuggers.remove(debugger.getId());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized ScriptThreadIdentifier[] getScriptThreads()
  {
    // A snapshot of the debuggers registered at the time of the call. Threads that start later are
    // not included.
    ArrayList<ScriptThreadIdentifier> ids = new ArrayList<ScriptThreadIdentifier>();
    for (ScriptDebuggerImpl debugger : debuggers.values())
    {
      ids.add(debugger.getDebuggerId());
    }
    return ids.toArray(new ScriptThreadIdentifier[ids.size()]);
  }

  /**
   * Adds a breakpoint.
   * <p>
   * Note that script breakpoints are always set based on the script file name (relative to the scripts path if under
   * that path).
   * 
   * @param cartridgeName The cartridge name.
   * @param fileName The script file name relative to the scripts base path (e.g. "onBasket.js").
   * @param lineNumber The line number.
   */
  @Override
  public synchronized void addBreakpoint(String cartridgeName, String fileName, int lineNumber)
  {
    Breakpoint bp = new Breakpoint();
    bp.cartridgeName = cartridgeName;
    bp.fileName = fileName;
    bp.lineNumber = lineNumber;

    // we ignore duplicates
    if (!breakpoints.contains(bp))
    {
      log.debug("add breakpoint called for " + bp.toString());
      breakpoints.add(bp);
    }
  }

  /**
   * Clears a specific the breakpoint.
   * <p>
   * Note that script breakpoints are always set based on the script file name (relative to the scripts path if under
   * that path).
   * 
   * @param cartridgeName The cartridge name.
   * @param fileName The script file name relative to the scripts base path (e.g. "onBasket.js").
   * @param lineNumber The line number.
   */
  @Override
  public synchronized void clearBreakpoint(String cartridgeName, String fileName, int lineNumber)
  {
    Breakpoint bp = new Breakpoint();
    bp.cartridgeName = cartridgeName;
    bp.fileName = fileName;
    bp.lineNumber = lineNumber;

    log.debug("clear breakpoint called for " + bp.toString());
    // Because duplicates are never added, this removes the single matching entry. It does nothing
    // if no entry matches.
    breakpoints.remove(bp);
  }

  @Override
  public synchronized void setBreakOnException(boolean flag)
  {
    this.stopOnException = flag;
  }

  @Override
  public synchronized void setBreakOnEnter(boolean flag)
  {
    this.stopOnEnter = flag;
  }

  @Override
  public synchronized void clearAllBreakpoints()
  {
    breakpoints.clear();
  }

  @Override
  public synchronized boolean hasHalted(int id)
  {
    ScriptDebuggerImpl debugger = debuggers.get(id);
    if (debugger != null)
    {
      return debugger.isHalted();
    }
    return false;
  }

  @Override
  public synchronized ScriptFrame getCurrentPosition(int id)
  {
    ScriptDebuggerImpl debugger = debuggers.get(id);
    if (debugger != null && debugger.isHalted())
    {
      return debugger.currentFrame;
    }

    return null;
  }
  
  @Override
  public synchronized Throwable getCurrentExceptionObject(int id)
  {
    ScriptDebuggerImpl debugger = debuggers.get(id);
    if (debugger != null && debugger.isHalted())
    {
      // Non-null only when the halt came from onExceptionThrown. waitOnCommand clears it when
      // execution resumes.
      return debugger.currentFrame.exception;
    }

    return null;
  }

  @Override
  public synchronized ScriptFrame[] getCurrentStack(int id)
  {
    ScriptDebuggerImpl debugger = debuggers.get(id);
    if (debugger != null && debugger.isHalted())
    {
      ArrayList<ScriptFrame> stack = new ArrayList<ScriptFrame>();
      // Index 0 is the innermost frame and the last entry is the top-level frame. doEvalCmd uses
      // the same order for frameIndex.
      ScriptDebuggerImpl.ScriptFrameImpl frame = debugger.currentFrame;
      while (frame != null)
      {
        stack.add(frame);
        frame = frame.parentFrame;
      }

      return stack.toArray(new ScriptFrame[stack.size()]);
    }
    return null;
  }

  synchronized boolean getBreakOnException()
  {
    return this.stopOnException;
  }

  synchronized boolean getBreakOnEnter()
  {
    return this.stopOnEnter;
  }

  /**
   * Checks if there is a breakpoint set at the specified location.
   * 
   * @param location The location.
   * 
   * @return true if there is a breakpoint at location.
   */
  synchronized boolean atBreakpoint(ScriptDebuggerImpl.LocationImpl location)
  {
    // Called on each line change that no step, suspend or step-over condition has already handled.
    for (Breakpoint bp : breakpoints)
    {
      if (bp.atBreakpoint(location))
      {
        log.debug("found breakpoint at " + bp.toString());
        return true;
      }
    }
    return false;
  }

  @Override
  public synchronized boolean sendCommand(int id, int cmd)
  {
    ScriptDebuggerImpl debugger = debuggers.get(id);
    if (debugger != null)
    {
      return debugger.doCommand(cmd);
    }
    return false;
  }

  /**
   * A breakpoint.
   */
  public static class Breakpoint
  {
    /**
     * Name of the cartridge.
     */
    String cartridgeName;
    /**
     * File nam.
     */
    String fileName;
    /**
     * Line number.
     */
    int lineNumber;

    /**
     * Scripts path, steriped of breakpoin filenames.
     */
    private static final String scriptsPath = "cartridge/scripts/";

    @Override
    public boolean equals(Object object)
    {
      if (object instanceof Breakpoint)
      {
        Breakpoint obj = (Breakpoint) object;
        // The field-by-field comparison that addBreakpoint uses to detect duplicates.
        return ((cartridgeName != null ? cartridgeName.equals(obj.cartridgeName) : obj.cartridgeName == null) &&
        (fileName != null ? fileName.equals(obj.fileName) : obj.fileName == null) &&
        lineNumber == obj.lineNumber);
      }
      return false;
    }

    @Override
    public int hashCode()
    {
      // Equal breakpoints always produce equal values, consistent with equals.
      return 13 * (cartridgeName.hashCode()) + 17 * (fileName.hashCode()) + 19 * (lineNumber);
    }

    /**
     * Checks if there is a breakpoint at the specified location.
     * 
     * @param location The location.
     * 
     * @return true if there is a breakpoint at location.
     */
    public boolean atBreakpoint(ScriptDebuggerImpl.LocationImpl location)
    {
      // Only the location's file name is normalized. A stored breakpoint file name must already be
      // relative to the scripts path to match.
      return cartridgeName.equals(location.cartridgeName) &&
             fileName.equals(transformFileName(location.fileName)) &&
             lineNumber == location.lineNumber;
    }

    /**
     * Includes the specified filename with stripped 'cartridge/scripts' path.
     * 
     * @param file A filename
     * 
     * @return Stripped filename.
     */
    private String transformFileName(String file)
    {
      String returnFile = file;

      // The prefix test is case-insensitive, so "Cartridge/Scripts/a.js" becomes "a.js". Only one
      // leading prefix is removed.
      if (file != null && (file.toLowerCase().startsWith(scriptsPath)))
      {
        returnFile = file.substring(scriptsPath.length());
      }
      
      // Example: "util/../lib/a.js" resolves to "cartridge/scripts/lib/a.js", which is then
      // stripped to "lib/a.js".
      returnFile = transformRelativePaths(returnFile);

      return returnFile;
    }

    /**
     * Returns a file path relative to the cartridge/scripts/ directory of the current cartridge
     * 
     * @param scriptPath The relative search path of the script
     * @return The adjusted path
     */
    private String transformRelativePaths(String scriptPath)
    {
      String returnString = scriptPath;
      
      // A null path throws here and is caught below, so null is returned and no breakpoint
      // matches.
      try
      {
        // split the path into the script file and its directory path
        int idx = scriptPath.lastIndexOf("/");
        // A path without "/" is returned unchanged.
        if (idx >= 0)
        {
          String scriptFile;
          
          scriptFile = scriptPath.substring(idx+1);
          String dirPath = scriptPath.substring(0, idx);

          // resolve a relative directory path and strip all the "./" and "../" tokens
          if (dirPath.contains(".") || dirPath.contains(".."))
          {
            Stack<String> stack = new Stack<String>();
            // The stack is seeded with the scripts directory so that ".." can climb above it. The
            // result then keeps its "cartridge/..." form and is not stripped.
            stack.push("cartridge");
            stack.push("scripts");
            StringTokenizer st = new StringTokenizer(dirPath, "/");
            while (st.hasMoreTokens())
            {
              String token = st.nextToken();
              if (token.equals("."))   // do nothing
                ;
              else if (token.equals(".."))
              {
                // Extra ".." tokens beyond the root are ignored instead of failing.
                if (!stack.isEmpty())
                  stack.pop();
              } 
              else
                stack.push(token);
            }
            
            stack.push(scriptFile);
            
            // now build relative path
            int size = stack.size();
            String relPath = "";
            for (int i=0; i<size; i++)
            {
              if (i!=0)
              {
                relPath += "/";
              }
              relPath += stack.get(i);
            }
            
            // The prefix is stripped only when the resolved path stays inside the scripts
            // directory.
            if (relPath.startsWith(scriptsPath))
            {
              relPath = relPath.substring(scriptsPath.length());
            }
            
            returnString = relPath;
          }
        } // if contains '/' 
      } // try
      catch (Throwable t)
      {
        log.debug("Could not transform relative path: " + scriptPath , t);
      }
      
      return returnString;
    }

    public String toString()
    {
      return cartridgeName + ":" + fileName + "#" + lineNumber;
    }
  }
}
