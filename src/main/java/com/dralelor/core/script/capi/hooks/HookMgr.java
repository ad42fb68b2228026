package com.dralelor.core.script.capi.hooks;

import com.google.common.base.Supplier;

/**
 * A Hook Manager.
 * 
 */
public interface HookMgr
{

  // the result returned when no result is to be returned at all
  public static final Object NO_RESULT = new Object();

  /**
   * Registers a default hook name with a supplier for the instance to return.
   * 
   * @param hm The name of the hook.
   * @param resultClass The class of the result.
   * @param result The result represented as a supplier.
   * @param <T> result
   */
  public <T> void registerDefault(String hm, Class<T> resultClass, Supplier<? extends T> result);

  /**
   * Registers a default hook name with a class instance to be returned.
   * 
   * @param hm The name of the hook.
   * @param clazz The default class of the result.
   * @param resultClass class
   * @param <T> result
   */
  public <T> void registerDefault(String hm, Class<T> resultClass, Class<? extends T> clazz);

  /**
   * Registers a default hook name with an instance.
   * 
   * @param hm The name of the hook.
   * @param resultClass The class of the result.
   * @param obj The result.
   * @param <T> result
   */
  public <T> void registerDefault(String hm, Class<T> resultClass, T obj);

  /**
   * Checks if a hook exists for the given hook name.
   * 
   * @param hm The hook name.
   * 
   * @return The boolean result.
   */
  public boolean hasHook(String hm);

  /**
   * Checks if a hook exists or if a default is registered
   * 
   * @param hm The hook name.
   * 
   * @return The boolean result.
   */
  public boolean hasHookOrDefault(String hm);

  /**
   * Calls a hook method with a single argument and casts the returned object to the appropriate type.
   * 
   * @param hm The hook name.
   * @param returnType The class of the result.
   * @param arg The argument.
   * @param <T> result
   * 
   * @return The generic type
   */
  public <T> T callHook(String hm, Class<T> returnType, Object arg);

  /**
   * Calls a hook method with multiple arguments. All arguments are automatically converted into a "Mode" object which
   * can be used in a Script-based hook.
   * 
   * @param hm The hook name.
   * @param returnType The Java type of the return value of this hook.
   * @param args The arguments.
   * 
   * @return The result of the execution of the hook handler.
   */
  public Object callHook(String hm, String returnType, Object[] args);

  /**
   * Calls a hook method with multiple arguments. In contrast to "callHook", the arguments are attempted to be converted
   * automatically into suitable Java classes and it is checked whether a hook handler was registered that supports
   * these classes. If no such handler is found and no default hook e.g. by "registerDefault". In contrast to "callHook"
   * the arguments are not wrapped as Mode objects.
   * 
   * @param hm The hook name.
   * @param returnType The Java type of the return value of this hook. Primitive types may be specified.
   * @param args The arguments.
   * 
   * @return The result of the execution of the hook handler.
   */
  public Object callHookWithInternalArgs(String hm, String returnType, Object... args);

}
