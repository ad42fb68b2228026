/*
 * Tests ScriptLoader and the script function importScript against script files that the base test
 * case writes into cartridge directories. The ScriptLoader cases call a named function from a
 * file, check that it picks up an edited file, and check the messages for an unplaced or absent
 * file. The importScript cases evaluate code in a scope bound to cartridge "app". They check which
 * names an imported file exposes, that a second import in the same activity does not run the file
 * again, and that missing-file and cyclic imports raise errors a script can catch.
 */
package com.dralelor.core.script.capi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dralelor.core.script.EngineTestCase;

import java.io.File;

import org.junit.Test;

/**
 * Scripts from cartridge files: {@link ScriptLoader} and importScript.
 */
public class ScriptLoaderTest extends EngineTestCase
{
    @Test
    public void callFunctionRunsTheFileAndReloadsItOnceChanged() throws Exception
    {
        // The first version multiplies, so calc(3, 4) gives 12.
        File file = write("app/scripts/calc.ds", "function calc(a, b) { return a * b; }");
        ScriptLoader loader = new ScriptLoader("app", "scripts/calc.ds");
        assertEquals(12, ((Number) loader.callFunction(null, env, "calc", 3, 4)).intValue());

        write("app/scripts/calc.ds", "function calc(a, b) { return a + '-' + b; }");
        // Moves the modification time 10 seconds back so it differs from the stamp seen at the
        // first call. The loader is then expected to load the new source, which concatenates and
        // returns "3-4".
        file.setLastModified(file.lastModified() - 10000);
        assertEquals("3-4", loader.callFunction(null, env, "calc", 3, 4));
    }

    @Test
    public void callFunctionFailsForUnplacedOrMissingFile()
    {
        // With a null cartridge there is no location to resolve. An existing cartridge with an
        // absent file fails with a different message.
        assertLoadFails(new ScriptLoader(null, "calc.ds"), "Couldn't determine source location for script 'calc.ds'.");
        assertLoadFails(new ScriptLoader("app", "none.ds"), "Script 'none.ds' doesn't exist.");
    }

    private void assertLoadFails(ScriptLoader loader, String message)
    {
        try
        {
            // The function name never matters here, because loading fails before any call is made.
            loader.callFunction(null, env, "calc");
            fail();
        }
        catch (ScriptingException exc)
        {
            assertEquals(message, exc.getMessage());
        }
    }

    @Test
    public void importScriptMakesTopLevelFunctionsCallableAndRunsEachFileOncePerActivity() throws Exception
    {
        // count stores its call counter as a property on the function object, so the counter keeps
        // growing only while the same function object is reused.
        write("lib/util.ds", "function count() { return count.calls = (count.calls || 0) + 1; }"
                        + "var data = 5;");
        // typeof data is "undefined", so only top-level functions become visible, not top-level
        // vars. The second eval yields 2 instead of 1, which shows that the file did not run again
        // and redefine count.
        String script = "importScript('lib:util.ds'); count() + ':' + typeof data";
        assertEquals("1:undefined", appScope().eval(script, "main.js"));
        assertEquals("2:undefined", appScope().eval(script, "main.js"));
    }

    @Test
    public void importScriptErrorsAreCatchable() throws Exception
    {
        // a.ds and b.ds import each other, so importing a.ds creates a cycle.
        write("lib/a.ds", "importScript('b.ds'); function a() {}");
        write("lib/b.ds", "importScript('a.ds'); function b() {}");
        Object result = appScope().eval("var msgs = [];"
                        + "try { importScript('lib:none.ds'); } catch (e) { msgs.push(e.message); }"
                        + "try { importScript('lib:none.ds'); } catch (e) { msgs.push(e.message); }"
                        + "try { importScript('lib:a.ds'); } catch (e) { msgs.push(e.message); }"
                        + "msgs.join('|')", "main.js");
        // Both missing-file imports must fail with the same message, so a failed import is not
        // remembered as a success. The cycle is reported against a.ds.
        assertTrue(String.valueOf(result), String.valueOf(result).matches("(Script '.*lib:none.ds' does not exist.*\\|){2}"
                        + "Detected cyclic importScript call to script 'a.ds'.*"));
    }

    /**
     * Returns a fresh scope bound to cartridge "app", which the importScript tests evaluate under.
     */
    private EvalScope appScope()
    {
        EvalScope scope = scope();
        scope.setCartridge("app");
        return scope;
    }
}
