/*
 * Drives the engine's script debugger the way a debugging client would. Each test writes SCRIPT
 * into cartridge "app" and switches debugging on. It then starts a worker thread that opens a
 * storefront activity and calls a script function. Meanwhile the test thread polls the debugger
 * controller: it waits for a halt at a given function and line, sends step, run, suspend and
 * terminate commands, and evaluates expressions in stack frames. finish joins the worker and
 * returns what the job returned, while error holds whatever the job threw. The after-method clears
 * breakpoints and break flags and terminates any script thread that is still alive.
 */
package com.dralelor.core.script.internal.debugger;

import static com.dralelor.core.script.capi.debugger.ScriptDebugController.CMD_RUN;
import static com.dralelor.core.script.capi.debugger.ScriptDebugController.CMD_STEP_INTO;
import static com.dralelor.core.script.capi.debugger.ScriptDebugController.CMD_STEP_NEXT;
import static com.dralelor.core.script.capi.debugger.ScriptDebugController.CMD_STEP_OUT;
import static com.dralelor.core.script.capi.debugger.ScriptDebugController.CMD_SUSPEND;
import static com.dralelor.core.script.capi.debugger.ScriptDebugController.CMD_TERMINATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dralelor.core.activity.ActivityType;
import com.dralelor.core.script.EngineTestCase;
import com.dralelor.core.script.capi.EvalScope;
import com.dralelor.core.script.capi.ScriptLoader;
import com.dralelor.core.script.capi.debugger.ScriptDebugController;
import com.dralelor.core.script.capi.debugger.ScriptFrame;
import com.dralelor.core.script.capi.debugger.ScriptLocation;
import com.dralelor.core.script.capi.debugger.ScriptThreadIdentifier;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.Script;

/**
 * Debugs scripts as a client does: the script runs through the engine in its own activity on a second thread, the
 * test drives it through the engine's debugger controller.
 */
public class ScriptDebuggerTest extends EngineTestCase
{
    /**
     * The trailing numbers mark source lines, so the breakpoint and awaitAt line numbers in the
     * tests can be read off directly; editing the script shifts all of them. main returns 'one' +
     * (1 + 2) * 2, which is "one6".
     */
    private static final String SCRIPT = "// debugged by ScriptDebuggerTest\n" // 1
                    + "function add(x, y) {\n" // 2
                    + "    var sum = x + y;\n" // 3
                    + "    return sum;\n" // 4
                    + "}\n" // 5
                    + "function main() {\n" // 6
                    + "    var a = 'one';\n" // 7
                    + "    var o = { name: 'box', size: 'big' };\n" // 8
                    + "    var b = add(1, 2);\n" // 9
                    + "    var c = b * 2;\n" // 10
                    + "    return a + c;\n" // 11
                    + "}\n" // 12
                    + "function fail() {\n" // 13
                    + "    var why = 'bad';\n" // 14
                    + "    throw new Error(why);\n" // 15
                    + "}\n" // 16
                    + "function loop() {\n" // 17
                    + "    var n = 0;\n" // 18
                    + "    while (true) {\n" // 19
                    + "        n++;\n" // 20
                    + "    }\n" // 21
                    + "}\n";

    /**
     * Fetched only after debugging is switched on. The last test expects the engine to return null
     * for it once debugging is off.
     */
    private ScriptDebugController debugger;

    private Thread worker;

    /**
     * Written on the worker thread and read on the test thread. The write happens after the join
     * in finish, and also while the worker may still be running, for the failure message in
     * awaitAt.
     */
    private volatile Object result;

    private volatile Throwable error;

    @Before
    public void startDebugging() throws Exception
    {
        // The file sits at cartridge/scripts/dbg.js under "app". Breakpoints name it only as
        // dbg.js, while locations report the full relative path.
        write("app/cartridge/scripts/dbg.js", SCRIPT);
        engine.setDebugging(true);
        debugger = engine.getDebuggerController();
    }

    @After
    public void stopDebugging() throws InterruptedException
    {
        try
        {
            debugger.clearAllBreakpoints();
            debugger.setBreakOnEnter(false);
            debugger.setBreakOnException(false);
            // Up to 100 rounds of 50 ms each, about five seconds in all. Each round sends
            // terminate to every script thread and waits for the worker; the loop ends as soon as
            // the worker is dead. Without this, a test that fails while the script is halted would
            // leave the worker blocked.
            for (int i = 0; worker != null && worker.isAlive() && i < 100; i++)
            {
                for (ScriptThreadIdentifier thread : debugger.getScriptThreads())
                {
                    debugger.sendCommand(thread.getId(), CMD_TERMINATE);
                }
                worker.join(50);
            }
        }
        finally
        {
            // Placed in finally so debugging is switched off even when the cleanup above throws.
            engine.setDebugging(false);
        }
    }

