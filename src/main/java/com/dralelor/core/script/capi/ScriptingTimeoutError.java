/*
 * Error subclass for scripts that run too long. Because it is not an Exception, catch blocks that
 * only handle Exception let it pass.
 */
package com.dralelor.core.script.capi;

/**
 * Indicate scripts going off the rails.
 */
public class ScriptingTimeoutError extends Error
{
	private static final long serialVersionUID = -65992713810484873L;

	public ScriptingTimeoutError()
	{
		super();
	}

	public ScriptingTimeoutError(String message, Throwable cause)
	{
		super(message, cause);
	}

	public ScriptingTimeoutError(String message)
	{
		super(message);
	}

	public ScriptingTimeoutError(Throwable cause)
	{
		super(cause);
	}

}
