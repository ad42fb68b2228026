/*
 * A ScriptObject whose property ID list comes from the wrapped object's
 * CollectionSupport.__getIds(), so javaObject must implement CollectionSupport or getIds throws
 * ClassCastException.
 */
package com.dralelor.core.script.internal.engine;

import com.dralelor.core.script.capi.adapter.CollectionSupport;

import org.mozilla.javascript.Scriptable;

public class CollectionSupportScriptObject extends ScriptObject
{
    public CollectionSupportScriptObject(Scriptable scope, Object javaObject, Class<?> staticType)
    { 
        super(scope, javaObject, staticType);
    }

    @Override
    public Object[] getIds()
    {
        return ((CollectionSupport)(this.javaObject)).__getIds();
    }

}
