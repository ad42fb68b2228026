package com.dralelor.core.script.internal.engine;

import com.dralelor.core.script.capi.ScriptingException;
import com.dralelor.core.script.util.ContextUtil;
import com.dralelor.kernel.cache.util.ConcurrentLookupMapWithPinning;

import java.io.IOException;
import java.io.Reader;

import org.apache.commons.io.IOUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;

public class ScriptCompiler
{
   private static final int COMPILED_CACHE_MAX_SIZE = 8000;
   private static final int MIN_LENGTH_FOR_OPTIMIZE = 300;

   private static boolean optimize = true;
   private static int maxCacheSize = COMPILED_CACHE_MAX_SIZE;
   /**
    * The cache is static and shared by all compilers. setMaxCacheSize() replaces it, which
    * discards every cached script.
    */
   private static ConcurrentLookupMapWithPinning<String,Script> compiledScriptCache = 
      new ConcurrentLookupMapWithPinning<String,Script>(maxCacheSize,250,3);
   
   /** Forced optimization level; -2 means not set */
   public static int debugOptimize = -2;
   
   public static void setOptimize(boolean flag)
   {
      optimize = flag;
   }
   
   public static void setMaxCacheSize(int cacheSize)
   {
       maxCacheSize = cacheSize;
       compiledScriptCache = new ConcurrentLookupMapWithPinning<String,Script>(maxCacheSize,250,3);
   }
   
   public static void clearCache()
   {
      compiledScriptCache.clear();
   }
   
   public Script compileInContext(String source, String sourceName, long timeout)
   {
      // Line numbering starts at 1, and no security domain is passed.
      return doCompile(source, sourceName, 1, null, timeout);
   }
   
   public Script compileInContext(Reader source, String sourceName, long timeout)
   {
      try
      {
         String content = IOUtils.toString(source);
         return compileInContext(content, sourceName, timeout);
      }
      catch(IOException ioexc)
      {
         throw new ScriptingException("Can't read script source from file. "+ioexc, ioexc);
      }
   }
   
   private Script doCompile(String source, String sourceName, int lineno, Object securityDomain, long timeout)
   {
      Script script = null;

      // The NUL separator keeps name and source apart, so the same source under two names is
      // cached twice.
      String cacheKey = sourceName + '\0' + source;
      script = compiledScriptCache.get(cacheKey);
      Context cx = ContextUtil.safeGetContext();
      ((ScriptContext)cx).setTimeout(timeout);
      if(script == null)
      {
         

         /* Optimize the generated code if the source is long enough, optimization
          * is enabled and no debugger is attached
          * 
          * Optimization levels:
          * -1 mean interpretive mode, 
          * 0  use the class loader to compile to bytecode but do no optimizations, 
          * 1-9 optimize the class with optimization level 1 - 9
          */         
          cx.setGenerateObserverCount(false);
          cx.setOptimizationLevel(-1);  // Basically does not allow to create classfiles for the code
          
          // Only sources longer than 300 characters are compiled to bytecode, and only without a
          // debugger and with optimize on. Everything else is interpreted without observer counts.
          if(cx.getDebugger() == null && source.length() > MIN_LENGTH_FOR_OPTIMIZE && optimize)
          {
             cx.setGenerateObserverCount(true);
             cx.setOptimizationLevel(1);
          }
          
          // For code optimization debugging purposes
          if(debugOptimize != -2)
          {
             // A forced level also applies when a debugger is attached.
             cx.setOptimizationLevel(debugOptimize);
          }

         script = cx.compileString(source, sourceName, lineno, securityDomain);
         // When two threads compile the same key, only the first script is stored, but each caller
         // returns its own script.
         compiledScriptCache.putIfAbsent(cacheKey, script);          
      }
      
      return script;
   }
   
}
