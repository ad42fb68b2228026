/*
 * Checks that the client generated from a cartridge WSDL is cached and is built again only after
 * the engine's script cache is cleared. The test copies the Calc WSDL into
 * cart/webreferences/Cached.wsdl and resolves its default service. It then renames the service in
 * the file and expects the new name to resolve only after clearScriptCache().
 */
package com.dralelor.core.script.internal.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dralelor.core.script.EngineTestCase;
import com.dralelor.core.script.capi.EvalScope;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class WebReferenceFactoryTest extends EngineTestCase
{
    /**
     * Cartridge "cart" makes webreferences.Cached resolve to cart/webreferences/Cached.wsdl.
     */
    private Object run(String script)
    {
        EvalScope scope = scope();
        scope.setCartridge("cart");
        return scope.eval(script, "test.js");
    }

    @Test
    public void clearScriptCacheReadsTheChangedWsdlAgain() throws IOException
    {
        String wsdl;
        try (InputStream in = getClass().getResourceAsStream("/WebReferenceTest/Calc.wsdl"))
        {
            wsdl = new String(in.readAllBytes(), "UTF-8");
        }
        File file = write("cart/webreferences/Cached.wsdl", wsdl);
        String renamed = "webreferences.Cached.getService('RenamedService', 'CalcPort')";
        // The generated client is named below the reference's own package, here
        // webreferences.Cached.
        assertEquals("webreferences.Cached.CalcBindingStub", run("webreferences.Cached.getDefaultService()").getClass().getName());

        long modified = file.lastModified();
        write("cart/webreferences/Cached.wsdl", wsdl.replace("CalcService", "RenamedService"));
        // same time stamp: only clearing the cache makes the changed WSDL read again
        file.setLastModified(modified);
        try
        {
            run(renamed);
            fail();
        }
        catch (RuntimeException exc)
        {
            // The client built from the old file has no locator for RenamedService, so the lookup
            // fails.
            assertTrue(exc.getMessage(), exc.getMessage().contains("Couldn't find service locator class"));
        }

        engine.clearScriptCache();
        assertEquals("webreferences.Cached.CalcBindingStub", run(renamed).getClass().getName());
    }
}
