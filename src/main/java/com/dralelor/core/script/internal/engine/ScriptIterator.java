/*
 * Exposes a Java iterator to scripts as a callable object whose only property, next, is the object
 * itself, so calling it.next() runs call. Each call converts the next element with
 * ScriptUtil.toScript, or throws Rhino's StopIteration once the iterator is exhausted.
 * ScriptWrapFactory turns any JS17Iterator into one of these. JS17Iterator adapts each element
 * through AdapterFactory.toAPI, while CountIterator yields positions instead of elements.
 */
package com.dralelor.core.script.internal.engine;

import com.dralelor.core.script.capi.adapter.AdapterFactory;
import com.dralelor.core.script.util.ScriptUtil;

import java.util.Iterator;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeIterator;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

/**
 * Represents a script iterator that is directly passed from 
 * Java to the JavaScript engine.
 */
public class ScriptIterator extends NativeObject implements Function
{    
    private static final long serialVersionUID = 4700915603420535511L;
    
    private JS17Iterator<?> iterator;
    
    /**
     * Creates a new iterator. 
     * 
     * @param iterator - {@link com.dralelor.core.script.internal.engine.ScriptIterator.JS17Iterator}
     */
    public ScriptIterator( JS17Iterator<?> iterator )
    {
        super();
        this.iterator = iterator;
    }
    
    @Override
    public String getClassName()
    {
        return "Iterator";
    }
    
    @Override
    public boolean has( String name, Scriptable start )
    {
        // Every other name, standard object properties included, is reported absent, and get
        // returns null for those names rather than NOT_FOUND.
        return "next".equals( name );
    }
    
    @Override
    public Object get( String name, Scriptable start )
    {
        if ( "next".equals( name ) )
        {
            // Returning this makes it.next resolve to the same object, whose call advances the
            // iterator.
            return this;
        }
        return null;
    }
        
    @Override
    public boolean hasInstance( Scriptable instance )
    {        
        return instance instanceof ScriptIterator;
    }

    @Override
    public Object call( Context cx, Scriptable scope, Scriptable thisObj, Object[] args )
    {
        if ( iterator.hasNext() )
        {
            return ScriptUtil.toScript( scope, iterator.next() );
        }
        else
        {
            // Throwing the StopIteration object reports exhaustion the same way Rhino's own
            // iterators do.
            throw new JavaScriptException( NativeIterator.getStopIterationObject(thisObj), "", 0 );
        }
    }

    @Override
    public Scriptable construct( Context cx, Scriptable scope, Object[] args )
    {        
        return null;
    }   
    
    /**
     * Iterator that implements support for basic iterator structure
     * with <code>hasNext</code> and a <code>next</code> method.
     */
    public static class JS17Iterator<T>
    {

        protected Iterator<?> iterator;

        public JS17Iterator( Iterator<?> iterator )
        {
            this.iterator = iterator;
        }

        public boolean hasNext()
        {
            return iterator.hasNext();
        }

        public Object next()
        {
            // Elements are adapted to API types here, and call then wraps the result with
            // toScript.
            return AdapterFactory.toAPI( iterator.next() );
        }
    }
    
    /**
     * Iterator implementation that only counts the number of enumerables in a collection.
     */
    public static class CountIterator<T> extends JS17Iterator<T>
    {
        private int count = 0;

        public CountIterator( Iterator<?> iterator )
        {
            super( iterator );
        }

        @Override
        public Object next()
        {
            // Advances the underlying iterator but discards the element and returns zero-based
            // positions, so a three-element collection yields 0, 1 and 2.
            iterator.next();
            return count++;
        }

    }
}
