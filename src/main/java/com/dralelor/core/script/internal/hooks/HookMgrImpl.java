/*
 * Routes calls on named extension points to JavaScript hook modules, which HookRegistry finds per
 * cartridge, and falls back to optional Java default implementations registered per extension
 * point. Typed callers get a dynamic proxy whose HookHandler sends every interface method through
 * invokeHookAndDefaults. Untyped callers pass a function name and arguments directly.
 * invokeHookAndDefaults reuses an active Rhino top call or enters a fresh EvalScope, calls the
 * named function in each hook module, and runs the default only when no script produced a result.
 * The cartridge list comes from the current script context's environment callback, or else from
 * the engine's default.
 */
package com.dralelor.core.script.internal.hooks;

import com.dralelor.core.script.capi.Engine;
import com.dralelor.core.script.capi.EnvironmentCallBack;
import com.dralelor.core.script.capi.EvalScope;
import com.dralelor.core.script.capi.ScriptingException;
import com.dralelor.core.script.capi.adapter.AdapterFactory;
import com.dralelor.core.script.capi.hooks.HookMgr;
import com.dralelor.core.script.internal.engine.ScriptContext;
import com.dralelor.core.script.internal.mapping.ClassMapping;
import com.dralelor.core.script.internal.module.ModuleId;
import com.dralelor.core.script.util.ScriptUtil;
import com.dralelor.kernel.logging.KernelLogger;
import com.google.common.base.Defaults;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.base.Throwables;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public class HookMgrImpl implements HookMgr
{
    /*
     * Logger.
     */
    private static KernelLogger CUSTOM_LOGGER =
                    KernelLogger.getCustomLogger("hooks");
    
    /**
     * Registry of the script hooks per cartridge and extension point.
     */
    private HookRegistry registry;

    /**
     * Default implementations keyed by extension point; registering again for the same key
     * replaces the earlier entry, since put overwrites.
     */
    private final ConcurrentHashMap<String, DefaultEntry<?>> defaults =
                    new ConcurrentHashMap<>();
    /**
     * Used only to obtain the default environment callback when no script context supplies one.
     */
    private Engine engine;

    /**
     * Create instance of hook manager associated with passed engine instance.
     * @param engine The owning engine.
     */
    public HookMgrImpl(Engine engine)
    {
        this.engine = engine;
        // The registry gets the same engine so it can resolve hook files through the engine's
        // module file system.
        this.registry = new HookRegistry(engine);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public <T> void registerDefault(String extensionPoint, Class<T> hookIntf,
                    Supplier<? extends T> supplier)
    {
        // The interface stored here is later compared by identity in the typed callHook, so
        // callers must pass the exact same Class object.
        defaults.put(extensionPoint, new DefaultEntry(hookIntf, supplier));
    }

    public <T> void registerDefault(String extensionPoint, Class<T> hookIntf,
                    final Class<? extends T> clazz)
    {
        // Each get creates a new instance, so every callHook gets a fresh default object; the
        // class needs an accessible no-argument constructor, otherwise the checked exception is
        // rethrown unchecked.
        registerDefault(extensionPoint, hookIntf, new Supplier<T>() {

            public T get()
            {
                try
                {
                    return clazz.newInstance();
                }
                catch (InstantiationException exc)
                {
                    throw Throwables.propagate(exc);
                }
                catch (IllegalAccessException exc)
                {
                    throw Throwables.propagate(exc);
                }
            }
        });
    }

    public <T> void registerDefault(String extensionPoint, Class<T> hookIntf, T instance)
    {
        // Suppliers.ofInstance hands out the same object on every call, so this one instance is
        // shared by all hook invocations and threads.
        registerDefault(extensionPoint, hookIntf, Suppliers.ofInstance(instance));
    }

    /*
     * (non-Javadoc)
     * @see
     * com.dralelor.core.script.capi.hooks.HookMgr#hasHook(java.lang.String)
     */
    public boolean hasHook(String extensionPoint)
    {
        EnvironmentCallBack env = getEnvironmentCallback();
        // Only script hooks count here; registered defaults are ignored, unlike in
        // hasHookOrDefault. The lookup may load or reload cartridge registries as a side effect.
        return registry.hasEntries(env, extensionPoint);
    }

    public boolean hasHookOrDefault(String extensionPoint)
    {
        EnvironmentCallBack env = getEnvironmentCallback();
        return registry.hasEntries(env, extensionPoint) || defaults.containsKey(extensionPoint);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.dralelor.core.script.capi.hooks.HookMgr#callHook(java.lang.String, java.lang.Class, java.lang.Object)
     */
    public <T> T callHook(String extensionPoint, Class<T> hookIntf, Object defaultResult)
    {
        T defaultImpl = null;
        @SuppressWarnings("unchecked")
        DefaultEntry<T> defaultEntry = (DefaultEntry<T>)defaults.get(extensionPoint);
        // The supplier runs once per callHook, so the returned proxy keeps a single default
        // instance for all of its method calls. A subinterface, or a class from another loader,
        // fails the identity check with IllegalArgumentException.
        if (defaultEntry != null)
        {
            Preconditions
                            .checkArgument(
                                            defaultEntry.intf == hookIntf,
                                            "internal: hook called with different interface then the one use for registering the default impl");
            defaultImpl = defaultEntry.supplier.get();
        }
        InvocationHandler handler = new HookHandler<T>(extensionPoint, defaultImpl, defaultResult);
        // No script runs here; work happens only when a proxy method is invoked, including equals,
        // hashCode and toString, which Proxy also dispatches to the handler.
        return (T)Proxy.newProxyInstance(hookIntf.getClassLoader(), new Class[] { hookIntf },
                        handler);
    }

    public Object callHook(String extensionPoint, String functionName, final Object[] args)
    {
        Object defaultImpl = null;
        Method method = null;
        @SuppressWarnings("unchecked")
        DefaultEntry<Object> defaultEntry = (DefaultEntry<Object>)defaults.get(extensionPoint);
        if (defaultEntry != null)
        {
            // The default is created even when none of its methods matches functionName, and is
            // then discarded.
            defaultImpl = defaultEntry.supplier.get();
            // there is a default imp. then there should be a callMethod for it.
            Method[] methods = defaultImpl.getClass().getMethods();
            // Takes the first public method with a matching name, inherited ones included;
            // parameter types are not compared, so with overloads the choice depends on the order
            // getMethods returns.
            for (Method m : methods)
            {
                if (m.getName().equals(functionName))
                {
                    method = m;
                    break;
                }
            }
            // A default without a method cannot be invoked, so clearing it makes
            // invokeHookAndDefaults skip the fallback; a null method also means scripts' last
            // result wins.
            if (method == null)
            {
                // interface does not have the callMethod. Ignore the impl, too.
                defaultImpl = null;
            }
        }

        return invokeHookAndDefaults(extensionPoint, functionName, args, defaultImpl, method);
    }

    public Object callHookWithInternalArgs(String extensionPoint, String functionName,
                    Object... args)
    {
        if (args != null)
        {
            // The array is converted in place, so an array passed by the caller is modified.
            for (int i = 0; i < args.length; ++i)
                args[i] = AdapterFactory.toAPI(args[i]);
        }
        Object result = callHook(extensionPoint, functionName, args);
        // A null result is returned unchanged; any other value is converted from its script form
        // to Java and then to the internal form.
        if (result != null)
            result = AdapterFactory.toInternal(ScriptUtil.toJava(result));
        return result;
    }

    Object invokeHookAndDefaults(String extensionPoint, String functionName, final Object[] args,
                    Object defaultImpl, Method method)
    {
        // There is a special return value to indicate that a hook does not
        // want to return response.
        Object tmp, result = NO_RESULT;

        // Any argument that still needs wrapping makes the call fail with ScriptingException
        // before any hook module is loaded or run.
        if (args != null)
        {
            for (Object arg : args)
            {
                // Note: undefined, null and script values are allowed.
                if (AdapterFactory.needsWrapping(arg))
                    throw new ScriptingException("internal error: hook called with none API object");
            }
        }
        EnvironmentCallBack env = getEnvironmentCallback();
        // Hooks come in cartridge order, then in the order they appear in each hooks file.
        List<HookRegistry.ScriptHook> hooks = registry.getEntries(env, extensionPoint);
        if (!hooks.isEmpty())
        {
            EvalScope evalScope = null;
            Scriptable scope = null;
            // init rhino context, etc in a nested try-finally block.
            ScriptContext ctxt = null;
            try
            {
                // maybe called in a middle of being in script land,
                // so check whether the global context is still valid
                ctxt = (ScriptContext)Context.getCurrentContext();
                // Inside a running script, the current context and top-call scope are reused so
                // nested hook calls share them; otherwise a new EvalScope is entered here and
                // exited in the finally block.
                if (ctxt != null && ScriptRuntime.hasTopCall(ctxt))
                {
                    scope = ScriptRuntime.getTopCallScope(ctxt);
                }
                else
                {
                    evalScope = new EvalScope();
                    ctxt = evalScope.contextEnter();
                    scope = evalScope.getRhinoScope();
                }
                // Arguments are converted once and shared by all hooks, so a hook that changes a
                // script-object argument affects the hooks after it.
                Object[] scriptArgs = ScriptUtil.toScriptNewArray(scope, args);

                // Without a method every hook runs and the last result wins; with one, the loop
                // stops at the first hook that gives a result. For example, if hooks A and B
                // return 1 and 2, the untyped call returns 2 and the typed call returns 1
                // converted to its return type.
                for (HookRegistry.ScriptHook scriptHook : hooks)
                {
                    tmp = callScriptFunction(ctxt, scope, scriptHook.getModuleId(), functionName,
                                    scriptArgs);
                    // without a method the last result wins, otherwise the first one
                    if (tmp != NO_RESULT)
                        result = tmp;
                    if (result != NO_RESULT && method != null)
                    {
                        Class<?> methodReturnType = method.getReturnType();
                        Class<?> returnType;
                        // Declared return types that need wrapping are converted to their adapter
                        // class from the class mapping rather than to the declared type.
                        if (AdapterFactory.needsWrapping(methodReturnType))
                        {
                            ClassMapping classMapping =
                                            AdapterFactory.getMapping().findAdapterMapping(
                                                            methodReturnType);
                            returnType = classMapping.getAdapterClass();
                        }
                        else
                        {
                            returnType = methodReturnType;
                        }
                        // A null result of a void method needs no conversion.
                        if (method.getReturnType() == void.class && result == null)
                            break;

                        result = Context.jsToJava(result, returnType);
                        break;
                    }
                }
            }
            finally
            {
                // Only a context entered in this call is exited; a reused outer context stays
                // active.
                if (evalScope != null)
                {
                    evalScope.contextExit();
                    evalScope = null;
                }
            }
        }
        // When defaultImpl is set, method is also set: the proxy passes its own method, and the
        // by-name path clears the default when no method matched. The default receives the
        // original API arguments, not the script arrays.
        if (result == NO_RESULT && defaultImpl != null)
        {
            try
            {
                result = method.invoke(defaultImpl, args);
            }
            catch (IllegalAccessException e1)
            {
                Throwables.propagate(e1);
            }
            catch (IllegalArgumentException e1)
            {
                Throwables.propagate(e1);
            }
            catch (InvocationTargetException e)
            {
                // Throwables.propagate always throws, so a failing default never yields a result;
                // exceptions from the default's own code are rethrown with the target exception
                // unwrapped.
                Throwables.propagate(e.getTargetException());
            }
        }
        return result;
    }

    /**
     * Dispatch the extension point invocation to a script. Could be more efficient but fine.
     * @param ctxt The current script execution context.
     * @param top The top scope of the script engine to resolve 
     *            the script modules in.
     * @param moduleId The script to invoke (as module id).
     * @param functionName
     *            The function to dispatch to.
     * @param args The script arguments. Since this is script internal
     *             call, arguments are script objects.
     *             
     * @return The result of the script function.
     */
    private Object callScriptFunction(Context ctxt, Scriptable top, ModuleId moduleId,
                    String functionName, Object[] args)
    {
        // Hook modules are resolved through the scope's require function; without one, every hook
        // yields NO_RESULT.
        final Object require = ScriptableObject.getProperty(top, "require");
        if (require instanceof Function)
        {
            CUSTOM_LOGGER.debug("Executing script '" + moduleId + " / " + functionName);
            Object result = Scriptable.NOT_FOUND;
            // Inside a top call, require and the function are called directly; otherwise each goes
            // through doTopCall, which sets up the top-call state Rhino needs.
            if (ScriptRuntime.hasTopCall(ctxt))
            {
                Object module =
                                ((Function)require).call(ctxt, top, null,
                                                new String[] { moduleId.getURI() });
                if (module instanceof Scriptable)
                {
                    // A module that does not export functionName leaves result as NOT_FOUND, so
                    // that hook is skipped without error.
                    if (ScriptableObject.hasProperty((Scriptable)module, functionName))
                    {
                        result = ScriptableObject.callMethod(ctxt, (Scriptable)module,
                                        functionName, args);
                    }
                }
            }
            else
            {
                Object module =
                                ScriptRuntime.doTopCall((Function)require, ctxt, top, null,
                                                new String[] { moduleId.getURI() });
                if (module instanceof Scriptable)
                {
                    if (ScriptableObject.hasProperty((Scriptable)module, functionName))
                    {
                        Object function =
                                        ScriptableObject.getProperty((Scriptable)module,
                                                        functionName);
                        // Only this branch rejects a non-function property explicitly; callMethod
                        // in the other branch reports that case on its own.
                        if (!(function instanceof Function))
                            throw ScriptRuntime.notFunctionError(module, functionName);
                        result = ScriptRuntime.doTopCall((Function)function, ctxt, top, null, args);
                    }
                }
            }
            // Undefined and NOT_FOUND both become NO_RESULT, but a JavaScript null comes back as
            // null and counts as a result. It therefore stops the typed loop and blocks the
            // default fallback.
            if (result != Undefined.instance && result != Scriptable.NOT_FOUND)
                return result;
        }
        // else no hook was registered for this extension point
        return NO_RESULT;
    }

    /*
     * InvocationHandler for hook invocations that will resolve the script and invoke the function.
     */
    class HookHandler<T> implements InvocationHandler
    {
        private String extensionPoint;
        private T defaultImpl;
        private Object defaultResult;

        HookHandler(String extensionPoint, T defaultImpl, Object defaultResult)
        {
            this.extensionPoint = extensionPoint;
            this.defaultImpl = defaultImpl;
            this.defaultResult = defaultResult;
        }

        /**
         * Runs once per proxy method call, with the default instance and defaultResult fixed when
         * the proxy was created.
         */
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            Object result =
                            invokeHookAndDefaults(extensionPoint, method.getName(), args,
                                            defaultImpl, method);

            // defaultResult applies only when neither a script nor the default implementation gave
            // a result.
            if (result == NO_RESULT)
                result = defaultResult;

            // handle default value for primitive types.
            if (result == null && method.getReturnType().isPrimitive())
                result = Defaults.defaultValue(method.getReturnType());
            return result;
        }
    }

    /**
     * Pairs the interface given at registration with its supplier; intf is checked only by the
     * typed callHook.
     */
    static class DefaultEntry<T>
    {
        Class<T> intf;
        Supplier<? extends T> supplier;

        DefaultEntry(Class<T> intf, Supplier<? extends T> supplier)
        {
            this.intf = intf;
            this.supplier = supplier;
        }
    }

    /**
     * Get the current environment callback or the default.
     * @return The environment callback.
     */
    EnvironmentCallBack getEnvironmentCallback()
    {
        EnvironmentCallBack env = null;
        // A context entered on this thread is cast to ScriptContext, so a plain Rhino Context
        // there raises ClassCastException. Without a context, or when its callback is null, the
        // engine default is used.
        Context ctxt = Context.getCurrentContext();
        if (ctxt != null)
            env = ((ScriptContext)ctxt).getEnvironmentCallBack();
        if (env == null)
            env = engine.getDefaultEnvironmentCallback();
        return env;
    }
}
