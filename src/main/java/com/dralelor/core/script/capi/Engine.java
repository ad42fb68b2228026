package com.dralelor.core.script.capi;

import com.dralelor.core.script.capi.adapter.AdapterFactory;
import com.dralelor.core.script.capi.debugger.ScriptDebugController;
import com.dralelor.core.script.capi.hooks.HookMgr;
import com.dralelor.core.script.internal.engine.DralelorRhinoImpl;
import com.dralelor.core.script.internal.engine.ScriptCompiler;
import com.dralelor.core.script.internal.engine.ScriptContextFactory;
import com.dralelor.core.script.internal.hooks.HookMgrImpl;
import com.dralelor.core.script.internal.module.ModuleFileSystem;
import com.dralelor.core.script.internal.webservices.WebReferenceFactory;
import com.dralelor.core.script.profiler.ScriptProfilerController;
import com.dralelor.kernel.logging.KernelLogger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.log4j.Logger;
import org.mozilla.javascript.ContextFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The JavaScript execution engine.
 */
public class Engine
{

    public static final String BEAN_NAME = "script.engine";

    private static Logger log = KernelLogger.getSystemLogger(Engine.class);

    @Autowired
    private WebReferenceFactory webRefFactory;

    @Autowired
    private ScriptContextFactory ctxtFactory;

    /**
     * This field is static and shared by all Engine instances. Rhino allows
     * ContextFactory.getGlobalSetter to be obtained only once per class loader; a second call
     * throws IllegalStateException. The setter is therefore fetched once and reused.
     */
    private static ContextFactory.GlobalSetter globalSetter;

    private ModuleFileSystem moduleFS;

    private Object defaultNamespace;

    private EnvironmentCallBack defaultEnv;

    private HookMgrImpl hookMgr = new HookMgrImpl(this);

    @PostConstruct
    public void postConstruct()
    {
        // Rhino setup and engine registration happen before the factory is installed globally.
        // Contexts entered after that point then already see this engine.
        DralelorRhinoImpl.init();
        // register this engine with the context factory
        this.ctxtFactory.setEngine(this);
        
        //Inject context factory 
        if (globalSetter == null)
          globalSetter = ContextFactory.getGlobalSetter();
        
        // This makes ctxtFactory the process-wide Rhino factory, so every Context.enter() uses it.
        // EvalScope casts the entered context to ScriptContext and relies on this. A second Engine
        // would replace the factory.
        globalSetter.setContextFactoryGlobal(ctxtFactory);

        // set up the default adapter mappings
        AdapterFactory.readDefaultMapping();
    }

    /**
     * This removes the process-wide factory through the same setter used in postConstruct.
     */
    @PreDestroy
    public void preDestroy()
    {
    	//Only undeploy the context factory which it has deployed
        globalSetter.setContextFactoryGlobal(null);
    }

    /**
     * Clears the compiled script cache and forces script re-compilation for the
     * next invocation.
     */
    public void clearScriptCache()
    {
        // All script-related caches are dropped together. Touching the module filesystem forces
        // modules to reload, so setModuleFileSystem must have been called before this method, or
        // it throws NullPointerException.
        ScriptActivityContext.clearCache();
        ScriptCompiler.clearCache();
        AdapterFactory.AdapterCache.clearCurrentCache();
        this.moduleFS.touch();
        this.webRefFactory.clearCache();
    }

    /**
     * Returns the module filesystem for the CommonJS module support.
     */
    public ModuleFileSystem getModuleFileSytem()
    {
        return this.moduleFS;
    }

    /**
     * Sets the moudle filesystem for the CommonJS module support
     */
    public void setModuleFileSystem(ModuleFileSystem fs)
    {
        this.moduleFS = fs;
    }

    /**
     * Get hook Manager
     */
    public HookMgr getHookMgr()
    {
        return hookMgr;
    }

    /**
     * Sets the default namespace that's used for script contexts.
     * 
     * @param ns
     *            a namespace definition, e.g. class instance or associative
     *            array.
     */
    public void setDefaultNamespace(Object ns)
    {
        this.defaultNamespace = ns;
        // The namespace is also pushed into ScriptActivityContext as its import namespace. That is
        // shared state, not only this engine's field.
        ScriptActivityContext.setImportNamespace(this.defaultNamespace);
    }

    /**
     * Returns the default namespace that's used for script contexts.
     */
    public Object getDefaultNamespace()
    {
        return this.defaultNamespace;
    }

    /**
     * Sets the callback used when no callback was set explicitly.
     */
    public void setDefaultEnvironmentCallback(EnvironmentCallBack env)
    {
        // EvalScope's no-argument constructor reads this value only once. Scopes that already
        // exist keep the callback they were created with.
        this.defaultEnv = env;
    }

    /**
     * Returns the callback used when no callback is available.
     */
    public EnvironmentCallBack getDefaultEnvironmentCallback()
    {
        return this.defaultEnv;
    }

    /**
     * Sets the default evaluation timeout.
     * 
     * @param timeout
     *            the timeout.
     */
    public void setDefaultTimeout(int timeout)
    {
        this.ctxtFactory.setDefaultTimeout(timeout);
    }

    /**
     * Enable optimization flag during compiling.
     * 
     * @param flag
     *            enable if true.
     */
    public void setOptimize(boolean flag)
    {
        // Unlike setDebugging and setProfiling, this method does not clear the script caches
        // itself.
        ScriptCompiler.setOptimize(flag);
    }

    /**
     * Defines the maximum size of the script script cache.
     */
    public void setMaxCacheSize(int cacheSize)
    {
        ScriptCompiler.setMaxCacheSize(cacheSize);
    }

    /**
     * Enable debugging support.
     * 
     * @param flag
     *            enable debugging if true.
     */
    public void setDebugging(boolean flag)
    {
        // Compiled scripts are cached, so both caches are cleared before the flag changes.
        // Otherwise, scripts compiled under the old setting would be reused.
        ScriptCompiler.clearCache();
        ScriptActivityContext.clearCache();
        this.ctxtFactory.setDebugging(flag);
    }

    /**
     * Getoverall debugger controller.
     * 
     * @return debugger controller.
     */
    public ScriptDebugController getDebuggerController()
    {
        return this.ctxtFactory.getDebuggerController();
    }

    /**
     * Turn on/off profiling support
     * 
     * @param flag
     *            set profiler on/off.
     */
    public void setProfiling(boolean flag)
    {
        // The caches are cleared here for the same reason as in setDebugging: cached scripts were
        // compiled under the old profiling setting.
        ScriptCompiler.clearCache();
        ScriptActivityContext.clearCache();
        this.ctxtFactory.setProfiling(flag);
    }

    /**
     * Get overall profiler controller.
     * 
     * @return profiler controller.
     */
    public ScriptProfilerController getProfileController()
    {
        return this.ctxtFactory.getProfileController();
    }

    /**
     * Return the web reference factory to be able to access web services.
     * 
     * @return {#link WebReferenceFactory}.
     */
    public WebReferenceFactory getWebReferenceFactory()
    {
        return this.webRefFactory;
    }
}
