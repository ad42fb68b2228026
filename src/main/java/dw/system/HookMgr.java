package dw.system;

import com.dralelor.core.script.capi.adapter.API;
import com.dralelor.core.script.util.ContextUtil;

import org.mozilla.javascript.Undefined;

/**
 * The hook manager allows you to register and run hooks for a given extension point. Hooks are
 * functions that are called at selected places in the storefront.
 */
public class HookMgr extends API
{
	/**
	 * Only the static methods are meant to be used, so no instances are created.
	 */
	private HookMgr()
	{
	}

    /** 
      * Invokes the hook functions that are registered for the extension point. 
      * 
      * @param extensionPoint The hook extension point, for example, 'app.payment.adaptor.payTest' 
      * @param function The function to invoke for the hook extension point, for example, 'Handle'
      * @param args The arguments passed to the hook function.
      * 
      * @return Returns the return value from the registered hook function, or undefined if the
      *         hook manager reports no result.
      * 
      * @throws Throwable Errors that happen during processing, for example, when a hook function throws 
      *         an exception, are not caught. 
      */
	public static Object callHook(String extensionPoint, String function, Object... args) throws Throwable
	{
		// The hook manager is looked up from the current script context on every call rather than
		// cached, so it always belongs to the engine running the calling script.
		com.dralelor.core.script.capi.hooks.HookMgr hookMgr = ContextUtil.safeGetScriptContext().getEngine().getHookMgr();
		Object result = hookMgr.callHook(extensionPoint, function, args);
		// This is an identity check against the engine's sentinel. Scripts get undefined instead
		// of the marker, while a real null returned by a hook stays null.
		if (result == com.dralelor.core.script.capi.hooks.HookMgr.NO_RESULT)
			result = Undefined.instance;

		return result;
	}

	/**
	  * Determines whether the hook manager has a hook implementation for the extension point. 
      * 
      * @param extensionPoint The name of the extension point to check for an implementation, for
      *        example, 'app.payment.adapter.add'.
      * 
      * @return true if at least one implementation for an extension point is available; otherwise, false. 
	 */
	public static boolean hasHook(String extensionPoint)
	{
		com.dralelor.core.script.capi.hooks.HookMgr hookMgr = ContextUtil.safeGetScriptContext().getEngine().getHookMgr();

		// This answers through the engine's hasHookOrDefault check, not a plain lookup of
		// registered hooks.
		return hookMgr.hasHookOrDefault(extensionPoint);
	}
}
