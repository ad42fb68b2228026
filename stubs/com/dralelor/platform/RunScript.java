/*
 * Example of the platform's part: boots the kernel stand-in and evaluates one script file through the engine.
 */
package com.dralelor.platform;

import com.dralelor.core.activity.ActivityType;
import com.dralelor.core.script.capi.Engine;
import com.dralelor.core.script.capi.EvalScope;
import com.dralelor.core.script.internal.module.DefaultModuleFileSystem;
import com.dralelor.kernel.Kernel;

import java.io.File;
import java.nio.file.Files;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.mozilla.javascript.Context;

/**
 * Usage: RunScript &lt;folder of cartridges&gt;/&lt;cartridge&gt;/script.js
 */
public class RunScript
{
    public static void main(String[] args) throws Exception
    {
        File script = new File(args[0]).getAbsoluteFile();
        File cartridge = script.getParentFile();
        File root = cartridge.getParentFile();
        BasicConfigurator.configure();
        Logger.getLogger(Log4jLogCallBack.ROOT).setLevel(Level.TRACE);

        Kernel kernel = Kernel.boot();
        kernel.getBean(Engine.class).setModuleFileSystem(new DefaultModuleFileSystem(root));
        kernel.beginActivity(ActivityType.STOREFRONT);
        try
        {
            EvalScope scope = new EvalScope(null, new FolderEnvironmentCallBack(root));
            scope.setCartridge(cartridge.getName());
            Object result = scope.eval(new String(Files.readAllBytes(script.toPath()), "UTF-8"), script.getName());
            System.out.println(Context.toString(result));
            scope.close();
        }
        finally
        {
            kernel.endActivity();
            Kernel.shutdown();
        }
    }
}
