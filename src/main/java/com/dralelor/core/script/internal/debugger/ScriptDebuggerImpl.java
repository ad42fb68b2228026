package com.dralelor.core.script.internal.debugger;

import static com.dralelor.core.script.capi.debugger.ScriptDebugController.CMD_EVAL;
import static com.dralelor.core.script.capi.debugger.ScriptDebugController.CMD_PING;
import static com.dralelor.core.script.capi.debugger.ScriptDebugController.CMD_RUN;
import static com.dralelor.core.script.capi.debugger.ScriptDebugController.CMD_STEP_INTO;
import static com.dralelor.core.script.capi.debugger.ScriptDebugController.CMD_STEP_NEXT;
import static com.dralelor.core.script.capi.debugger.ScriptDebugController.CMD_STEP_OUT;
import static com.dralelor.core.script.capi.debugger.ScriptDebugController.CMD_STEP_OVER;
import static com.dralelor.core.script.capi.debugger.ScriptDebugController.CMD_SUSPEND;
import static com.dralelor.core.script.capi.debugger.ScriptDebugController.CMD_TERMINATE;

import com.dralelor.core.script.capi.debugger.ScriptFrame;
import com.dralelor.core.script.capi.debugger.ScriptLocation;
import com.dralelor.core.script.capi.debugger.ScriptThreadIdentifier;
import com.dralelor.core.script.util.ContextUtil;
import com.dralelor.kernel.logging.KernelLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.debug.DebugFrame;
import org.mozilla.javascript.debug.DebuggableScript;
import org.mozilla.javascript.debug.Debugger;

/**
 * A script/java breakpoints debugger.
 * 
 */
