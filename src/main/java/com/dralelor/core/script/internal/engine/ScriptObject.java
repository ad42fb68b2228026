/*
 * Wraps a Java object for scripts with strict property rules. Reading or writing an unknown named
 * property raises a ReferenceError instead of yielding undefined or creating the property. Indexed
 * access fails with a TypeError, and no property can be deleted. doGet and doPut are protected
 * hooks that get and put build on, adding the error on top. Conversion to a primitive uses the API
 * object's valueOf, or a bracketed class name for any other object.
 */
package com.dralelor.core.script.internal.engine;

import com.dralelor.core.script.capi.adapter.API;

import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

public class ScriptObject extends NativeJavaObject
{
    static final long serialVersionUID = -2575892337050018364L;

    public ScriptObject( Scriptable scope, Object javaObject, Class<?> staticType )
    {
        super( scope, javaObject, staticType );
    }

    public Object get( int index, Scriptable start )
    {
        throw ScriptRuntime.typeError( "Indexed property '" + index //$NON-NLS-1$
                        + "' can't be read, because class '" + javaObject.getClass() //$NON-NLS-1$
                        + "' doesn't support indexed properties" ); //$NON-NLS-1$
    }

    public void put( int index, Scriptable start, Object value )
    {
        throw ScriptRuntime.typeError( "Indexed property '" + index //$NON-NLS-1$
                        + "' can't be set, because class '" + javaObject.getClass() //$NON-NLS-1$
                        + "' doesn't support indexed properties." ); //$NON-NLS-1$
    }

    public void delete( int index )
    {
        throw ScriptRuntime.typeError( "Indexed property '" + index + "' can't be deleted, because class '" + javaObject.getClass() + "' doesn't support indexed properties." ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * Reports no indexed properties at all, in line with indexed get and put always throwing.
     */
    public boolean has( int index, Scriptable start )
    {
        return false;
    }

    /**
     * A property that exists but holds null still returns normally; only NOT_FOUND from doGet
     * raises the error.
     */
    public Object get( String name, Scriptable start )
    {
        Object sresult = doGet( name, start );
        if ( sresult == Scriptable.NOT_FOUND )
        {
            throw ScriptRuntime.constructError( "ReferenceError", //$NON-NLS-1$
                            "Unknown property '" + name + "' for class '" + javaObject.getClass() + "'." ); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
        }
        else
        {
            return sresult;
        }
    }

    protected Object doGet( String name, Scriptable start )
    {
        return super.get( name, start );
    }

    public void put( String name, Scriptable start, Object value )
    {
        if ( !doPut( name, start, value ) )
        {
            throw ScriptRuntime.constructError( "ReferenceError", //$NON-NLS-1$
                            "Unknown property '" + name //$NON-NLS-1$
                                            + "' for class '" + javaObject.getClass() + "'." ); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
        }
    }

    /**
     * Assignment succeeds only for names the wrapped Java type already exposes, so scripts cannot
     * add properties; returning false makes put throw.
     */
    protected boolean doPut( String name, Scriptable start, Object value )
    {
        if ( super.has( name, start ) )
        {
            super.put( name, start, value );
            return true;
        }
        else
        {
            return false;
        }
    }

    public void delete( String name )
    {
        throw ScriptRuntime.typeError( "Property '" + name + "' can't be deleted, because class '" + javaObject.getClass() + "' doesn't support dynamic properties." ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * The hint is ignored. Example: a wrapped object that does not implement API, such as a
     * java.util.ArrayList, converts to the string [java.util.ArrayList].
     */
    public Object getDefaultValue( Class<?> hint )
    {
        if ( javaObject instanceof API )
        {
            return ( (API) javaObject ).valueOf();
        }
        else
        {
            return "[" + javaObject.getClass().getName() + "]"; //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

}