    @Test(timeout = 30000)
    public void breakpointHaltsAndClientStepsEvaluatesAndRuns() throws Exception
    {
        debugger.addBreakpoint("app", "dbg.js", 7);
        call("main");

        // Only one script thread is running, and it must be the one that halted.
        int id = awaitAt("main()", 7);
        ScriptThreadIdentifier[] threads = debugger.getScriptThreads();
        assertEquals(1, threads.length);
        assertEquals(id, threads[0].getId());
        assertTrue(debugger.hasHalted(id));
        ScriptLocation at = debugger.getCurrentPosition(id).getLocation();
        assertEquals("app", at.getCartridgeName());
        assertEquals("cartridge/scripts/dbg.js", at.getFileName());

        debugger.sendCommand(id, CMD_STEP_NEXT);
        awaitAt("main()", 8);
        // The result is a list of [name, value, type] triples, and frame 0 is the innermost frame.
        assertEquals(Arrays.asList(Arrays.asList("a", "one", "String")), debugger.evaluateExpression(id, 0, "a", false));

        debugger.sendCommand(id, CMD_STEP_NEXT);
        awaitAt("main()", 9);
        debugger.sendCommand(id, CMD_STEP_INTO);
        awaitAt("add()", 2);
        ScriptFrame[] stack = debugger.getCurrentStack(id);
        assertEquals("app:cartridge/scripts/dbg.js:add()#2 app:cartridge/scripts/dbg.js:main()#9",
                        stack[0].getLocation() + " " + stack[1].getLocation());
        // Frame 1 is main's frame, where o lives. With the flag true, o is expanded into one
        // triple per property; with the flag false, a single triple is returned for the expression
        // itself.
        assertEquals(Arrays.asList(Arrays.asList("name", "box", "String"), Arrays.asList("size", "big", "String")),
                        debugger.evaluateExpression(id, 1, "o", true));
        assertEquals(Arrays.asList(Arrays.asList("name", "box", "String")),
                        debugger.evaluateExpression(id, 1, "o.name", false));
        // o.name is a string with no property named first, so the value comes back as
        // "unresolved".
        assertEquals(Arrays.asList(Arrays.asList("first", "unresolved", "String")),
                        debugger.evaluateExpression(id, 1, "o.name.first", false));
        // Script numbers are doubles, so the argument 1 is shown as "1.0".
        assertEquals(Arrays.asList(Arrays.asList("x", "1.0", "String")), debugger.evaluateExpression(id, 0, "x", false));

        debugger.sendCommand(id, CMD_STEP_OUT);
        awaitAt("main()", 10);
        debugger.sendCommand(id, CMD_RUN);
        // After RUN the call completes, and the finished script thread is no longer listed.
        assertEquals("one6", finish());
        assertEquals(0, debugger.getScriptThreads().length);
    }

    @Test(timeout = 30000)
    public void suspendHaltsRunningScriptAndTerminateEndsIt() throws Exception
    {
        call("loop");
        int id = -1;
        // loop has no breakpoints, so SUSPEND is sent to every listed thread over and over, for up
        // to 10 seconds, until one of them reports that it has halted. Right after the call, the
        // thread may not be listed yet.
        for (long end = System.currentTimeMillis() + 10000; id < 0 && System.currentTimeMillis() < end;)
        {
            for (ScriptThreadIdentifier thread : debugger.getScriptThreads())
            {
                debugger.sendCommand(thread.getId(), CMD_SUSPEND);
                id = debugger.hasHalted(thread.getId()) ? thread.getId() : id;
            }
            Thread.sleep(10);
        }
        assertTrue("not suspended", id >= 0);
        assertEquals("loop()", debugger.getCurrentPosition(id).getLocation().getFunctionName());
        // n is a local variable of loop, and evaluating it while halted returns a List.
        assertTrue(debugger.evaluateExpression(id, 0, "n", false) instanceof List);
        debugger.sendCommand(id, CMD_RUN);
        while (debugger.hasHalted(id))
        {
            Thread.sleep(10);
        }
        // Evaluated while the script is running, the result is null. A non-null result would be a
        // value left over from the evaluation at the halt.
        assertNull("result of an earlier evaluation", debugger.evaluateExpression(id, 0, "n", false));
        // Suspends the script again and waits for the halt, so that terminate is sent to a halted
        // thread.
        debugger.sendCommand(id, CMD_SUSPEND);
        while (!debugger.hasHalted(id))
        {
            Thread.sleep(10);
        }

        debugger.sendCommand(id, CMD_TERMINATE);
        finish();
        // Terminate reaches the worker as a ScriptDebuggerTerminate carrying this message.
        assertTrue(String.valueOf(error), error instanceof ScriptDebuggerImpl.ScriptDebuggerTerminate);
        assertEquals("Script debugger terminated execution.", error.getMessage());
    }

