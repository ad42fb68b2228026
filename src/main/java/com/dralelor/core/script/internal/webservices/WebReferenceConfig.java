package com.dralelor.core.script.internal.webservices;

/**
 * Web reference specific configuration information.
 * 
 * Holds the connection and read timeouts (in milliseconds) used
 * by the web reference stubs. The connection timeout can be
 * overridden for the current thread.
 */
public class WebReferenceConfig
{
	/**
	 * Default connection timeout applied to the web reference.
	 */
	private static Integer defaultConnectionTimeout = Integer.valueOf(0);

	/**
	 * Zero until a WebReference constructor copies the factory values in.
	 */
	private static int minimumConnectionTimeout = Integer.valueOf(0);
	private static int maximumConnectionTimeout = Integer.valueOf(0);

	private static int maximumSFReadTimeout = Integer.valueOf(0);
	private static int maximumJobReadTimeout = Integer.valueOf(0);

	/**
	 * Fixed at 30000 ms; there is no setter.
	 */
	private static int minimumReadTimeout = Integer.valueOf(30000);

	/**
	 * Connection timeout of the current thread, overriding the
	 * fallback connection timeout while it is set.
	 */
	private static final ThreadLocal<Integer> currentConnectionTimeout = new ThreadLocal<Integer>();

	/**
	 * Overrides the connection timeout for the current thread.
	 * It stays set until {@link #removeConnectionTimeout()} is called.
	 * 
	 * @param connectionTimeout timeout in milliseconds.
	 */
	public static void setConnectionTimeout(Integer connectionTimeout)
	{
		// Thread-local. A pooled thread keeps the value for later tasks until
		// removeConnectionTimeout is called, so pair every set with a remove.
		currentConnectionTimeout.set(connectionTimeout);
	}

	/**
	 * This returns the connection timeout (in milliseconds) set for the current thread,
	 * or {@link WebReferenceFactory#CONNECTION_TIMEOUT_MILLIS} if none is set.
	 * 
	 * @return timeout in milliseconds.
	 */
	public static Integer getConnectionTimeout()
	{
		Integer dwConnectionTimeout = currentConnectionTimeout.get();
		return dwConnectionTimeout != null ? dwConnectionTimeout : new Integer(WebReferenceFactory.CONNECTION_TIMEOUT_MILLIS);
	}

	/**
	 * Removes the connection timeout (in milliseconds) established by
	 * the {@link WebReferenceConfig#setConnectionTimeout(Integer)} method.
	 */
	public static void removeConnectionTimeout()
	{
		currentConnectionTimeout.remove();
	}

	/**
	 * Sets the default connection timeout (in milliseconds). A null value is ignored.
	 * 
	 * @param timeout timeout in milliseconds.
	 */
	public static void setDefaultConnectionTimeout(Integer timeout)
	{
		if (timeout != null)
		{
			defaultConnectionTimeout = timeout;
		}
	}

	/**
	 * This returns the default connection timeout (in milliseconds) 
	 * that was set using the {@link #setDefaultConnectionTimeout(Integer)} method.
	 * 
	 * @return default timeout in milliseconds.
	 */
	public static Integer getDefaultConnectionTimeout()
	{
		return defaultConnectionTimeout;
	}

	/**
	 * A null value leaves the previous value in place, as with every setter here.
	 */
	public static void setMinimumConnectionTimeout(Integer timeout)
	{
		if (timeout != null)
		{
			minimumConnectionTimeout = timeout;
		}
	}

	public static Integer getMinimumConnectionTimeout()
	{
		return minimumConnectionTimeout;
	}

	public static void setMaximumConnectionTimeout(Integer timeout)
	{
		if (timeout != null)
		{
			maximumConnectionTimeout = timeout;
		}
	}

	public static Integer getMaximumConnectionTimeout()
	{
		return maximumConnectionTimeout;
	}

	public static void setMaximumSFReadTimeout(Integer timeout)
	{
		if (timeout != null)
		{
			maximumSFReadTimeout = timeout;
		}
	}

	public static Integer getMaximumSFReadTimeout()
	{
		return maximumSFReadTimeout;
	}

	public static void setMaximumJobReadTimeout(Integer timeout)
	{
		if (timeout != null)
		{
			maximumJobReadTimeout = timeout;
		}
	}

	public static Integer getMaximumJobReadTimeout()
	{
		return maximumJobReadTimeout;
	}

	public static Integer getMinimumReadTimeout()
	{
		return minimumReadTimeout;
	}
}
