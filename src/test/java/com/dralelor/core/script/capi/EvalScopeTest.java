/*
 * Checks what scripts find in an EvalScope: global helper functions, the properties and methods of
 * a namespace map, imported packages and classes, restriction of objects and time limits. Each
 * test builds scopes on the engine, environment and cartridge folder of EngineTestCase. Tests that
 * change engine defaults (namespace, timeout) or the log level put the old value back in a finally
 * block, so later tests see the defaults again.
 */
package com.dralelor.core.script.capi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dralelor.core.script.EngineTestCase;
import com.dralelor.platform.Log4jLogCallBack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;
import org.mozilla.javascript.RhinoException;

/**
 * Global functions, namespaces and time limits of an {@link EvalScope}.
 */
public class EvalScopeTest extends EngineTestCase
{
    @Test
    public void emptyFollowsEmptyUtil()
    {
        // Zero and a non-empty string count as not empty, while null, undefined, the empty string
        // and an empty list count as empty.
        assertEquals("true,true,true,true,false,false", eval(
                        "[empty(null), empty(undefined), empty(''), empty(new dw.util.ArrayList()), empty('x'), empty(0)].join(',')"));
    }

    @Test
    public void newArrayAndNewNativeArrayCreateJavaArrays()
    {
        EvalScope scope = scope();
        scope.put("type", String.class);
        // With String.class as type, newNativeArray(type, 2) yields a String[2]; the unset slot
        // stays null, and the trailing expression a is the result of eval.
        Object array = scope.eval("var a = newNativeArray(type, 2); a[0] = 'x'; a", "test.js");
        assertArrayEquals(new String[] { "x", null }, (Object[]) array);
        assertEquals(3, ((String[]) scope.eval("newArray(type, 3)", "test.js")).length);
    }

    @Test
    public void traceFormatsIntoTheScriptLog()
    {
        final List<String> messages = new ArrayList<String>();
        Logger logger = Logger.getLogger(Log4jLogCallBack.ROOT);
        Level level = logger.getLevel();
        // Collects the level and formatted message of each event that reaches the root script
        // logger.
        AppenderSkeleton appender = new AppenderSkeleton()
        {
            @Override
            protected void append(LoggingEvent event)
            {
                messages.add(event.getLevel() + " " + event.getRenderedMessage());
            }

            public void close()
            {
            }

            public boolean requiresLayout()
            {
                return false;
            }
        };
        logger.addAppender(appender);
        // The trace calls only reach the appender at TRACE level.
        logger.setLevel(Level.TRACE);
        try
        {
            // The placeholders {0} and {1} take the arguments 3 and 'Ann' in order, and a message
            // without arguments passes through unchanged.
            eval("trace('{0} items for {1}', 3, 'Ann'); trace('plain')");
        }
        finally
        {
            logger.removeAppender(appender);
            logger.setLevel(level);
        }
        assertEquals(Arrays.asList("TRACE 3 items for Ann", "TRACE plain"), messages);
    }

    @Test
    public void namespacePropertiesAreGlobalsAndItsMethodsGlobalFunctions()
    {
        Map<String, Object> ns = new HashMap<String, Object>();
        ns.put("greeting", "hi");
        EvalScope scope = new EvalScope(ns, env);
        // size() and containsKey() run as methods of the map, which holds one entry, giving "hi 1
        // true".
        assertEquals("hi 1 true", scope.eval("greeting + ' ' + size() + ' ' + containsKey('greeting')", "test.js"));
        // An assignment to an undeclared name writes into the namespace map.
        scope.eval("added = 5", "test.js");
        assertEquals(5, ((Number) ns.get("added")).intValue());

        engine.setDefaultNamespace(ns);
        try
        {
            // An EvalScope made without arguments picks up the engine's default namespace.
            assertEquals("hi", new EvalScope().eval("greeting", "test.js"));
        }
        finally
        {
            engine.setDefaultNamespace(null);
        }
    }

    @Test
    public void declarationsOfAScriptRunWithADynamicNamespaceStayVisible() throws Exception
    {
        Map<String, Object> ns = new HashMap<String, Object>();
        ns.put("price", 10);
        EvalScope scope = new EvalScope(ns, env);
        // Even with a map as namespace, the script's own var and function stay usable: n + 1 = 6
        // and f(10) = 20.
        assertEquals("6 20", scope.eval("var n = 5; function f(x) { return x * 2 } (n + 1) + ' ' + f(price)", "test.js"));

        write("app/scripts/fmt.ds", "function fmt(v) { return v + ' ' + currency; }");
        Object scriptNs = scope().eval("({ currency: 'EUR' })", "ns.js");
        // The object from the first eval serves as namespace of the loaded cartridge script, so
        // fmt(7) finds currency and returns "7 EUR".
        assertEquals("7 EUR", new ScriptLoader("app", "scripts/fmt.ds").callFunction(scriptNs, env, "fmt", 7));

        ScriptActivityContext context = kernel.getBean(ScriptActivityContext.class);
        // The activity context evaluates with the same map, so price 10 gives qty 20.
        assertEquals(20, ((Number) context.eval("var qty = price * 2; qty", ns, env, false)).intValue());
        // The single-entry map supplies qty, so the expression evaluates to 4.
        assertEquals(4, ((Number) context.getWithExpr(Collections.singletonMap("qty", 4), "tpl", "qty", env, false)).intValue());

        write("lib/scripts/u.ds", "function u() {}");
        engine.setDefaultNamespace(ns);
        try
        {
            EvalScope app = new EvalScope();
            app.setCartridge("app");
            // A script in cartridge app imports from cartridge lib, and the imported function
            // becomes visible even under the default namespace.
            assertEquals("function", app.eval("importScript('lib:scripts/u.ds'); typeof u", "test.js"));
        }
        finally
        {
            engine.setDefaultNamespace(null);
        }
    }

