package com.dralelor.core.script.internal.engine;

import com.dralelor.core.script.capi.adapter.AdapterFactory;
import com.dralelor.kernel.version.Version;
import com.dralelor.kernel.version.VersionProvider;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.DralelorRhino;
import org.mozilla.javascript.NativeJavaClass;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Factory for GlobalSharedScope entities.
 * <p>
 * This factory is optimized for recycling these scopes which depends on
 * that the internal Scriptable state may be modified after being used 
 * once and will remain in this state over multiple uses.
 * This implies that for the scope constructed once by 
 * {@link #get get}, there must be no additional state modifications 
 * being done. These changes may be done only by passing an instance 
 * to {@link #release}.
 */
public class GlobalSharedScopeFactory
{
	
    @Autowired
    private VersionProvider vprovider = null;
    
    // max count is 200
    private static final int MAX_POOL = 200;

    // all shared scope entities are collected here
    private static List<GlobalSharedScope> pool = new ArrayList<GlobalSharedScope>();

    // The internal class cache template
    private volatile Object classCacheTemplate;

    // The version on which the class cache was captured;
    // ILLEGAL until captured and after the pool was cleared.
    private volatile Version classCacheVersion = Version.ILLEGAL;

    /**
     * Constructs the GlobalSharedScopeFactory. 
     */
    public GlobalSharedScopeFactory()
    {
    }
    
    /**
     * Gets a initialized global scope suitable for an script instance.
     * 
     * @return initialized global scope
     */
    public GlobalSharedScope get ()
    {
        GlobalSharedScope gs = null;
        synchronized (pool)
        {
            // After a version change, pooled scopes and the template are dropped, so no scope
            // carries a class cache from an older version.
            if (!ObjectUtils.equals(vprovider.getCurrentVersion(), this.classCacheVersion))
            {
                clearPool();
            }
            if (pool.size() > 0)
            {
                gs = pool.remove(0);
            }
            if (gs == null)
            {
                // Building a scope needs a current Context. Exiting in finally keeps enter and
                // exit balanced.
                Context cx = Context.enter();
                try
                {
                    gs = new GlobalSharedScope(this, cx);
                }
                finally
                {
                    Context.exit();
                }
            }
            // Capture happens lazily under the pool lock, so only one capture runs at a time.
            if (classCacheTemplate == null)
            {
                captureClassCache();
            }
            if (classCacheTemplate != null)
            {
                // Every scope handed out, new or recycled, gets the template's class table.
                DralelorRhino.fillClassTable(gs, classCacheTemplate);
            }
        }
        return gs;
    }

    /**
     *  Releases this global scope and puts it back into the pool
     *  unless the pool is full.
     *
     *  @param gs the GlobalSharedScope to be released
     */
    public void release (GlobalSharedScope gs)
    {
        try
        {
            // A failed reset is only printed, and the scope is still returned to the pool.
            gs.reset();
        }
        catch (Exception exc)
        {
        	System.out.println(exc);
        	exc.printStackTrace();
        }
        synchronized (pool)
        {
            // When the pool is full, the scope is simply dropped.
            if (pool.size() < MAX_POOL)
            {
                pool.add(gs);
            }
        }
    }

    /**
     * Clears out all existing entities in this factory's
     * pool and invalidates the captured class cache template.
     * This affects all global scope entities that gets
     * discarded by the GC and re-created by next {@link #get()} call.
     */
    public void clearPool()
    {
        synchronized (pool)
        {
            pool.clear();
            classCacheTemplate = null;
            //ensure that on the next call class cache template will be captured, the pool will be cleared
            classCacheVersion = Version.ILLEGAL;
        }
    }
    
    /**
     * Captures the internal class cache of the global object(s).
     * After that, each instance scope may use this pre-filled class
     * cache to avoid overhead of filling out the class cache later.
     */
    public void captureClassCache() {
        Context cx = Context.enter();
        try {
            // A throwaway scope is used so pooled scopes stay untouched. Creating a
            // NativeJavaClass for each API class fills the prototype's class table, which is then
            // copied.
            InstanceScope is = new InstanceScope(new GlobalSharedScope(this, cx));
            for (Class<?> clazz : AdapterFactory.getMapping().getPublicAndProtectedAPIClasses()) {
                new NativeJavaClass(is, clazz);
            }
            classCacheTemplate = DralelorRhino.getClassTableCopy(is.getPrototype());
            // The version is recorded only on success. After either caught error the template
            // stays null, so the next get() tries to capture again.
            classCacheVersion = vprovider.getCurrentVersion();
        } catch (IllegalAccessError error) {
        	// the class cache template stays uncaptured
        	
        } catch (IllegalArgumentException exc) {
        	// the class cache template stays uncaptured
        	
        } finally {
            Context.exit();
        }
    }
}
