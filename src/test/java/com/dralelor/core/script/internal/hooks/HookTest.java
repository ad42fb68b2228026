/*
 * Tests the hook manager. A cartridge declares its hooks in a hooks.json that its package.json
 * points to. Scripts and Java then call each registered function across all cartridges, and
 * registered Java defaults stand in where no script hook exists. The expected results show that
 * cartridges are visited in order a then b, a cartridge without the named function is skipped, and
 * the last result is returned. Further tests cover rejected registrations, a missing hooks file,
 * loading when several threads ask first at once, and dropping loaded hooks when the module file
 * system changes.
 */
package com.dralelor.core.script.internal.hooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dralelor.core.script.EngineTestCase;
import com.dralelor.core.script.capi.hooks.HookMgr;
import com.dralelor.core.script.internal.module.DefaultModuleFileSystem;
import com.dralelor.platform.FolderEnvironmentCallBack;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class HookTest extends EngineTestCase
{
    /**
     * Writes a cartridge folder whose package.json points to hooks.json, which registers app.sum
     * with the script ./scripts/sum given without an extension; the script itself is written as
     * scripts/sum.js.
     */
    private void cartridge(String name, String hook) throws IOException
    {
        write(name + "/package.json", "{\"hooks\": \"./hooks.json\"}");
        write(name + "/hooks.json", "{\"hooks\": [{\"name\": \"app.sum\", \"script\": \"./scripts/sum\"}]}");
        write(name + "/scripts/sum.js", hook);
    }

    @Test
    public void scriptCallsHooksOfAllCartridgesInOrder() throws IOException
    {
        cartridge("a", "exports.sum = function(x, y) { return x + y; };"
                        + "exports.visit = function(l) { l.add('a'); }; exports.tag = function(w) { return 'a:' + w; };");
        cartridge("b", "exports.visit = function(l) { l.add('b'); return l.size(); };"
                        + "exports.tag = function(w) { return 'site:' + w; };");

        assertEquals(Boolean.TRUE, eval("dw.system.HookMgr.hasHook('app.sum')"));
        assertEquals(Boolean.FALSE, eval("dw.system.HookMgr.hasHook('app.other')"));
        // Only cartridge a exports sum, so b is skipped; the result arrives as a Number, compared
        // as a double.
        assertEquals(3.0, ((Number)eval("dw.system.HookMgr.callHook('app.sum', 'sum', 1, 2)")).doubleValue(), 0);
        // Both visit functions run on the same list, a before b, giving "a,b". n is b's return
        // value 2, though a returns nothing.
        assertEquals("a,b 2", eval("var l = new dw.util.ArrayList();"
                        + "var n = dw.system.HookMgr.callHook('app.sum', 'visit', l); l.get(0) + ',' + l.get(1) + ' ' + n"));
        // The result is b's and is a script string, not a wrapped Java object.
        assertEquals("string site:x", eval("var t = dw.system.HookMgr.callHook('app.sum', 'tag', 'x'); typeof t + ' ' + t"));
    }

    public interface Greeter
    {
        String greet(String name);
    }

    public static class DefaultGreeter implements Greeter
    {
        public String greet(String name)
        {
            return "hello " + name;
        }
    }

    @Test
    public void javaCallsHookOrDefault() throws IOException
    {
        write("a/package.json", "{\"hooks\": \"./hooks.json\"}");
        write("a/hooks.json", "{\"hooks\": [{\"name\": \"app.greet\", \"script\": \"./greet.js\"}]}");
        write("a/greet.js", "exports.greet = function(n) { return 'hi ' + n; };"
                        + "exports.add = function(l) { l.add('z'); return l; };");
        HookMgr hooks = engine.getHookMgr();
        // A default for app.greet, which also has a script hook, and for app.plain, which has
        // none.
        hooks.registerDefault("app.greet", Greeter.class, new DefaultGreeter());
        hooks.registerDefault("app.plain", Greeter.class, new DefaultGreeter());

        // The script hook wins over the default. With an interface, callHook returns a Greeter
        // whose greet runs the hook.
        assertEquals("hi x", hooks.callHook("app.greet", Greeter.class, null).greet("x"));
        assertEquals("hello x", hooks.callHook("app.plain", Greeter.class, null).greet("x"));
        // Calling by function name with an argument array gives the same results as through the
        // interface.
        assertEquals("hi y", hooks.callHook("app.greet", "greet", new Object[] { "y" }));
        assertEquals("hello y", hooks.callHook("app.plain", "greet", new Object[] { "y" }));
        List<Object> list = new ArrayList<Object>(Arrays.asList("a"));
        // The list is passed through unconverted: the script's add changes it and its return is
        // the same instance.
        assertSame(list, hooks.callHookWithInternalArgs("app.greet", "add", list));
        assertEquals(Arrays.asList("a", "z"), list);

        assertTrue(hooks.hasHook("app.greet"));
        // hasHook counts only script hooks; hasHookOrDefault also counts registered defaults.
        assertFalse(hooks.hasHook("app.plain"));
        assertTrue(hooks.hasHookOrDefault("app.plain"));
        assertFalse(hooks.hasHookOrDefault("app.none"));
    }

    /**
     * Points the engine at a single cartridge, whose hooks load on the first hasHook. A bad
     * registration surfaces as a RuntimeException, and its message is returned. fail() throws an
     * AssertionError, which escapes this catch. The return after it is never reached but is needed
     * to compile.
     */
    private String hookError(String cartridge)
    {
        engine.setDefaultEnvironmentCallback(new FolderEnvironmentCallBack(root, cartridge));
        try
        {
            engine.getHookMgr().hasHook("app.sum");
            fail();
            return null;
        }
        catch (RuntimeException exc)
        {
            return exc.getMessage();
        }
    }

    @Test
    public void badRegistrationsAreReportedAndMissingHooksFileIsSkipped() throws IOException
    {
        write("noname/package.json", "{\"hooks\": \"./hooks.json\"}");
        write("noname/hooks.json", "{\"hooks\": [{\"script\": \"./scripts/sum\"}]}");
        // The message names the hooks file by its path under the root.
        assertTrue(hookError("noname"), hookError("noname").contains(
                        "missing 'name' and/or 'script' entry for hook in hooks module: noname/hooks.json"));
        write("absolute/package.json", "{\"hooks\": \"/absolute/hooks.json\"}");
        assertEquals("path to hooks must be relative", hookError("absolute"));

        write("nofile/package.json", "{\"hooks\": \"./hooks.json\"}");
        engine.setDefaultEnvironmentCallback(new FolderEnvironmentCallBack(root, "nofile"));
        // A package.json pointing to a missing hooks file is skipped without error.
        assertFalse(engine.getHookMgr().hasHook("app.sum"));
    }

    @Test
    public void threadsAskingFirstAtOnceAllFindTheHooks() throws Exception
    {
        cartridge("a", "exports.sum = function(x, y) { return x + y; };");
        cartridge("b", "exports.sum = function(x, y) { return x + y; };");
        ExecutorService threads = Executors.newFixedThreadPool(4);
        try
        {
            for (int round = 0; round < 20; round++)
            {
                // A new registry each round, so every round starts unloaded. The barrier releases
                // all four tasks together so their first getEntries calls race to load. Each must
                // still see both cartridges' entries.
                HookRegistry registry = new HookRegistry(engine);
                CyclicBarrier start = new CyclicBarrier(4);
                List<Future<Integer>> found = new ArrayList<Future<Integer>>();
                for (int i = 0; i < 4; i++)
                {
                    found.add(threads.submit(() -> { start.await(); return registry.getEntries(env, "app.sum").size(); }));
                }
                for (Future<Integer> hooks : found)
                {
                    assertEquals(2, hooks.get().intValue());
                }
            }
        }
        finally
        {
            threads.shutdown();
        }
    }

    @Test
    public void changedFileSystemDropsLoadedHooks() throws Exception
    {
        cartridge("a", "exports.sum = function(x, y) { return x + y; };");
        assertTrue(engine.getHookMgr().hasHook("app.sum"));

        // An empty cartridge a in a new root, so the hook registered under the old root is gone.
        File other = folder.newFolder("other");
        new File(other, "a").mkdir();
        Thread.sleep(5); // the registry tells load times apart by the millisecond
        engine.setModuleFileSystem(new DefaultModuleFileSystem(other));
        engine.setDefaultEnvironmentCallback(new FolderEnvironmentCallBack(other));
        assertFalse(engine.getHookMgr().hasHook("app.sum"));
    }
}