    @Test
    public void sourcesKeepTheirOwnNameAndMayEndInALineComment()
    {
        // The source ends in a line comment, yet args[0] = 3 still returns 6.
        assertEquals(6, ((Number) scope().eval("return args[0] * 2 // twice", new Object[] { 3 }, "test.js")).intValue());
        // Two names, so each error must carry the name given to its own eval, not one kept from an
        // earlier source.
        for (String name : new String[] { "a.js", "b.js" })
        {
            try
            {
                scope().eval("null.x", name);
                fail();
            }
            catch (RhinoException exc)
            {
                assertEquals(name, exc.sourceName());
            }
        }
    }

    /** Java called by a running script, putting into a scope of its own. */
    public static class Keeper implements Runnable
    {
        private final EvalScope scope;

        public Keeper(EvalScope scope)
        {
            this.scope = scope;
        }

        /**
         * Runs inside the hook call of a restricted script and puts a Java object into the
         * unrestricted scope.
         */
        public void run()
        {
            scope.put("kept", new StringBuilder());
        }
    }

    @Test
    public void aPutIntoAnUnrestrictedScopeLeavesTheRunningScriptRestricted()
    {
        EvalScope unrestricted = scope();
        unrestricted.setUnrestricted(true);
        // Registers the Keeper as the default implementation of hook app.keep, which the script
        // below calls.
        engine.getHookMgr().registerDefault("app.keep", Runnable.class, new Keeper(unrestricted));
        EvalScope scope = scope();
        scope.put("list", new ArrayList<Object>(Arrays.asList(new StringBuilder("a"))));
        // After the hook's put, the StringBuilder in the list is still shown as an internal
        // object, so the running script stays restricted.
        assertEquals("[InternalObject <java.lang.StringBuilder>]",
                        scope.eval("dw.system.HookMgr.callHook('app.keep', 'run'); '' + list.get(0)", "test.js"));
    }

    @Test
    public void importPackageAndImportClassMakeShortNamesReachable()
    {
        EvalScope scope = scope();
        // Importing the package makes HashSet reachable by its short name.
        scope.importPackage("dw.util");
        assertEquals(Boolean.TRUE, scope.eval("new HashSet() instanceof dw.util.HashSet", "test.js"));

        EvalScope other = scope();
        other.importClass("dw.util.HashMap");
        // Importing one class brings in only that class, so HashSet stays undefined in this scope.
        assertEquals("true undefined", other.eval("(new HashMap() instanceof dw.util.HashMap) + ' ' + typeof HashSet",
                        "test.js"));
    }

    @Test
    public void timeOutStopsEndlessLoopButNotScriptEndingInTime() throws Exception
    {
        EvalScope scope = scope();
        scope.setTimeOut(300);
        // A loop of 1000 steps ends well within the 300 ms limit and returns its count.
        assertEquals(1000, ((Number) scope.eval("var n = 0; for (var i = 0; i < 1000; i++) n++; n", "test.js")).intValue());
        assertTimesOut(scope, 300);
        write("app/scripts/lib.ds", "function lib() {}");
        scope.setCartridge("app");
        // The limit still applies while a script imported from a cartridge has been loaded into
        // the scope.
        assertTimesOut(scope, "importScript('app:scripts/lib.ds'); while (true) {}", 300);

        engine.setDefaultTimeout(200);
        try
        {
            // A scope without its own timeout takes the engine default of 200 ms.
            assertTimesOut(new EvalScope(), 200);
        }
        finally
        {
            engine.setDefaultTimeout(0);
        }
    }

    private void assertTimesOut(EvalScope scope, long millis)
    {
        assertTimesOut(scope, "while (true) {}", millis);
    }

    private void assertTimesOut(EvalScope scope, String script, long millis)
    {
        try
        {
            scope.eval(script, "loop.js");
            fail();
        }
        catch (ScriptingTimeoutError err)
        {
            // The message names the limit of the scope, as in "Runtime of script more than 300
            // milliseconds".
            assertTrue(err.getMessage(), err.getMessage().startsWith("Runtime of script more than " + millis + " milliseconds"));
        }
    }
}
