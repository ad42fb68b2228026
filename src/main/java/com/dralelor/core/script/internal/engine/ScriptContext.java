/*
 * Extends the Rhino context with a wall-clock script timeout, weak-reference counting of script
 * objects and adapted collections, and the class filter that decides which Java classes scripts
 * may see. setTimeout turns on Rhino's instruction observer, so observeInstructionCount runs
 * periodically and compares the time since startTime against the limit. The constructor sets
 * startTime, and ScriptContextFactory resets it before each top-level call. The factory registers
 * the context as its own ClassShutter, so visibleToScripts depends on the unrestricted flag. The
 * static helpers reach the context bound to the current thread.
 */
package com.dralelor.core.script.internal.engine;

import com.dralelor.core.script.capi.Engine;
import com.dralelor.core.script.capi.EnvironmentCallBack;
import com.dralelor.core.script.capi.ScriptingTimeoutError;
import com.dralelor.core.script.capi.adapter.Adapter;
import com.dralelor.core.script.capi.adapter.AdapterFactory;
import com.dralelor.core.script.internal.debugger.ScriptDebuggerImpl;
import com.dralelor.core.script.internal.profiler.APIProfiler;
import com.dralelor.kernel.quota.Quota;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashSet;

import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class ScriptContext extends Context implements ClassShutter
{

    /**
     * Instructions between timeout checks while a limit is active, so elapsed time is checked
     * roughly every 2000 instructions and a script can run slightly past its limit.
     */
    private static final int INSTRUCTION_INTERVAL_FOR_TIMEOUT_CHECK = 2000;

    /**
     * 30 * 60 * 1000 = 1,800,000 ms, or thirty minutes; this replaces any shorter timeout while a
     * ScriptDebuggerImpl is attached.
     */
    private static final long MAX_DEBUGGING_TIMEOUT = 30 * 60 * 1000;

    private static Quota collectionCountQuota = Quota.get("api.dw.util.collectionCount"); //$NON-NLS-1$

    public static EnvironmentCallBack getCurrentEnvCallBack()
    {
        // If no context is entered on this thread, the cast yields null and this call throws
        // NullPointerException.
        return getCurrentContext().getEnvironmentCallBack();
    }

    public static ScriptContext getCurrentContext()
    {
        // Returns null when no context is entered on this thread, which quotaCollectionCreate
        // checks for; a context from another factory fails the cast.
        return (ScriptContext) Context.getCurrentContext();
    }

    private EnvironmentCallBack envCallback = null;

    /**
     * Limit in milliseconds; 0 means no limit and also turns off the instruction observer.
     */
    private long timeout;

    /**
     * Package-private so ScriptContextFactory can install it on creation and merge it on release;
     * it is null unless APIProfiler was enabled at creation.
     */
    APIProfiler apiProfiler = null;

    private boolean unrestricted;

    private long startTime;

    /**
     * Weak references let the tracked objects be collected; cleared references are queued on
     * jsObjRefQue and purged only in trackNewObject.
     */
    private final HashSet<WeakReference<Scriptable>> jsObjs = new HashSet<WeakReference<Scriptable>>();

    private final ReferenceQueue<Scriptable> jsObjRefQue = new ReferenceQueue<Scriptable>();

    /**
     * Counterpart of jsObjs for adapted collections, purged only in doQuotaCollectionCreate.
     */
    private final HashSet<WeakReference<Object>> colls = new HashSet<WeakReference<Object>>();

    private final ReferenceQueue<Object> collsRefQue = new ReferenceQueue<Object>();

    public ScriptContext(ScriptContextFactory factory)
    {
        super(factory);
        this.timeout = 0;
        this.unrestricted = false;
        resetTimer();
    }

    public Engine getEngine()
    {
        return getScriptContextFactory().getEngine();
    }

    public ScriptContextFactory getScriptContextFactory()
    {
        return (ScriptContextFactory) super.getFactory();
    }

    public APIProfiler getAPIProfiler()
    {
        return apiProfiler;
    }

    public long getTimeout()
    {
        return this.timeout;
    }

    public long getDefaultTimeout()
    {
        return this.getScriptContextFactory().getDefaultTimeout();
    }

    public void setTimeout(long millis)
    {
        // A nonpositive value falls back to the factory default, and only when that is also
        // nonpositive is the limit turned off. Example: setTimeout(0) with a default of 5000
        // stores 5000 and enables checks every 2000 instructions.
        if (millis <= 0 && getDefaultTimeout() <= 0)
        {
            this.timeout = 0;
            setInstructionObserverThreshold(0);
        }
        else
        {
            if (millis <= 0)
            {
                millis = this.getDefaultTimeout();
            }
            this.timeout = millis;
            setInstructionObserverThreshold(INSTRUCTION_INTERVAL_FOR_TIMEOUT_CHECK);
        }
    }

    public void resetTimer()
    {
        this.startTime = System.currentTimeMillis();
    }

    public boolean isUnrestricted()
    {
        return unrestricted;
    }

    public void setUnrestricted(boolean unrestricted)
    {
        this.unrestricted = unrestricted;
    }

    public void setEnvironmentCallBack(EnvironmentCallBack environment)
    {
        this.envCallback = environment;
    }

    public EnvironmentCallBack getEnvironmentCallBack()
    {
        return envCallback;
    }

    /**
     * Returns the tracked count. Dead references are purged only once the set exceeds 10,000
     * entries, so below that the count includes collected objects, and after a purge it can drop
     * back under 10,000.
     */
    public int trackNewObject(Scriptable obj)
    {
        WeakReference<Scriptable> wref = new WeakReference<Scriptable>(obj, jsObjRefQue);
        jsObjs.add(wref);

        int n = jsObjs.size();
        if (n > 10000)
        {
            for (Reference<? extends Scriptable> ref; (ref = jsObjRefQue.poll()) != null;)
                jsObjs.remove(ref);
            n = jsObjs.size();
        }
        return n;
    }

    public static boolean quotaCollectionCreate(Adapter<?> adapter)
    {
        // retrieve the current context
        ScriptContext cx = getCurrentContext();

        // With no current context nothing is tracked and creation is always allowed.
        if (cx != null)
        {
            return cx.doQuotaCollectionCreate(adapter);
        }
        return true;
    }

    /**
     * Purges dead entries only past 500 tracked collections and asks the quota only when at least
     * 500 remain alive. Example: 501 entries with 10 already dead leaves 491 and returns true
     * without a check, while 501 with none dead lets check(501) decide.
     */
    private boolean doQuotaCollectionCreate(Adapter<?> adapter)
    {
        WeakReference<Object> wref = new WeakReference<Object>(adapter.__impl(), collsRefQue);
        colls.add(wref);

        int n = colls.size();
        if (n > 500)
        {
            for (Reference<? extends Object> ref; (ref = collsRefQue.poll()) != null;)
                colls.remove(ref);

            // count only collections that are still alive
            n = colls.size();
            if (n >= 500)
            {
                return collectionCountQuota.check(n);
            }
        }

        return true;
    }

    @Override
    public void observeInstructionCount(int instructionCount)
    {
        // A timeout of 0 skips the check even when a debugger is attached.
        if (timeout > 0)
        {

            long timeoutValue = timeout;
            // With a ScriptDebuggerImpl attached, a timeout shorter than 30 minutes is raised to
            // 30 minutes, while longer ones stay as set; a profiler installed as debugger does not
            // count.
            if (getDebugger() != null && getDebugger() instanceof ScriptDebuggerImpl && timeout < MAX_DEBUGGING_TIMEOUT)
            {
                // if debugging is enabled then provide more time (timeout)
                timeoutValue = MAX_DEBUGGING_TIMEOUT;
            }
                        
            long current = System.currentTimeMillis();
            // Elapsed time counts from the last resetTimer call.
            if (current - startTime > timeoutValue)
                throw new ScriptingTimeoutError("Runtime of script more than " + timeoutValue //$NON-NLS-1$
                                + " milliseconds. Script stopped."); //$NON-NLS-1$
        }
    }

    /**
     * Uses the same limit as observeInstructionCount and goes negative once it is exceeded; with
     * timeout 0 and no debugger the result is zero or less.
     */
    public long getTimeoutRemaining()
    {
        long timeoutValue = timeout;
        if (getDebugger() != null && getDebugger() instanceof ScriptDebuggerImpl && timeout < MAX_DEBUGGING_TIMEOUT)
        {
            // if debugging is enabled then provide more time (timeout)
            timeoutValue = MAX_DEBUGGING_TIMEOUT;
        }
        long current = System.currentTimeMillis();
        return timeoutValue - (current - startTime);
    }

    @Override
    public boolean visibleToScripts(String className)
    {
        // In unrestricted mode the answer comes only from the adapter mapping's package check,
        // inverted; otherwise AdapterFactory decides, and java.lang.Object is always visible.
        if (unrestricted)
        {
            if (AdapterFactory.getMapping().isPackageNameAllowed(className))
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        return AdapterFactory.visibleToScripts(className)
                        || className.equals(("java.lang.Object")); //$NON-NLS-1$
    }

}
