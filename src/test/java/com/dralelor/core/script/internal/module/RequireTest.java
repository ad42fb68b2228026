/*
 * Tests require as seen from scripts. It checks that a module body runs once and later calls are
 * served from a cache, that ids resolve relative to the requiring module, and that .ds and .json
 * files load. A package's main file, a main.js fallback and a shared modules folder are covered,
 * along with dw/ ids, a scope's module id, and clearScriptCache making a changed module visible.
 */
package com.dralelor.core.script.internal.module;

import static org.junit.Assert.assertEquals;

import com.dralelor.core.script.EngineTestCase;
import com.dralelor.core.script.capi.EvalScope;

import org.junit.Test;

public class RequireTest extends EngineTestCase
{
    @Test
    public void requireLoadsScriptModuleOnceAndResolvesRelativeIds() throws Exception
    {
        // lib records its id each time its body runs; one entry after two requires shows the
        // second came from the cache. './helper' resolves beside lib, to a .ds file.
        write("cart/scripts/lib.js", "runs.push(module.id); var helper = require('./helper');"
                        + "exports.hello = function() { return helper.name; };");
        write("cart/scripts/helper.ds", "module.exports = { name: 'helper' };");

        assertEquals("cart/scripts/lib helper",
                        eval("var runs = []; require('cart/scripts/lib'); runs + ' ' + require('cart/scripts/lib').hello()"));
    }

    @Test
    public void requireParsesJsonModule() throws Exception
    {
        write("cart/data.json", "{ \"name\": \"data\", \"list\": [1, 2] }");

        assertEquals("data2", eval("var d = require('cart/data'); d.name + d.list.length"));
    }

    @Test
    public void requireOfPackageFolderLoadsItsMain() throws Exception
    {
        // A folder with package.json loads its main; a folder without one falls back to main.js.
        write("cart/pkg/package.json", "{ \"main\": \"./lib/start.js\" }");
        write("cart/pkg/lib/start.js", "exports.name = 'start';");
        write("cart/plain/main.js", "exports.name = 'plain';");

        assertEquals("start plain", eval("require('cart/pkg').name + ' ' + require('cart/plain').name"));
    }

    @Test
    public void requireFallsBackToModulesFolder() throws Exception
    {
        // A bare id found under no cartridge resolves in the modules folder.
        write("modules/shared.js", "exports.name = 'shared';");

        assertEquals("shared", eval("require('shared').name"));
    }

    @Test
    public void requireOfDwIdExportsApiPackageAndUnknownIdIsReferenceError()
    {
        assertEquals(Boolean.TRUE, eval("require('dw/util').ArrayList === dw.util.ArrayList"));
        // An unknown dw/ id throws a ReferenceError the script can catch.
        assertEquals("ReferenceError", eval("try { require('dw/nothing'); } catch (e) { e.name }"));
    }

    @Test
    public void moduleIdOfScopeIsFileIdUnderRoot() throws Exception
    {
        EvalScope scope = scope();
        // The value write returns serves as the module id, which reads back as the path under the
        // root.
        scope.setModuleId(write("cart/scripts/main.js", ""));
        assertEquals("cart/scripts/main.js", scope.getModuleId());
        assertEquals("cart/scripts/main.js", scope.eval("module.id", "main.js"));
    }

    @Test
    public void clearScriptCacheMakesRequireSeeChangedModule() throws Exception
    {
        write("cart/scripts/lib.js", "exports.v = 1;");
        assertEquals(1, ((Number) eval("require('cart/scripts/lib').v")).intValue());

        write("cart/scripts/lib.js", "exports.v = 2;");
        // The file changed, but require still serves the cached module until the cache is cleared.
        assertEquals(1, ((Number) eval("require('cart/scripts/lib').v")).intValue());

        engine.clearScriptCache();
        assertEquals(2, ((Number) eval("require('cart/scripts/lib').v")).intValue());
    }
}
