package com.dralelor.core.script.capi;

import com.dralelor.core.script.internal.engine.InstanceScope;
import com.dralelor.core.script.internal.engine.ScriptCompiler;
import com.dralelor.core.script.internal.engine.ScriptContext;
import com.dralelor.core.script.internal.module.ModuleFileSystem;
import com.dralelor.core.script.internal.module.ModuleUtil;
import com.dralelor.core.script.util.ScriptUtil;
import com.dralelor.kernel.Kernel;

import java.io.File;
import java.io.IOException;
import java.io.Reader;

import org.apache.commons.io.IOUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Evaluation scope object which holds global variables, provides access to the
 * Rhino scope and handles the conversion between Rhino objects and Java
 * objects. The scope of the script is associated with a particular cartridge.
 * When a scope is not needed anymore, it must be closed using the
 * {@link #close()} method.
 */
public class EvalScope
{
    /**
     * Current namespace
     */
    private Object namespace;

    /**
     * Associated instance scope
     */
    private final InstanceScope instanceScope;

    /**
     * IO callback on environment
     */
    private EnvironmentCallBack callback;

    /**
     * Timeout value
     */
    private long timeout = 0;

    /**
     * Unrestricted scope
     */
    private boolean unrestricted = false;

    /**
     * The associated compiler
     */
    private final ScriptCompiler compiler = new ScriptCompiler();

    /**
     * Create EvalScope object.
     * 
     * @param ns
     *            namespace object.
     * @param env
     *            environment callback
     */
    public EvalScope(Object ns, EnvironmentCallBack env)
    {
        // Every scope starts restricted. The namespace is bound to the instance scope with the
        // flag value current at that time.
        this.unrestricted = false;
        // Each EvalScope gets its own instance scope from the ScriptActivityContext bean. close()
        // releases it.
        this.instanceScope = Kernel.getInstance()
                        .getBean(ScriptActivityContext.class)
                        .createInstanceScope();
        this.namespace = ns;
        this.instanceScope.setNamespace(this.namespace, this.unrestricted);
        this.callback = env;
    }

    /**
     * Create EvalScope object with namespace object null and specified
     * environment callback.
     * 
     * @param env
     *            environment callback
     */
    public EvalScope(EnvironmentCallBack env)
    {
        this(null, env);
    }

    /**
     * Create EvalScope object with default namespace and default environment.
     */
    public EvalScope()
    {
        // The engine defaults are read once here. Changing them on the engine later does not
        // affect this scope.
        this(Kernel.getInstance().getBean(ScriptActivityContext.class)
                        .getEngine().getDefaultNamespace(),
             Kernel.getInstance().getBean(ScriptActivityContext.class)
                            .getEngine().getDefaultEnvironmentCallback());
    }

    /**
     * Close the EvalScope object.
     */
    public void close()
    {
        // Call this exactly once when the scope is no longer needed. Every constructor acquires an
        // instance scope.
        this.instanceScope.close();
    }

    /**
     * Seal the Rhino scope object to prevent further changes. (See Rhino's
     * ScriptableObject class)
     */
    public void sealScope()
    {
        // After sealing, Rhino rejects adding or deleting properties on the sealed object, so
        // later put or remove calls on it fail.
        this.instanceScope.sealScope();
    }

    /**
     * Return the instance scope object.
     * 
     * @return Current {@link InstanceScope} object.
     */
    public Scriptable getRhinoScope()
    {
        return this.instanceScope;
    }

    /**
     * Enter the JavaScript context from the eval scope. Calls to
     * contextEnter() must be followed by contextExit().
     */
    public ScriptContext contextEnter()
    {
        // The cast holds only while the global Rhino factory produces ScriptContext instances,
        // which Engine.postConstruct sets up.
        ScriptContext cx = (ScriptContext) Context.enter();
        // If the thread already has a context, Context.enter() returns that same one. These
        // settings then overwrite the outer caller's values, and exiting does not restore them.
        cx.setEnvironmentCallBack(this.callback);
        cx.setTimeout(this.timeout);
        return cx;
    }

    /**
     * Exits the current context and restores it to the previous state, usually
     * by unbinding the thread in the context.
     * 
     */
    public void contextExit()
    {
        // Rhino counts enters per thread and releases the context only when the count returns to
        // zero. Every contextEnter must therefore be matched by exactly one call here.
        Context.exit();
    }

    /**
     * Sets the cartridge name for a script file. The cartridge name is also
     * used as the module id.
     * 
     * @param cartridgeName
     *            the cartridge name this EvalScope belongs to.
     */
    public void setCartridge(String cartridgeName)
    {
        ((InstanceScope) getRhinoScope()).setScriptCartridgeName(cartridgeName);
        // The cartridge name also serves as the module id.
        setModuleId(cartridgeName);
    }

    /**
     * Set module id that correlates with the supplied module file. E.g. using
     * the moduleId will allow easier identification of module scope files when
     * debugging. E.g. "cartridge/scripts/module.js"
     * 
     * @param moduleFile
     *            the module file
     */
    public void setModuleId(File moduleFile)
    {
        // The id stays null when no module filesystem is configured, and that null is passed on as
        // the module id.
        String moduleId = null;
        // A context is entered only so that cx.getEngine() is available. It is exited before
        // setModuleId(String) enters again.
        ScriptContext cx = contextEnter();
        try
        {
            ModuleFileSystem fs = cx.getEngine().getModuleFileSytem();
            if (fs != null)
            {
                moduleId = fs.getModuleId(moduleFile);
            }
        }
        finally
        {
            contextExit();
        }
        setModuleId(moduleId);
    }

    /**
     * Set module id
     * 
     * @param moduleId
     *            the moduleId
     */
    public void setModuleId(String moduleId)
    {
        contextEnter();
        try
        {
            ModuleUtil.setModuleId(this.instanceScope, moduleId);
        }
        finally
        {
            contextExit();
        }
    }

    /**
     * Retrieve the moduleId
     * 
     * @return retrieved module id
     */
    public String getModuleId()
    {
        String moduleId = null;
        contextEnter();
        try
        {
            Object moduleObject = ScriptableObject.getProperty(
                                                               this.instanceScope,
                                                               "module");
            // A missing property comes back as Rhino's NOT_FOUND marker, not a Scriptable. In that
            // case, or when id is not a Java String, the result is null.
            if (moduleObject != null && moduleObject instanceof Scriptable)
            {
                Object id = ScriptableObject.getProperty(
                                                         (Scriptable) moduleObject,
                                                         "id");
                if (id != null && id instanceof String)
                {
                    moduleId = (String) id;
                }
            }
        }
        finally
        {
            contextExit();
        }
        return moduleId;
    }

    /**
     * Assigns a value to the property name as a global script variable. The
     * value must either a JavaScript-native (String, Number, Boolean) or a Java
     * object.
     * 
     * @param name
     *            a global variable name
     * @param value
     *            a value object
     */
    public void put(String name, Object value)
    {
        // The value is stored using the unrestricted flag as it is at the moment of this call.
        ScriptUtil.putProperty(this.instanceScope,
                               name,
                               value,
                               this.unrestricted);
    }

    /**
     * Remove a property from the instance scope.
     * 
     * @param name
     *            the property name
     */
    public void remove(String name)
    {
        ScriptUtil.removeProperty(this.instanceScope, name);
    }

    /**
     * Return the value of the property in the instance scope.
     * 
     * @param name
     *            the property name
     */
    public Object get(String name)
    {
        return ScriptUtil.getProperty(instanceScope, name);
    }

    /**
     * Check if a global property exists.
     * 
     * @param name
     *            the property name
     */
    public boolean has(String name)
    {
        return ScriptUtil.hasProperty(this.instanceScope, name);
    }

    /**
     * Imports the specified package.
     * 
     * @param name
     *            the package name
     */
    public void importPackage(String name)
    {
        contextEnter();
        try
        {
            this.instanceScope.importPackage(name);
        }
        finally
        {
            contextExit();
        }
    }

    /**
     * Imports a Java class name as script class name.
     * 
     * @param name
     *            class name
     */
    public void importClass(String name)
    {
        contextEnter();
        try
        {
            this.instanceScope.importClass(name);
        }
        finally
        {
            contextExit();
        }
    }

    /**
     * @param ns
     *            namespace instance
     * @see #namespace
     */
    public void setNamespace(Object ns)
    {
        this.namespace = ns;
        // The namespace is rebound with the current unrestricted flag. This is the only place,
        // besides the constructor, where that flag reaches the instance scope.
        this.instanceScope.setNamespace(this.namespace, this.unrestricted);
    }

    /**
     * @return current namespace instance.
     * @see #namespace
     */
    public Object getNamespace()
    {
        return this.namespace;
    }

    /**
     * set the environment callback.
     * 
     * @param callback
     *            environment callback object.
     * @see #callback
     */
    public void setEnvironmentCallBack(EnvironmentCallBack callback)
    {
        this.callback = callback;
    }

    /**
     * Returns the currently used environment callback object.
     * 
     * @return crrent environment callback.
     * @see #callback
     */
    public EnvironmentCallBack getEnvironmentCallBack()
    {
        return this.callback;
    }

    /**
     * Sets timeout value.
     * 
     * @param timeout
     *            the timeout.
     * @see #timeout
     */
    public void setTimeOut(long timeout)
    {
        this.timeout = timeout;
    }

    /**
     * @return timeout current timeout value.
     * @see #timeout
     */
    public long getTimeout()
    {
        return this.timeout;
    }

    /**
     * @return true if the scope is unrestricted, false otherwise.
     * @see #unrestricted
     */
    public boolean isUnrestricted()
    {
        return this.unrestricted;
    }

    /**
     * add a capability to access all libraries without restriction.
     * 
     * @param unrestricted
     *            true if unrestricted access else false.
     * @see #unrestricted
     */
    public void setUnrestricted(boolean unrestricted)
    {
        // This changes later put and eval calls only. An already bound namespace keeps its old
        // flag until setNamespace is called again.
        this.unrestricted = unrestricted;
    }

    /**
     * Compiles a source file as script and returns the script.
     * 
     * @param source
     *            Source reader object.
     * @param sourceName
     *            the script source name.
     * @return the {@link Script} object reference.
     */
    public Script compile(Reader source, String sourceName)
    {
        try
        {
            // IOUtils.toString reads the whole reader but does not close it, so the caller still
            // owns the reader.
            String content = IOUtils.toString(source);
            return compile(content, sourceName);
        }
        catch (IOException ioexc)
        {
            throw new ScriptingException("Can't read script source from file. "
                                         + ioexc, ioexc);
        }
    }

    /**
     * Compiles a source string as script and returns the script.
     * 
     * @param source
     *            Source script content string.
     * @param sourceName
     *            the script source name.
     * @return the {@link Script} object reference.
     */
    public Script compile(String source, String sourceName)
    {
        contextEnter();
        try
        {
            // The scope's timeout is passed to the compiler as well as to the context.
            return this.compiler.compileInContext(source,
                                                  sourceName,
                                                  this.timeout);
        }
        finally
        {
            contextExit();
        }
    }

    /**
     * Compiles a source string as function and returns the script.
     * 
     * @param source
     *            Source script content string.
     * @param sourceName
     *            the script source name.
     * @return the {@link Script} object reference.
     */
    public Script compileAsFunction(String source, String sourceName)
    {
        // The immediately invoked wrapper keeps var declarations local and allows a top-level
        // return. The newline keeps a trailing // comment from swallowing the closing brace. For
        // example, "return 1" becomes "(function() {return 1\n})();".
        source = "(function() {" + source + "\n})();";
        return compile(source, sourceName);
    }

    /**
     * Evaluates the source string as script and returns the result.
     * 
     * @param source
     *            Source script content string.
     * @param scriptName
     *            the script source name.
     * @return the evaluation result.
     */
    public Object eval(String source, String scriptName)
    {
        Script script = compile(source, scriptName);
        return doEval(script);
    }

    /**
     * Evaluates a source string as preset script function wrapper code to
     * arguments.
     * 
     * @param source
     *            Source script content string.
     * @param args
     *            argument list.
     * @param scriptName
     *            the script source name.
     * @return the evaluation result.
     */
    public Object eval(String source, Object[] args, String scriptName)
    {
        // wrap the function with a function containing the arguments
        String strFunc = "(function(){ var args = arguments; " + source + "\n;})";
        // The wrapped source is only a function expression, so evaluating it yields the function
        // itself. The cast requires ScriptUtil.toJava to pass a Function through unchanged. Inside
        // the function, args[0] is the first element of the args array. The source must return a
        // value itself, or the result is undefined.
        Function func = (Function) eval(strFunc, scriptName);
        ScriptContext cx = contextEnter();
        try
        {
            // track environment, scope settings
            cx.setEnvironmentCallBack(getEnvironmentCallBack());
            // Unlike contextEnter, this also applies the unrestricted flag, because the function
            // runs with this scope's access rights.
            cx.setUnrestricted(this.unrestricted);
            cx.setTimeout(this.timeout);
            // calculate result and convert to java
            Object result = func.call(cx,
                                      getRhinoScope(),
                                      getRhinoScope(),
                                      ScriptUtil.toScript(getRhinoScope(), args));
            // The instance scope serves as both the scope and the this-object. The Java arguments
            // are converted to script values on the way in and back to Java on the way out.
            return ScriptUtil.toJava(result);
        }
        finally
        {
            contextExit();
        }
    }

    /**
     * Evaluates a prepared script and returns the result.
     * <p>
     * Script instance must created within the same context scope to access.
     * 
     * @return the evaluation result.
     */
    public Object eval(Script script)
    {
        // The script should come from compile() on a scope with the same settings, since it runs
        // against this instance scope.
        return doEval(script);
    }

    /**
     * Evaluates a script and returns the result.
     * 
     * @return the evaluation result.
     */
    private Object doEval(Script script)
    {
        ScriptContext cx = contextEnter();
        try
        {
            // track environment, scope settings
            cx.setEnvironmentCallBack(getEnvironmentCallBack());
            // The unrestricted flag is applied only by the evaluation methods. compile and the
            // other context users leave the flag as the thread's context already had it.
            cx.setUnrestricted(this.unrestricted);
            cx.setTimeout(this.timeout);
            // calculate result and convert to java
            Object result = script.exec(cx, getRhinoScope());
            return ScriptUtil.toJava(result);
        }
        finally
        {
            contextExit();
        }
    }

    /**
     * Try to call a user script function. use argument array as parameter list.
     *
     * @param name
     *            function name as string.
     * @param result
     *            result type as Class Type.
     * @param args
     *            argument list
     * @return result converted into the result type
     */
    public Object invokeFunction(String name,
                                 Class<?> result,
                                 Object... args)
    {
        // Only the callback and timeout are applied here. The context's unrestricted flag is not
        // set.
        Context cx = contextEnter();

        Object rv = null;
        try
        {
            Scriptable scope = getRhinoScope();
            // Rhino throws if name does not resolve to a function in the scope chain.
            Object ret = ScriptableObject.callMethod(cx,
                                                     scope,
                                                     name,
                                                     ScriptUtil.toScript(scope,
                                                                         args));
            // The result is converted to the requested class. It stays null if the call throws.
            rv = ScriptUtil.toJava(ret, result);
        }
        finally
        {
            Context.exit();
        }
        return rv;
    }
}