public class ScriptDebuggerImpl
  implements Debugger
{
  /** Internal command wait id. */
  public static final int CMD_WAIT_ON_COMMAND = -1;

  private final ScriptDebugControllerImpl controller;
  private final int id;
  private String topLevelName;
  /**
   * Written by client threads in doCommand and read by the script thread in the frame callbacks.
   */
  volatile int cmd = CMD_RUN;
  ScriptFrameImpl currentFrame;
  private volatile boolean isHalted;
  /**
   * onContinue and evalCompleted share this lock. doEvalCmd reacquires it while waitOnCommand
   * already holds it, which a ReentrantLock allows.
   */
  private final Lock commandLock;
  private final Condition onContinue;
  private final Condition evalCompleted;
  private int frameIndex;
  private String expression;
  private Object expressionResult;
  private boolean expressionObjectMembers = true;

  /**
   * Logger.
   */
  private static Logger log = KernelLogger.getSystemLogger("script.debugger");

  ScriptDebuggerImpl(ScriptDebugControllerImpl controller, int id)
  {
    this.controller = controller;
    this.id = id;
    commandLock = new ReentrantLock();
    onContinue = commandLock.newCondition();
    evalCompleted = commandLock.newCondition();
  }

  /**
   * Sets the evaluation request parameters.
   * 
   * @param frameIndex The frame index in the stack backtrace.
   * @param expression The expression to be evaluated.
   * @param getObjectMembers Whether the result of evaluation is a Scriptable instance and the list of object members
   *          should be returned.
   */
  public void setExpressionRequest(int frameIndex, String expression, boolean getObjectMembers)
  {
    this.frameIndex = frameIndex;
    this.expression = expression;
    this.expressionObjectMembers = getObjectMembers;
  }

  /**
   * Gets the result of the evaluation request.
   * 
   * @return result The result to be displayed by the debugger client.
   */
  public Object getExpressionResult()
  {
    // dangerous situation is possible that cmd_eval could have taken place before the thread goes into wait mode
    // inside the suspend command implementation so we must be prepared that expression evaluation result may be
    // available already
    commandLock.lock();
    try
    {
      // doCommand(CMD_EVAL) resets the result to null, so a non-null value belongs to the current
      // request. Each wait is bounded to 10 seconds.
      while (expressionResult == null)
      {
        try
        {
          if (!evalCompleted.await(10L, TimeUnit.SECONDS))
          {
            // The timeout is returned as the result value and not thrown. The script thread may
            // still be halted.
            return new TimeoutException("Expression evaluation timed out.");
          }
        }
        catch (InterruptedException iexc)
        {
          Thread.currentThread().interrupt();
          return iexc;
        }
      }
    } 
    finally
    {
      commandLock.unlock();
    }
   
    return expressionResult;
  }

  /**
   * Called upon receiving a CMD_EVAL command and an appropriate expression request parameters have been set. In this
   * case the expression is evaluated in the scope of the frame specified. The result is set so that it can be returned
   * back to the debugger client.
   */
  private void doEvalCmd()
  {
    // Runs on the script thread inside waitOnCommand, so the frame chain cannot change during
    // evaluation.
    commandLock.lock();
    try
    {
      ScriptFrameImpl frame = null;
      ArrayList<ScriptFrameImpl> stack = new ArrayList<ScriptFrameImpl>();
      frame = currentFrame;

      // build complete stack
      while (frame != null)
      {
        stack.add(frame);
        frame = frame.parentFrame;
      }

      // frame index specified (from client), then select as appropriate otherwise just use current frame
      if (frameIndex >= 0)
      {
        // An index past the stack depth throws; the catch below returns that as the result.
        frame = stack.get(frameIndex);
      }
      else
      {
        frame = currentFrame;
      }

      // evaluate expression
      expressionResult = new ArrayList<String>();
      // An empty expression lists every value in the frame's scope.
      if (expression == null || expression.isEmpty())
      {
        // get values for scriptable
        expressionResult = ScriptExpressionUtil.getScriptableValues(frame.scope);
      }
      else
      {
        // try a value object
        Object value = ScriptExpressionUtil.getValue(frame, expression);
        if (value != null && value instanceof Scriptable)
        {
          if (expressionObjectMembers)
          {
            expressionResult = ScriptExpressionUtil.getScriptableValues((Scriptable) value);
          }
          else
          {
            // split subexpr.x.y
            String subexpr = ScriptExpressionUtil.getExpressionTarget(expression);
            List<String> list = ScriptExpressionUtil.processValue(subexpr, value);
            List<List<String>> values = new ArrayList<List<String>>();
            if (list != null)
            {
              values.add(list);
            }
            expressionResult = values;
          }
        }
        else
        {
          String subexpr = ScriptExpressionUtil.getExpressionTarget(expression);
          List<String> list = ScriptExpressionUtil.processValue(subexpr, value);
          List<List<String>> values = new ArrayList<List<String>>();
          if (list != null)
          {
            values.add(list);
          }
          expressionResult = values;
        }
      }
    } 
    catch (Throwable t)
    {
      // Any failure becomes the result, so the waiting client receives it instead of timing out.
      expressionResult = t;
    }
    finally
    {
      try
      {
        // Signalled in finally so that the waiter wakes even if evaluation failed.
        evalCompleted.signal();
      }
      finally
      {
        commandLock.unlock();
      }
    }
  }


  /**
   * Gets the id of this debugger.
   * 
   * @return id
   */
  public int getId()
  {
    return id;
  }

  /**
   * Gets the debugger id.
   * 
   * @return The debugger id as a ScriptThreadIdentifer instance.
   */
  public DebuggerId getDebuggerId()
  {
    return new DebuggerId(this.id, topLevelName);

  }

  /**
   * Gets the toplevel script name associated with this debugger.
   * 
   * @return name
   */
  public String getTopLevelName()
  {
    return topLevelName;
  }

  /**
   * Indicates whether this debugger is halted as a result of e.g. a breakpoint.
   * 
   * @return boolean result
   */
  public synchronized boolean isHalted()
  {
    return isHalted;
  }

  /**
   * Gets the frame by Context and a Script or Function.
   * 
   * @param cx The script Context.
   * @param fnOrScript The function or script.
   * 
   * @return The frame.
   */
  @Override

  public DebugFrame getFrame(Context cx, DebuggableScript fnOrScript)
  {
    LocationImpl location = new LocationImpl();
    // Function names become "name()" or "-anonymous-()". Scripts are named "-toplevel-".
    if (fnOrScript.isFunction())
    {
      location.functionName = (fnOrScript.getFunctionName());
      if (location.functionName == null || location.functionName.length() == 0)
      {
        location.functionName = "-anonymous-";
      }
      location.functionName += "()";
    }
    else
    {
      location.functionName = "-toplevel-";
    }

    String source = fnOrScript.getSourceName();
    // Example: "app:lib/a.js" gives cartridge "app" and file "lib/a.js".
    // "app/cartridge/scripts/a.js" gives "app" and "cartridge/scripts/a.js". A source name without
    // either separator gets an empty cartridge, and a null source leaves both null.
    int colon = source != null ? source.indexOf(':') : -1;
    if (colon > 0)
    {
      location.cartridgeName = (source.substring(0, colon));
      location.fileName = (source.substring(colon + 1));
    }
    else if( source != null && source.indexOf("/") > 0 )
    {
    	location.cartridgeName = source.substring(0, source.indexOf("/"));
    	location.fileName = (source.substring(source.indexOf("/")+1));    	
    }
    else if( source != null )
    {
    	location.cartridgeName = "";
        location.fileName = (source);
    }

    // Only the outermost frame names the thread.
    if (currentFrame == null)
    {
      this.topLevelName = source + "|" + location.functionName;
    }
    // The new frame becomes current. onExit restores its parent.
    currentFrame = new ScriptFrameImpl(currentFrame, location);
    return currentFrame;
  }

  /**
   * Empty method - currently no action taken upon compilation.
   * <p>
   * {@inheritDoc}
   */
  @Override
  public void handleCompilationDone(Context cx, DebuggableScript fnOrScript, String source)
  {
  }

  /**
   * Executes a supply command.
   * 
   * @param nextCmd The command.
   * 
   * @return A boolean value indicating whether this command could have been executed.
   */
  boolean doCommand(int nextCmd)
  {
    log.debug("next command " + nextCmd);
    commandLock.lock();

    boolean returnVal = false;
    try
    {
      // A suspend sent while running takes effect at the next line change. If the debugger is
      // already halted, the suspend is stored but nothing is signalled, so it stays halted.
      if (nextCmd == CMD_SUSPEND)
      {
        // can always suspend
        cmd = nextCmd;
        returnVal = true;
      }
      else if (this.isHalted)
      {
        // note: resume of called in onLineChange at new location, so do actual command processing
        // that would happen at debugger stop
        switch (nextCmd)
        {
          case CMD_RUN:
            cmd = nextCmd;
            break;
          case CMD_TERMINATE:
            cmd = nextCmd;
            break;
          case CMD_STEP_NEXT:
            cmd = nextCmd;
            break;
          // At the top-level frame there is no caller to return to, so the debugger simply runs.
          case CMD_STEP_OUT:
            // do this if its not parent level otherwise, simply run
            if (currentFrame.parentFrame == null)
            {
              cmd = CMD_RUN;
            }
            else
            {
              cmd = nextCmd;
            }
            break;

          // Step over resumes in run mode and stops at the next line of this frame. onExit passes
          // the flag to the caller if the frame returns first.
          case CMD_STEP_OVER:
            currentFrame.stopOver = true;
            cmd = CMD_RUN;
            break;

          case CMD_STEP_INTO:
            cmd = nextCmd;
            break;

          case CMD_PING:
            cmd = nextCmd;
            break;

          case CMD_EVAL:
            // Clears the previous result so getExpressionResult waits for this evaluation.
            expressionResult = null;
            cmd = nextCmd;
            break;

          default:
            // Thrown on the client's thread. The lock is released by the finally block.
            throw new ScriptDebuggerTerminate("Unknown debuger command.");
        }

        // Wakes the script thread blocked in waitOnCommand.
        onContinue.signal();
        returnVal = true;
      }
    }
    finally
    {
      commandLock.unlock();
    }

    return returnVal;
  }

  /**
   * Waits for the client command to be received.
   */
  private void waitOnCommand()
  {
    commandLock.lock();
    isHalted = true;
    // Clears the step-over mark so the following lines do not halt again unless another step is
    // requested.
    currentFrame.stopOver = false;

    try
    {
      do
      {
        log.debug("waiting on command " + cmd);
        // Reset before every wait, so a wakeup without a new command, a ping or an evaluation
        // keeps the thread halted.
        cmd = CMD_WAIT_ON_COMMAND;

        // this is workaround to handle debugger clients that disappear
        // like tomcat shutdown or IDE client has terminated ungracefully
        // if no command has been sent within timeout period, then disable debugging
        // on the scriptcontext factory and terminate the script execution.
        if (!this.onContinue.await(1L, TimeUnit.MINUTES))
        {
          ContextUtil.safeGetScriptContext().getScriptContextFactory().setDebugging(false);
          throw new ScriptDebuggerTerminate("Script debugger halted: client inactivity timeout value exceeded");
        }

        // if cmd eval handle it and do not interrupt execution
        if (cmd == CMD_EVAL)
        {
          // perform evaluation
          doEvalCmd();
        }
      }
      while (cmd == CMD_PING || cmd == CMD_EVAL || cmd == CMD_WAIT_ON_COMMAND);
    }
    catch (InterruptedException iexc)
    {
      Thread.currentThread().interrupt();
      throw new ScriptDebuggerTerminate("Script debugger halted: thread interrupted");
    }
    finally
    {
      // when resuming, make sure any pending exception is removed
      currentFrame.exception = null;

      log.debug("continuing script execution");
      // Runs even when termination is thrown, so the debugger never stays marked as halted.
      isHalted = false;
      commandLock.unlock();
    }
  }

  /**
   * Error to indicate that the script was terminated by the debugger.
   */
  public static class ScriptDebuggerTerminate
    extends Error
  {
    private static final long serialVersionUID = 2530694761944287144L;

    /**
     * Parameterized constructor.
     * 
     * @param msg The message.
     */

    public ScriptDebuggerTerminate(String msg)
    {
      super(msg);
    }
  }

  /**
   * A debugger location
   * <p>
   */
  public static class LocationImpl
    implements ScriptLocation
  {

    /**
     * Name of the cartridge.
     */
    String cartridgeName = null;
    /**
     * Name of the file.
     */
    String fileName = null;
    /**
     * Name of the function.
     */
    String functionName = null;
    /**
     * Line number.
     */
    int lineNumber = -1;

    @Override
    public String getCartridgeName()
    {
      return cartridgeName;
    }

    @Override
    public String getFileName()
    {
      return fileName;
    }

    @Override
    public String getFunctionName()
    {
      return functionName;
    }

    @Override
    public int getLineNumber()
    {
      return lineNumber;
    }

    public static String toString(LocationImpl[] locations)
    {
      StringBuilder builder = new StringBuilder();
      for (LocationImpl l : locations)
      {
        builder.append(l.toString());
      }
      return builder.toString();
    }

    @Override

    public String toString()
    {
      return cartridgeName + ":" + fileName + ":" + functionName + "#" + lineNumber;
    }
  }

  /**
   * A debugger frame.
   * <p>
   */
  public class ScriptFrameImpl
    implements DebugFrame, ScriptFrame
  {
    ScriptFrameImpl parentFrame;
    LocationImpl location;
    Scriptable scope;
    Throwable exception;
    volatile boolean stopOver = false;

    /**
     * Parameterized constructor.
     * 
     * @param parent The parent.
     * @param location The location.
     */
    public ScriptFrameImpl(ScriptFrameImpl parent, LocationImpl location)
    {
      parentFrame = parent;
      this.location = location;
    }

    @Override
    public Throwable getException()
    {
      return exception;
    }

    @Override
    public ScriptLocation getLocation()
    {
      return this.location;
    }

    @Override
    public Scriptable getScope()
    {
      return scope;
    }

    @Override
    public void onDebuggerStatement(Context cx)
    {
      // TODO: Check if we need to handle this with a command but doesn't seem necessary as yet.
    }

    @Override
    public void onEnter(Context cx, Scriptable activation, Scriptable thisObj, Object[] args)
    {
      log.debug("on enter called" + (location != null ? " for " + location.toString() : ""));

      // this is entry to top level
      if (parentFrame == null)
      {
        // The debugger becomes visible to clients only from top-level entry until top-level exit.
        controller.registerDebugger(ScriptDebuggerImpl.this);

        // check if we should wait on step to first statement
        if (controller.getBreakOnEnter())
        {
          // Halts at the first line of the top-level script.
          cmd = CMD_STEP_NEXT;
        }
      }

      // A step into becomes a plain step once inside the new frame, so its first line halts.
      if (cmd == CMD_STEP_INTO)
      {
        cmd = CMD_STEP_NEXT;
      }

      // Stored so that evaluation and getScope use this frame's variables.
      scope = activation;
    }

    @Override
    public void onExit(Context cx, boolean byThrow, Object resultOrException)
    {
      log.debug("on exit called" + (location != null ? " for " + location.toString() : ""));

      // stepping out of a nested frame: stop at the next line of the caller
      if (cmd == CMD_STEP_OUT && parentFrame != null)
      {
        cmd = CMD_STEP_NEXT;
      }

      // handle stop over - set flag of parent if stop over was set for this frame
      boolean doStopOver = currentFrame.stopOver;
      // Pops this frame.
      currentFrame = parentFrame;
      if (doStopOver && currentFrame != null)
      {
        currentFrame.stopOver = doStopOver;
      }

      if (parentFrame == null)
      {
        // returning to top level default to run mode
        cmd = CMD_RUN;
        controller.unregisterDebugger(ScriptDebuggerImpl.this);
      }
    }

    @Override
    public void onExceptionThrown(Context cx, Throwable ex)
    {
      // Without break-on-exception the exception passes through unobserved. Otherwise it is
      // exposed through getCurrentExceptionObject until the script resumes.
      if (controller.getBreakOnException())
      {
        exception = ex;
        waitOnCommand();
      }
    }

    @Override
    public void onLineChange(Context cx, int lineNumber)
    {
      log.debug("line changed to " + lineNumber + " in " + location.toString());
      // Updated before the checks so that breakpoint matching and the reported position use the
      // new line.
      location.lineNumber = (lineNumber);

      // debugger termination?
      if (cmd == CMD_TERMINATE)
      {
        // Thrown on the script thread to abort execution.
        throw new ScriptDebuggerTerminate("Script debugger terminated execution.");
      }

      // if halt request or 'step next' wait
      // otherwise, if at a stop over wait,
      // else if at a breakpoint wait
      if (cmd == CMD_SUSPEND)
      {
        waitOnCommand();
      }
      else if (cmd == CMD_STEP_NEXT)
      {
        waitOnCommand();
      }
      else if (cmd == CMD_STEP_OUT)
      {
        // handle step out by setting stopOver on parent
        if (parentFrame != null)
        {
          parentFrame.stopOver = true;
          cmd = CMD_RUN;
        }
      }
      else if (cmd == CMD_STEP_INTO)
      {
        // the default is to step into current call
        cmd = CMD_STEP_NEXT;
        waitOnCommand();
      }
      else if (stopOver)
      {
        waitOnCommand();
      }
      else if (controller.atBreakpoint(location))
      {
        waitOnCommand();
      }
    }

    @Override
    public String toString()
    {
      return location.toString();
    }
  }

  /**
   * Represents a script debugger internal identifier to be used by the internal manager to reference debugger script
   * threads.
   */
  public static class DebuggerId
    implements ScriptThreadIdentifier
  {
    /**
     * Internal debugger identifier used to reference to script threads.
     */
    private final int id;
    /**
     * Top level script that the debugger is executing.
     */
    private final String topLevelName;

    /**
     * Parameterized constructor.
     * 
     * @param id The internal identifier.
     * @param topLevelName The top level name of the script.
     */
    public DebuggerId(int id, String topLevelName)
    {
      this.id = id;
      this.topLevelName = topLevelName;
    }

    @Override
    public int getId()
    {
      return id;
    }

    @Override
    public String getTopLevelName()
    {
      return topLevelName;
    }
  }
}
