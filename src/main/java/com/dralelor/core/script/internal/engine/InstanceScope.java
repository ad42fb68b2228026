/*
 * A Rhino top-level scope that resolves a name in three layers: its own properties, then its
 * prototype, then an optional namespace object wrapped as a Scriptable. The constructor sets up
 * the importer built-ins, binds the top package names and a webreferences package, and adds a
 * sandboxed CommonJS require; it needs a current ScriptContext to do so. setNamespace installs the
 * namespace and records whether it takes any property name, which steers put, defineProperty and
 * getIds; close clears it. Writes go to the namespace first and fall back to the scope, unless
 * sealScope was called, after which the fallback is skipped.
 */
package com.dralelor.core.script.internal.engine;

import com.dralelor.core.script.capi.adapter.AdapterFactory;
import com.dralelor.core.script.capi.adapter.NamedPropertySupport;
import com.dralelor.core.script.internal.module.DWModuleScriptProvider;
import com.dralelor.core.script.internal.module.FileModuleScriptProvider;
import com.dralelor.core.script.internal.module.JSONModuleScriptProvider;
import com.dralelor.core.script.internal.webservices.WebReferencesPackage;
import com.dralelor.core.script.util.ContextUtil;
import com.dralelor.core.script.util.ScriptUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.IdFunctionObject;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.NativeJavaMethod;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.commonjs.module.ModuleScriptProvider;
import org.mozilla.javascript.commonjs.module.Require;
import org.mozilla.javascript.commonjs.module.provider.MultiModuleScriptProvider;

/**
 * Specific ImporterTopLevel implementation supporting to work within the global
 * namespace of the scripting environment.
 */
@SuppressWarnings({ "deprecation", "serial" })
public class InstanceScope extends ImporterTopLevel 
{
    static final long serialVersionUID = -6889829861339799331L;

    /** The current operational namespace that package scope properties are pulled from */
    private Object namespace;

    /** Scriptable wrapped namespace */
    private Scriptable snamespace;
    
    /** Identifies the cartridge that is executing a script */
    private String cartridgeName;

    /** True - if the namespace supports dynamic properties */
    private boolean dynamicProps;
    
    /** True - if the scope is sealed */ 
    private boolean sealed;

    // Binds the top package names from the adapter mapping; everything else is done by the
    // two-argument constructor.
    public InstanceScope(Scriptable prototype)
    {
        this(AdapterFactory.getMapping().getTopPackageNames(), prototype);
    }
    
    // Must run while a Context is entered on this thread, because the require setup below casts
    // the current Context to ScriptContext and asks its engine for the module file system.
    public InstanceScope(Collection<String> topPackageNames, Scriptable prototype)
    {
        super();
        // Uses reflection to write the flag. A ReflectiveOperationException stops construction
        // with an IllegalStateException (see setTopScopeFlag).
        setTopScopeFlag();
        // Registers the ImporterTopLevel built-ins on this scope as a JS class, then seals the
        // returned constructor object so that scripts cannot alter it.
        IdFunctionObject ctor = exportAsJSClass(3, this, false);
        ctor.sealObject();

        // initialize for task at hand
        setPrototype(prototype);
        // A null parent makes this the outermost scope, so lookup ends here after the prototype
        // and the namespace.
        setParentScope(null);

        // Delete constructor that ScriptableObject defines
        delete("constructor");

        // Packages is looked up through this scope and the prototype that was just set, so the
        // prototype must supply it; a NOT_FOUND result fails the cast.
        Scriptable packages = (Scriptable) ScriptableObject.getProperty(this, "Packages");
        
        for (String topName : topPackageNames)
        {
            // Binds, for example, "java" to Packages.java so scripts can omit the Packages prefix.
            // DONTENUM hides these names from for-in. No namespace is set yet, so the overridden
            // defineProperty still stores them on the scope itself.
            defineProperty(topName, packages.get(topName, this), ScriptableObject.DONTENUM);
        }
        
        // webreferences pkg
        WebReferencesPackage webrefspkg = new WebReferencesPackage(this.getClass().getClassLoader());
        // The package is parented to this scope and given a null prototype, so it inherits nothing
        // from Object.prototype.
        webrefspkg.setParentScope(this);
        webrefspkg.setPrototype(null);
        defineProperty("webreferences", webrefspkg, ScriptableObject.DONTENUM);

        // add require
        ScriptContext cx = (ScriptContext)Context.getCurrentContext();
        // MultiModuleScriptProvider asks the providers in this list order, and the first one that
        // finds a module id wins.
        List<ModuleScriptProvider> providers = new ArrayList<ModuleScriptProvider>();
        providers.add(new DWModuleScriptProvider());
        providers.add(new FileModuleScriptProvider(cx.getEngine().getModuleFileSytem()));
        providers.add(new JSONModuleScriptProvider(cx.getEngine().getModuleFileSytem()));
        MultiModuleScriptProvider multiProvider = new MultiModuleScriptProvider(providers);
        
        // add require function (sandboxed=true)
        Require require = new Require(cx, this, multiProvider, null, null, true);
        ScriptableObject.defineProperty(this, "require", require, ScriptableObject.DONTENUM);
    }

