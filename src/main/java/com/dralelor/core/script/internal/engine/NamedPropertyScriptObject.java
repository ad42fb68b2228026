/*
 * Wraps a Java object whose API supports named properties. Reads and writes first try the
 * inherited collection handling and only then fall back to the object's __get and __put. delete
 * always calls __delete, and has asks __has before the inherited check.
 */
package com.dralelor.core.script.internal.engine;

import com.dralelor.core.script.capi.adapter.NamedPropertySupport;
import com.dralelor.core.script.util.ScriptUtil;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrappedException;

public class NamedPropertyScriptObject extends CollectionSupportScriptObject
{
   /**
    * The overrides cast javaObject to NamedPropertySupport, so the wrapped object must implement
    * it.
    */
   public NamedPropertyScriptObject(Scriptable scope, Object javaObject, Class<?> staticType)
   {
      super(scope, javaObject, staticType);
   }

   @Override
   public Object get(String name, Scriptable start)
   {
      // check for java.util.Collection features first :-)
      Object sresult = super.doGet(name, start);

      if(sresult == Scriptable.NOT_FOUND)
      {
         Object jresult = null;
         try
         {
            // Any exception from __get is rethrown wrapped as a WrappedException.
            jresult = ((NamedPropertySupport) javaObject).__get(name);
         }
         catch (Exception exc)
         {
            throw new WrappedException(exc);
         }

         // There are two sentinels. PROPERTY_NOT_FOUND becomes NOT_FOUND, so the script lookup may
         // continue elsewhere. PROPERTY_NOT_DECLARED raises a ReferenceError that names the
         // property and the class.
         if(jresult == NamedPropertySupport.PROPERTY_NOT_FOUND)
         {
            return Scriptable.NOT_FOUND;
         }
         else if(jresult == NamedPropertySupport.PROPERTY_NOT_DECLARED)
         {
            throw ScriptRuntime.constructError("ReferenceError", "Unknown dynamic property '" + name + "' for class '" + javaObject.getClass() + "'");
         }

         // Values found this way are converted for script use with start as their scope.
         return ScriptUtil.toScript(start, jresult);
      }

      return sresult;
   }

   @Override
   public void put(String name, Scriptable start, Object value)
   {
      // A false result means the inherited collection handling did not take the name, so the value
      // is converted to a plain Java object and passed to __put.
      boolean done = super.doPut(name, start, value);

      if(!done)
      {
         try
         {
            ((NamedPropertySupport) javaObject).__put(name, Context.jsToJava(value, Object.class));
         }
         catch (Exception exc)
         {
            throw Context.throwAsScriptRuntimeEx(exc);
         }
      }
   }

   @Override
   public void delete(String name)
   {
      // There is no fallback to inherited deletion; every name goes to __delete.
      try
      {
         ((NamedPropertySupport) javaObject).__delete(name);
      }
      catch (Exception exc)
      {
         throw Context.throwAsScriptRuntimeEx(exc);
      }
   }

   @Override
   public boolean has(final String name, final Scriptable start)
   {
      // don't provide anything special for __iterator__
      // let it be resolved on the standard collection iterator implementation
      if(!"__iterator__".equals(name) && ((NamedPropertySupport) javaObject).__has(name))
      {
         return true;
      }

      // __iterator__ and names unknown to __has are resolved by the inherited lookup.
      return super.has(name, start);
   }
}
