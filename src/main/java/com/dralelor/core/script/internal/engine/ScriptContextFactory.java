/*
 * Creates and configures the ScriptContext instances Rhino uses. Every new context gets the shared
 * wrap factory, language version 1.8, itself as class shutter, and at most one debugger hook,
 * taken from whichever controller is set. The factory holds the engine and the default timeout
 * that contexts read back through getScriptContextFactory. It resets each context's timer before
 * top-level calls, attaches an APIProfiler on creation and merges it on release, and overrides
 * several Rhino feature flags.
 */
package com.dralelor.core.script.internal.engine;

import com.dralelor.core.script.capi.Engine;
import com.dralelor.core.script.capi.debugger.ScriptDebugController;
import com.dralelor.core.script.internal.debugger.ScriptDebugControllerImpl;
import com.dralelor.core.script.internal.profiler.APIProfiler;
import com.dralelor.core.script.internal.profiler.ScriptProfilerControllerImpl;
import com.dralelor.core.script.profiler.ScriptProfilerController;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Scriptable;

public class ScriptContextFactory extends ContextFactory
{

    private Engine engine;

    /**
     * Volatile so a switch made on one thread is seen by makeContext on others; contexts already
     * made keep the hook they received.
     */
    private volatile ScriptProfilerControllerImpl profilerController;

    private volatile ScriptDebugControllerImpl debugController;

    private long defaultTimeout = 0;

    /**
     * One instance shared by every context this factory makes.
     */
    private final ScriptWrapFactory wrapFactory = new ScriptWrapFactory();

    public ScriptContextFactory()
    {
        super();
    }

    public void setEngine(Engine engine)
    {
        this.engine = engine;
    }

    public Engine getEngine()
    {
        return engine;
    }

    public void setDebugging(boolean flag)
    {
        if (flag)
        {
            // Each enable replaces any previous controller with a new one; in makeContext
            // debugging takes precedence over profiling.
            debugController = new ScriptDebugControllerImpl();
        }
        else
        {
            debugController = null;
        }
    }

    public boolean isDebugging()
    {
        return debugController != null;
    }

    public ScriptDebugController getDebuggerController()
    {
        return debugController;
    }

    public void setProfiling(boolean flag)
    {
        // The current profiler is reset before it is replaced or dropped, even when profiling
        // stays enabled.
        if (profilerController != null)
            profilerController.resetProfiler();

        if (flag)
        {
            profilerController = new ScriptProfilerControllerImpl();
        }
        else
        {
            profilerController = null;
        }
    }

    public boolean isProfiling()
    {
        return profilerController != null;
    }

    public ScriptProfilerController getProfileController()
    {

        if (profilerController != null)
            return profilerController;

        // When profiling is off, a fresh controller is returned but not stored, so makeContext
        // never attaches it.
        return new ScriptProfilerControllerImpl();
    }

    public long getDefaultTimeout()
    {
        return defaultTimeout;
    }

    public void setDefaultTimeout(long defaultTimeout)
    {
        this.defaultTimeout = defaultTimeout;
    }

    @Override
    protected Context makeContext()
    {
        // The new context starts its timer with timeout 0, so no limit applies until setTimeout is
        // called.
        ScriptContext cx = new ScriptContext(this);

        initContext(cx);

        // Only one hook fits the debugger slot, so an active debug controller means the profiler
        // is not attached to this context.
        if (debugController != null)
        {
            cx.setDebugger(debugController.makeDebugger(), null);
        }

        else if (profilerController != null)
        {
            cx.setDebugger(profilerController.getScriptProfiler(), null);
        }

        return cx;
    }

    /**
     * Resetting the timer before each top-level call makes the timeout bound each call separately
     * rather than the whole life of the context.
     */
    @Override
    protected Object doTopCall(Callable callable, Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
    {
        ((ScriptContext) cx).resetTimer();
        return super.doTopCall(callable, cx, scope, thisObj, args);
    }

    @Override
    protected void onContextCreated(Context cx)
    {
        super.onContextCreated(cx);

        // Whether a profiler is attached is decided once, when the context is created.
        if (APIProfiler.isEnabled())
        {
            ((ScriptContext) cx).apiProfiler = new APIProfiler();
        }

    }

    @Override
    protected void onContextReleased(Context cx)
    {
        super.onContextReleased(cx);
        // The null check covers contexts that were created while the API profiler was disabled.
        if (((ScriptContext) cx).apiProfiler != null)
        {
            ((ScriptContext) cx).apiProfiler.merge();
        }
    }

    /**
     * Only these six features are overridden. FEATURE_PARENT_PROTO_PROPERTIES is the only one
     * forced off, so scripts cannot reach __parent__ or __proto__.
     */
    @Override
    protected boolean hasFeature(Context cx, int featureIndex)
    {
        // feature flags overridden for the script engine, all others use the defaults
        switch (featureIndex)
        {
            case Context.FEATURE_NON_ECMA_GET_YEAR:
                return true;
            case Context.FEATURE_MEMBER_EXPR_AS_FUNCTION_NAME:
                return true;
            case Context.FEATURE_RESERVED_KEYWORD_AS_IDENTIFIER:
                return true;
            case Context.FEATURE_PARENT_PROTO_PROPERTIES:
                return false;
            case Context.FEATURE_DYNAMIC_SCOPE:
                return true;
            case Context.FEATURE_LOCATION_INFORMATION_IN_ERROR:
                return true;
        }
        return super.hasFeature(cx, featureIndex);
    }

    /**
     * Called by makeContext before any debugger is attached; making the context its own
     * ClassShutter routes Java class lookups to ScriptContext.visibleToScripts.
     */
    protected void initContext(ScriptContext cx)
    {
        cx.setWrapFactory(wrapFactory);
        // language version 1.8
        cx.setLanguageVersion(Context.VERSION_1_8);
        cx.setClassShutter(cx);
    }

}