    public String getClassName()
    {
        // The script-visible class name, as seen for example in "[object InstanceScope]".
        return "InstanceScope";
    }

    /**
     * ImporterTopLevel only looks in imported packages when its top scope flag is set.
     */
    private void setTopScopeFlag()
    {
        try
        {
            // Only a ReflectiveOperationException, such as a field missing from the
            // ImporterTopLevel on the class path, is turned into the IllegalStateException below.
            Field flag = ImporterTopLevel.class.getDeclaredField("topScopeFlag");
            flag.setAccessible(true);
            flag.setBoolean(this, true);
        }
        catch (ReflectiveOperationException exc)
        {
            throw new IllegalStateException(exc);
        }
    }

    public void close()
    {
        // Clears all three namespace fields. Afterwards lookups see only the scope and its
        // prototype, and put stores new names on the scope unless it is sealed.
        setNamespace(null);
    }

    public void setNamespace(Object namespace)
    {
        setNamespace(namespace, false);
    }
    
    // For a non-null namespace, the unrestricted mode is switched on only while the namespace is
    // converted. The previous mode is restored in finally, even if the conversion fails. A null
    // namespace resets the namespace, its wrapper and dynamicProps.
    public void setNamespace(Object namespace, boolean unrestricted)
    {
        if (namespace != null)
        {
            this.namespace = namespace;
            // Context.enter is paired with the exit in finally. The casts below require the
            // entered Context to be a ScriptContext.
            Context cx = Context.enter();
            boolean wasUnrestricted = ((ScriptContext)cx).isUnrestricted();
            
            try
            {
                ((ScriptContext)cx).setUnrestricted(unrestricted);
                // The conversion result must be a Scriptable, or the cast throws.
                snamespace = (Scriptable) ScriptUtil.toScript(this, namespace);
                // A namespace counts as dynamic when it is itself Scriptable or when its API
                // adapter implements NamedPropertySupport. Such a namespace is assumed to accept
                // any property name.
                this.dynamicProps = (namespace instanceof Scriptable) || (AdapterFactory
                                .toAPI(namespace) instanceof NamedPropertySupport);
            }
            finally
            {
                ((ScriptContext)cx).setUnrestricted(wasUnrestricted);
                Context.exit();
            }
        }
        else
        {
            this.namespace = null;
            this.snamespace = null;
            this.dynamicProps = false;
        }
    }

    /**
     * Sets the name of the cartridge in which script sources reside
     * @param cartridgeName
     */
    public void setScriptCartridgeName(String cartridgeName)
    {
        this.cartridgeName = cartridgeName;
    }

    public String getScriptCartridgeName()
    {
        return cartridgeName;
    }
    
    // Sealing is one-way; this class has no way to unseal.
    public void sealScope()
    {
        sealed = true;
    }
    
    @Override
    public boolean has(String name, Scriptable start)
    {
        // The prototype is asked explicitly because a lookup may also reach this object with a
        // start other than the scope. A null prototype would throw here.
        if (super.has(name, start) || getPrototype().has(name, start))
        {
            return true;
        }

        if (snamespace != null)
        {
            return snamespace.has(name, snamespace);
        }
        else
        {
            return false;
        }
    }

    @Override
    public Object get(String name, Scriptable start)
    {
        // Same order as has: scope properties shadow prototype properties, and both shadow the
        // namespace.
        if (super.has(name, start))
        {
            return super.get(name, start);
        }
        else if (getPrototype().has(name, start))
        {
            return getPrototype().get(name, start);
        }
        else if (snamespace != null && snamespace.has(name, snamespace))
        {
            Object result = snamespace.get(name, snamespace);
            // must we wrap this for correct use?
            if (result instanceof NativeJavaMethod)
            {
                // Only NativeJavaMethod results are wrapped, paired with the namespace they came
                // from. Every other value, including other function types, is returned unchanged.
                result = new GlobalFunction(snamespace, (Function) result);
            }
            
            return result;
        }
        else
        {
            // must be NOT_FOUND instead of null
            return Scriptable.NOT_FOUND;
        }
    }