    @Test(timeout = 30000)
    public void breakOnExceptionHaltsInFrameThatThrows() throws Exception
    {
        debugger.setBreakOnException(true);
        call("fail");

        int id = awaitAt("fail()", 15);
        Throwable thrown = debugger.getCurrentExceptionObject(id);
        assertTrue(String.valueOf(thrown), thrown instanceof JavaScriptException);
        assertTrue(thrown.getMessage(), thrown.getMessage().contains("bad"));

        debugger.sendCommand(id, CMD_RUN);
        finish();
        // After RUN the exception propagates out of callFunction and ends up in error.
        assertTrue(String.valueOf(error), error instanceof JavaScriptException);
    }

    @Test(timeout = 30000)
    public void breakOnEnterHaltsOnFirstLine() throws Exception
    {
        debugger.setBreakOnEnter(true);
        call("main");

        int id = awaitAt("main()", 6);
        // Turned off before resuming, so only this first halt is part of the test.
        debugger.setBreakOnEnter(false);
        debugger.sendCommand(id, CMD_RUN);
        assertEquals("one6", finish());
    }

    @Test(timeout = 30000)
    public void clearedBreakpointsLetScriptRunThrough() throws Exception
    {
        debugger.addBreakpoint("app", "dbg.js", 3);
        debugger.addBreakpoint("app", "dbg.js", 7);
        debugger.addBreakpoint("app", "dbg.js", 8);
        debugger.clearBreakpoint("app", "dbg.js", 7);
        call("main");

        int id = awaitAt("main()", 8);
        debugger.clearAllBreakpoints();
        debugger.sendCommand(id, CMD_RUN);
        assertEquals("one6", finish());
    }

    @Test(timeout = 30000)
    public void debuggingOffRunsScriptsOptimisedAgain() throws Exception
    {
        // Forty statements that add 0 through 39, which sums to 780.
        final StringBuilder source = new StringBuilder("var s = 0;\n");
        for (int i = 0; i < 40; i++)
        {
            source.append("s += ").append(i).append(";\n");
        }
        Callable<Object> compile = new Callable<Object>()
        {
            public Object call()
            {
                EvalScope scope = scope();
                // A debuggable view on the compiled script shows it was compiled for debugging.
                // Its absence after debugging is switched off shows it was compiled in optimised
                // form again.
                Script script = scope.compile(source.toString(), "app:long.js");
                return Arrays.asList(((NativeFunction) script).getDebuggableView() != null, scope.eval(script));
            }
        };
        onScriptThread(compile);
        assertEquals(Arrays.asList(true, 780.0), finish());

        engine.setDebugging(false);
        // Once debugging is off, the engine has no controller.
        assertNull(engine.getDebuggerController());
        onScriptThread(compile);
        assertEquals(Arrays.asList(false, 780.0), finish());
        call("main");
        assertEquals("one6", finish());
    }

    /**
     * Calls a function of the script through the script loader on the script thread.
     */
    private void call(final String function)
    {
        onScriptThread(new Callable<Object>()
        {
            public Object call()
            {
                // Called with a null first argument, the same way ScriptLoaderTest calls it.
                return new ScriptLoader("app", "cartridge/scripts/dbg.js").callFunction(null, env, function);
            }
        });
    }

    private void onScriptThread(final Callable<Object> job)
    {
        // Cleared so that the previous job's outcome cannot be mistaken for this job's.
        result = null;
        error = null;
        worker = new Thread("script")
        {
            public void run()
            {
                // The script runs inside an activity. endActivity sits in finally so the activity
                // always closes, and Throwable is caught so that terminate signals and assertion
                // errors end up in error.
                kernel.beginActivity(ActivityType.STOREFRONT);
                try
                {
                    result = job.call();
                }
                catch (Throwable t)
                {
                    error = t;
                }
                finally
                {
                    kernel.endActivity();
                }
            }
        };
        worker.start();
    }

    private Object finish() throws InterruptedException
    {
        // Waits up to 10 seconds, and fails if the worker is still running after that.
        worker.join(10000);
        assertFalse(worker.isAlive());
        return result;
    }

    /**
     * Waits until a script thread halts in the function at the line, and returns its id.
     */
    private int awaitAt(String function, int line) throws InterruptedException
    {
        String last = null;
        // Polls every 10 ms for up to 10 seconds. Threads without a current position are skipped,
        // and last keeps the most recent location for the failure message.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10))
        {
            for (ScriptThreadIdentifier thread : debugger.getScriptThreads())
            {
                ScriptFrame frame = debugger.getCurrentPosition(thread.getId());
                if (frame != null)
                {
                    ScriptLocation at = frame.getLocation();
                    last = at.toString();
                    if (function.equals(at.getFunctionName()) && line == at.getLineNumber())
                    {
                        return thread.getId();
                    }
                }
            }
        }
        fail("not halted at " + function + "#" + line + ", last at " + last + ", error " + error);
        // fail always throws, but the method still needs a return statement to compile.
        return -1;
    }
}
