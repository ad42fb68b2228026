/*
 * Checks, through a scope from EngineTestCase, that a Java list put into a scope acts in scripts
 * as dw.util.ArrayList and is changed in place by the script, and that the message of a syntax
 * error names the script.
 */
package com.dralelor.core.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dralelor.core.script.capi.EvalScope;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class EngineTest extends EngineTestCase
{
    @Test
    public void javaListIsDwArrayListAndFunctionResultComesBackAsJava()
    {
        EvalScope scope = scope();
        ArrayList<Object> list = new ArrayList<Object>(Arrays.asList("a", "b"));
        scope.put("list", list);
        scope.eval("var type = list instanceof dw.util.ArrayList; list.add('c');"
                        + "function joined() { var s = ''; for each (var e in list) s += e; return s + list.size(); }",
                        "test.js");

        assertEquals(Boolean.TRUE, scope.get("type"));
        // The script's list.add('c') reached the Java list itself, so the scope handed the script
        // this very object and not a copy.
        assertEquals(Arrays.asList("a", "b", "c"), list);
        assertEquals("abc3", scope.invokeFunction("joined", String.class));
    }

    @Test
    public void syntaxErrorNamesTheScript()
    {
        try
        {
            scope().eval("var = 1;", "broken.js");
            fail();
        }
        catch (RuntimeException exc)
        {
            assertTrue(exc.getMessage(), exc.getMessage().contains("broken.js"));
        }
    }
}
