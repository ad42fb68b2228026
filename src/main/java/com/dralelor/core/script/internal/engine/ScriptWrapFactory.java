package com.dralelor.core.script.internal.engine;

import com.dralelor.core.script.capi.adapter.API;
import com.dralelor.core.script.capi.adapter.AdapterFactory;
import com.dralelor.core.script.capi.adapter.CollectionSupport;
import com.dralelor.core.script.capi.adapter.IndexedPropertySupport;
import com.dralelor.core.script.capi.adapter.NamedPropertySupport;
import com.dralelor.core.script.internal.webservices.WebReference;
import com.dralelor.core.script.internal.webservices.WebReferenceScriptObject;
import com.dralelor.core.transport.data.RecordStub;
import com.dralelor.core.transport.data.Records;
import com.dralelor.kernel.logging.KernelLogger;

import java.util.Date;

import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaClass;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrapFactory;
import org.w3c.dom.Node;

public class ScriptWrapFactory extends WrapFactory
{

    public ScriptWrapFactory()
    {
        super();
        // Java strings, numbers and booleans reach scripts as JavaScript primitives, not wrapped
        // objects.
        setJavaPrimitiveWrap( false );
    }

    @Override
    public Object wrap( Context context, Scriptable scope, Object obj, Class<?> staticType )
    {
        return doWrapping( context, scope, obj, staticType );
    }

    /**
     * obj must be non-null because its runtime class is used as the static type.
     */
    @Override
    public Scriptable wrapNewObject( Context context, Scriptable scope, Object obj )
    {
        return (Scriptable) doWrapping( context, scope, obj, obj.getClass() );
    }

    /**
     * Wraps the given object into script specific objects.
     *
     * @param context - the current context
     * @param scope - the scope
     * @param obj - the object
     * @return the wrapped object
     */
    public Object wrapImpl( Context context, Scriptable scope, Object obj )
    {
        // the runtime class of the object is used as static type
        return super.wrap( context, scope, obj, obj.getClass() );
    }

    /**
     * Maps Java objects to their script representation.
     */

    private Object doWrapping( Context context, Scriptable scope, Object object, Class<?> staticType )
    {

        // Order matters: special types are handled before any adaptation. null stays null.
        if ( object != null )
        {
            if ( object instanceof Node )
            {
                // DOM nodes become E4X XML objects built by the script's XML constructor.
                return ScriptRuntime.newObject( context, scope, "XML", new Object[] { object } ); //$NON-NLS-1$
            }

            // If we detect a Java date ... we wrap the date as script date
            else if ( object instanceof Date )
            {
                // Converted by epoch milliseconds, so the script gets an independent Date; script
                // changes do not reach the Java object.
                return ScriptRuntime.newObject( context, scope, "Date", new Object[] { new Long( ( (Date) object ).getTime() ) } ); //$NON-NLS-1$
            }

            // concatenated script strings are handed back as strings
            else if ( object instanceof ConsString )
            {
                // ConsString is flattened into a plain Java String.
                return object.toString();
            }

            // Recognized and wraps actual java classes,
            else if ( object instanceof Class )
            {
                return new NativeJavaClass( scope, (Class<?>) object );
            }

            // iterator scripts wrap
            else if ( object instanceof ScriptIterator.JS17Iterator<?> )
            {
                // The new iterator gets the caller's scope as its parent scope.
                ScriptIterator scriptI = new ScriptIterator( (ScriptIterator.JS17Iterator<?>) object );
                scriptI.setParentScope( scope );
                return scriptI;
            }

            // If the object does not implement API
            // try to adapt it.
            if ( !( object instanceof API ) )
            {
                // Adaptation may still yield a non-API object; it then falls through to the
                // web-reference, record or default wrapping below.
                object = AdapterFactory.toAPI( object );
            }

            // Check if deprecated, and report to kernel log if so
            if ( object.getClass().isAnnotationPresent( Deprecated.class ) )
            {
                // Checked on the adapted class, not the original one.
                KernelLogger.getDeprecationLog().reportUseOfDeprecatedClass( object.getClass() );
            }

            if ( object instanceof API )
            {
                // is index & property support ?
                if ( ( object instanceof IndexedPropertySupport ) && ( object instanceof NamedPropertySupport ) )
                {
                    return new IndexedNamedPropertyScriptObject( scope, object, staticType );
                }
                // property support ?
                else if ( object instanceof NamedPropertySupport )
                {
                    return new NamedPropertyScriptObject( scope, object, staticType );
                }
                // index support ?
                else if ( object instanceof IndexedPropertySupport )
                {
                    return new IndexedPropertyScriptObject( scope, object, staticType );
                }
                // is array support ?
                else if ( object instanceof CollectionSupport )
                {
                    return new CollectionSupportScriptObject( scope, object, staticType );
                }
                // Otherwise just wrap with standard object
                else
                {
                    return new ScriptObject( scope, object, staticType );
                }
            }

            else if ( WebReference.isWebReferenceClass( object.getClass() ) )
            {
                return new WebReferenceScriptObject( scope, object, staticType );
            }
            else if ( Records.isRecord( object ) )
            {
                // transform to stub
                RecordStub stub = Records.asStub( object );

                return new RecordScriptObject( stub );
            }

            // Everything else gets standard Rhino wrapping.
            return super.wrap( context, scope, object, staticType );
        }

        return null;
    }

}
