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
   * @param extensionPoint The name of the hook.
   * @param resultClass The class of the result.
   * @param result The result represented as a supplier.
   * @param <T> result
   */
  public <T> void registerDefault(String extensionPoint, Class<T> resultClass, Supplier<? extends T> result);

  /**
   * Registers a default hook name with a class instance to be returned.
   * 
   * @param extensionPoint The name of the hook.
   * @param clazz The default class of the result.
   * @param resultClass class
   * @param <T> result
   */
  public <T> void registerDefault(String extensionPoint, Class<T> resultClass, Class<? extends T> clazz);

  /**
   * Registers a default hook name with an instance.
   * 
   * @param extensionPoint The name of the hook.
   * @param resultClass The class of the result.
   * @param obj The result.
   * @param <T> result
   */
  public <T> void registerDefault(String extensionPoint, Class<T> resultClass, T obj);

  /**
   * Checks if a hook exists for the given hook name.
   * 
   * @param extensionPoint The hook name.
   * 
   * @return The boolean result.
   */
  public boolean hasHook(String extensionPoint);

  /**
   * Checks if a hook exists or if a default is registered
   * 
   * @param extensionPoint The hook name.
   * 
   * @return The boolean result.
   */
  public boolean hasHookOrDefault(String extensionPoint);

  /**
   * Calls a hook method with a single argument and casts the returned object to the appropriate type.
   * 
   * @param extensionPoint The hook name.
   * @param returnType The class of the result.
   * @param defaultResult The result when neither a hook nor a default gives one.
   * @param <T> result
   * 
   * @return The generic type
   */
  public <T> T callHook(String extensionPoint, Class<T> returnType, Object defaultResult);

  /**
   * Calls a hook method with multiple arguments. All arguments are automatically converted into a "Mode" object which
   * can be used in a Script-based hook.
   * 
   * @param extensionPoint The hook name.
   * @param functionName The name of the hook function to call.
   * @param args The arguments.
   * 
   * @return The result of the execution of the hook handler.
   */
  public Object callHook(String extensionPoint, String functionName, Object[] args);

  /**
   * Calls a hook method with multiple arguments. In contrast to "callHook", the arguments are attempted to be converted
   * automatically into suitable Java classes and it is checked whether a hook handler was registered that supports
   * these classes. If no such handler is found and no default hook e.g. by "registerDefault". In contrast to "callHook"
   * the arguments are not wrapped as Mode objects.
   * 
   * @param extensionPoint The hook name.
   * @param functionName The name of the hook function to call.
   * @param args The arguments.
   * 
   * @return The result of the execution of the hook handler.
   */
  public Object callHookWithInternalArgs(String extensionPoint, String functionName, Object... args);

}
