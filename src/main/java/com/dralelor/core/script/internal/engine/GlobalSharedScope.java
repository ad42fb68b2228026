package com.dralelor.core.script.internal.engine;

import com.dralelor.core.script.capi.LogCallBack;
import com.dralelor.core.script.capi.ScriptActivityContext;
import com.dralelor.core.script.capi.adapter.EmptyUtil;
import com.dralelor.core.script.util.ScriptUtil;
import com.dralelor.kernel.Kernel;

import java.lang.reflect.Array;
import java.text.MessageFormat;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.DralelorRhino;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.IdScriptableObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * A GlobalSharedScope entity is a prepared scope to be constructed
 * by {@link GlobalSharedScopeFactory} and to be used for sharing
 * by InstanceScope entities. This scope contains common global functions 
 * and is sealed after construction.
 */
public class GlobalSharedScope extends IdScriptableObject
{
    static final long serialVersionUID = -8353103506053173033L;

    // only construct me via GlobalSharedScopeFactory!
    GlobalSharedScope(
        GlobalSharedScopeFactory factory,
        Context cx
    ) {
    	// hook up the standard classes
        cx.initStandardObjects(this, true);
        
        // lazy-init the XML and RegExp objects
        ScriptableObject.getProperty(this, "XML");
        ScriptableObject.getProperty(this, "RegExp");
        
        // Now, we remove the package accessors (java, com, javax, etc)
        get("Packages", this);
        ScriptableObject.deleteProperty(this, "JavaAdapter");
        ScriptableObject.deleteProperty(this, "JavaImporter");
        ScriptableObject.deleteProperty(this, "Continuation");
        ScriptableObject.deleteProperty(this, "java");
        ScriptableObject.deleteProperty(this, "javax");
        ScriptableObject.deleteProperty(this, "org");
        ScriptableObject.deleteProperty(this, "com");
        ScriptableObject.deleteProperty(this, "edu");
        ScriptableObject.deleteProperty(this, "net");

        // now set up some custom helper methods
    	String[] names = { 
    	    "empty", 
    	    "importScript",
    	    "newArray",
    	    "newNativeArray",
            "trace",
    	};
        // DONTENUM keeps the helpers out of for-in over the global scope. Each name must match a
        // public static method of this class.
        defineFunctionProperties(names, GlobalSharedScope.class, ScriptableObject.DONTENUM);
        // After sealing, properties can no longer be added, changed or deleted, so all setup has
        // to happen above.
        sealObject();
    }

    /**
     * Resets this GlobalSharedScope entity to its initial state, so that
     * GlobalSharedScopeFactory#get can recycle it.
     * This includes:
     * <ul>
     * <li>Resetting the E4X default settings.</li>
     * <li>Clearing the class cache associated to this scope.</li>
     * </ul>
     */
    public void reset()
    {
        // Calling XML.defaultSettings restores E4X options that scripts may have changed. The call
        // needs a current Context, and exiting in finally keeps enter and exit balanced even if it
        // throws.
        Scriptable xml_class = (Scriptable)get("XML", this);
        Function proc = (Function)xml_class.get("defaultSettings", this);
        Context cx = Context.enter();
        try
        {
            proc.call(cx, this, this, null);
        }
        finally
        {
            Context.exit();
        }

        // this is required to restore the clean state of the scope
        DralelorRhino.clearClassCache(this);
    }

    /**
     * This is for insider access only.
     */
    @Override
    public String getClassName()
    {
        return "SharedScope";
    }

    /**
     * Function to evaluate if the argument is &quot;empty&quot; as
     * defined by {@link com.dralelor.core.script.capi.adapter.EmptyUtil#empty} 
     *
     * @param cx the context of the caller where to execute in
     * @param funObj the function this was called on
     * @param args the arguments provided to this function
     * @param thisObj the This scope object
     *
     * @return {@code true} if the specified object must be considered empty
     * @see com.dralelor.core.script.capi.adapter.EmptyUtil#empty
     */
	public static boolean empty(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        // Exactly one argument is accepted.
        if (args.length == 0) {
            throw Context.reportRuntimeError("empty() called with no argument.");
        }

        if (args.length > 1) {
            throw Context.reportRuntimeError("empty() called with more than one argument.");
        }

        return EmptyUtil.empty(args[0]);
	}

    /**
     * The 'importScript' global function. Imports the named script via
     * the script activity context.
     *
     * @param cx the context of the caller this function is executed in
     * @param funObj the function this was called on
     * @param args the arguments provided to this function
     * @param thisObj the This scope object
     */
	public static void importScript(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		if (args.length != 1) {
			throw Context.reportRuntimeError("importScript() called with wrong number of arguments.");
		}
		// Only a java.lang.String passes. Other values are rejected rather than converted.
		if (!(args[0] instanceof String)) {
			throw Context.reportRuntimeError("importScript() not called with a String argument.");
		}

		String scriptName = (String) args[0];

        ScriptActivityContext activityContext = (ScriptActivityContext) Kernel.getInstance().getBean("script.activityContext");
        // The script is imported into the caller's this scope, not into this shared scope.
        activityContext.importScript(thisObj, scriptName);
	}

    /**
     * Creates a new one-dimensional Java array; same as {@link #newNativeArray}.
     *
     * @param cx the context of the caller this function is executed in
     * @param funObj the function this was called on
     * @param args the arguments provided to this function
     * @param thisObj the This scope object
     * @return the Java array
     * @see #newNativeArray
     */
	public static Object newArray(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        return newNativeArray(cx, thisObj, args, funObj);
    }

    /**
     * Creates a new one-dimensional Java array for the given class and
     * numeric size.
     *
     * Example: var a = newNativeArray(Class.forName("my.package.MyClass"), 3);
     *
     * @param cx the context of the caller this function is executed in
     * @param funObj the function this was called on
     * @param args the arguments provided to this function
     * @param thisObj the This scope object
     * @return the Java array
     */
    public static Object newNativeArray(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        // Arguments are converted to Java in place before checking them. After conversion args[0]
        // must be a Class and args[1] a Number.
        ScriptUtil.toJava(args);

        if (args.length != 2) {
            throw Context.reportRuntimeError("newNativeArray() called with wrong number of arguments.");
        }

        final Class<?> clazz = (Class<?>) args[0];
        // Fractions are truncated, so 2.9 gives a length of 2. A negative size makes
        // Array.newInstance throw NegativeArraySizeException.
        final int size = ((Number) args[1]).intValue();

        return Array.newInstance(clazz, size);
    }

    /**
     * Trace method, this method should be only used for debugging purpose.
     *
     * @param cx the context of the caller this function is executed in
     * @param funObj the function this was called on
     * @param args the arguments provided to this function
     * @param thisObj the This scope object
     */
	public static void trace(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        ScriptUtil.toJava(args);

        // With no arguments an empty line is logged. With one, its toString is logged. With more,
        // the first is a MessageFormat pattern, so trace("{0} of {1}", 3, 5) logs "3 of 5".
        LogCallBack logger = ScriptContext.getCurrentEnvCallBack().getScriptLog();

        if (args.length < 1) {
            logger.trace("");
        } else if (args.length == 1) {
            logger.trace(args[0].toString());
        } else {
            String msg = args[0].toString();
            Object[] args2 = new Object[args.length - 1];
            System.arraycopy(args, 1, args2, 0, args2.length);
            logger.trace(MessageFormat.format(msg, args2));
        }
	}
}
