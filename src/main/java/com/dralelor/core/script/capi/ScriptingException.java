package com.dralelor.core.script.capi;

/**
 * Raised when a script can't be loaded, compiled or run from Java.
 */
public class ScriptingException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public ScriptingException(String message)
    {
        super(message);
    }

    public ScriptingException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