    @Override
    public void put(String name, Scriptable start, Object value)
    {
        // For example, "x = 1" with a dynamic namespace always writes to the namespace and never
        // to the scope. With a fixed namespace, only names it already has are written to it. If
        // that write throws EvaluatorException in an unsealed scope, x becomes a scope property,
        // which then shadows the namespace value in get.
        if (snamespace != null)
        {    
            if (dynamicProps)
            {
                // no need to check on namespace here, a dynamic namespace
                // accepts any property
                snamespace.put(name, snamespace, value);
                return;
            }
            else if (snamespace.has(name, snamespace))
            {
                try
                {
                    snamespace.put(name, snamespace, value);
                    return;
                }
                catch (EvaluatorException exc)
                {
                    if (sealed)
                    {
                        // sealed scopes rethrow the exception
                        throw exc;
                    }
                    
                    // otherwise fall through, put into the scope
                    // as new global scope property
                }
            }
        }

        // A sealed scope silently ignores names that the namespace did not take.
        if (!sealed)
        {
            super.put(name, start, value);
        }
    }

    /**
     * Overwritten so that a dynamic namespace also takes the declared vars and
     * functions, without an empty slot of the same name left in the scope.
     */
    @Override
    public void defineProperty(String propertyName, Object value, int attributes)
    {
        // With a dynamic namespace, declared vars and functions, and classes bound by importClass,
        // are stored through put into the namespace, and the attributes such as DONTENUM are not
        // applied.
        if (dynamicProps)
        {
            put(propertyName, this, value);
            return;
        }

        super.defineProperty(propertyName, value, attributes);
    }
    

    /**
     * Overwritten to mimic behavior what dynamic props look like.
     */
    @Override
    public Object[] getIds()
    {
        // Namespace ids are appended only for a dynamic namespace, and duplicates are not removed.
        // For example, scope ids [a] and namespace ids [b, a] give [a, b, a].
        Object[] allIds = super.getIds();
    
        if(snamespace != null && dynamicProps)
        {
            Object[] namespaceIds = snamespace.getIds();

            // does this object include properties ?
            if(namespaceIds.length > 0)
            {
                Object[] parentIds = allIds;

                allIds = new Object[parentIds.length + namespaceIds.length];

                // copy IDs from parent
                System.arraycopy(parentIds, 0, allIds, 0, parentIds.length);

                // copy IDs from this scriptable
                System.arraycopy(namespaceIds, 0, allIds, parentIds.length, namespaceIds.length);
            }
        }
    
        return allIds;
      }

    // Walks the dotted name segment by segment from this scope. For "java.util", "java" is found
    // through the overridden get and "util" is read from the result. A dot at index 0 is not
    // treated as a separator, so the whole string is then looked up as one name.
    public void importPackage(String pkgname)
    {
        if(pkgname == null || pkgname.length() == 0)
        {
            throw new IllegalArgumentException("importPackage() must be called with a none empty package name");
        }

        Scriptable pkg = this;
        String name = null;

        int start = 0;
        while(start < pkgname.length())
        {
            int dot = pkgname.indexOf('.', start);
            if(dot > 0)
            {
                name = pkgname.substring(start, dot);
                start = dot+1;
            }
            else
            {
                name = pkgname.substring(start);
                start = pkgname.length();
            }

            // Starting at this scope means the first segment may also come from the prototype or
            // the namespace.
            Object next = pkg.get(name, pkg);
            // NOT_FOUND or any non-Scriptable value, such as a string, ends the walk with an error
            // that names the full path.
            if(!(next instanceof Scriptable))
            {
                throw new IllegalArgumentException("importPackage() can't find package '" + pkgname + "'");
            }
            pkg = (Scriptable)next;
        }

        // Hands the resolved package object to the inherited static importPackage with this scope
        // as the target.
        importPackage(ContextUtil.safeGetContext(), this, new Object[] { pkg }, null);
    }
    
    // Resolves the dotted name the same way as importPackage, then binds the last segment. For
    // example, "java.util.ArrayList" defines "ArrayList".
    public void importClass(String className)
    {
        if(className == null || className.length() == 0)
        {
            throw new IllegalArgumentException("importClass() must be called with a none empty class name");
        }

        Scriptable obj = this;
        String name = null;

        int start = 0;
        while(start < className.length())
        {
            int dot = className.indexOf('.', start);
            if(dot > 0)
            {
                name = className.substring(start, dot);
                start = dot+1;
            }
            else
            {
                name = className.substring(start);
                start = className.length();
            }

            Object next = obj.get(name, obj);
            if(!(next instanceof Scriptable))
            {
                throw new IllegalArgumentException("importClass() can't find class '" + className + "'");
            }
            obj = (Scriptable)next;
        }

        if(name != null && obj != null)
        {
            // Goes through the overridden defineProperty, so with a dynamic namespace the class is
            // stored in the namespace rather than the scope.
            defineProperty(name, obj, ScriptableObject.DONTENUM);
        }
    }
}
