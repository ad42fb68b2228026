package com.dralelor.core.script;

import com.dralelor.core.activity.ActivityType;
import com.dralelor.core.script.capi.Engine;
import com.dralelor.core.script.capi.EvalScope;
import com.dralelor.core.script.internal.module.DefaultModuleFileSystem;
import com.dralelor.kernel.Kernel;
import com.dralelor.platform.FolderEnvironmentCallBack;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each test as the platform runs scripts: the kernel stand-in booted, the engine over a temporary folder of
 * cartridges, and the test inside a storefront activity on its thread.
 */
public abstract class EngineTestCase
{
    /**
     * Each test gets a fresh folder that is removed afterwards, so cartridge files written by one
     * test never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected Kernel kernel;

    protected Engine engine;

    protected File root;

    protected FolderEnvironmentCallBack env;

    @Before
    public void beginActivity() throws IOException
    {
        // A new kernel and engine for every test, so engine settings changed by a test don't carry
        // over.
        kernel = Kernel.boot();
        engine = kernel.getBean(Engine.class);
        root = folder.newFolder("cartridges");
        env = new FolderEnvironmentCallBack(root);
        engine.setModuleFileSystem(new DefaultModuleFileSystem(root));
        engine.setDefaultEnvironmentCallback(env);
        // The activity is begun last, once the engine is set up, and it belongs to the JUnit
        // thread only. Scripts run on other threads must begin their own.
        kernel.beginActivity(ActivityType.STOREFRONT);
    }

    @After
    public void endActivity()
    {
        kernel.endActivity();
    }

    /**
     * Writes a file below the folder of cartridges.
     */
    protected File write(String path, String content) throws IOException
    {
        File file = new File(root, path);
        // The first path segment is the cartridge: "app/scripts/x.ds" lands in cartridge app.
        file.getParentFile().mkdirs();
        // Written as UTF-8, replacing any earlier content.
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    /**
     * A new scope with the test's environment.
     */
    protected EvalScope scope()
    {
        // No namespace: only the engine's globals and the test's environment.
        return new EvalScope(null, env);
    }

    /**
     * Evaluates a script in a new scope and returns its result as Java.
     */
    protected Object eval(String script)
    {
        return scope().eval(script, "test.js");
    }
}
