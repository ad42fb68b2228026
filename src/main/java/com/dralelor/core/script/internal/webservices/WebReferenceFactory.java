package com.dralelor.core.script.internal.webservices;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class holds cached instances of the {@link WebReference} for each webreference. If
 * a webreference's WSDL file is changed, the webreference object will be recreated.
 */
public class WebReferenceFactory
{
	/**
	 * Keyed by reference name only. The same name from different cartridges shares the first
	 * instance created.
	 */
	private final Map<String,WebReference> references = new ConcurrentHashMap<String,WebReference>();

	/**
	 * Default maximum job read timeout in milliseconds.
	 */
	private static final int MAX_JOB_TIMEOUT_MILLIS = 900000;

	/**
	 * Default maximum storefront read timeout in milliseconds.
	 */
	private static final int MAX_NONJOB_TIMEOUT_MILLIS = 120000;

	/**
	 * Default connection timeout in milliseconds.
	 */
	public static final int CONNECTION_TIMEOUT_MILLIS = 5000;

	/**
	 * Default minimum connection timeout in milliseconds.
	 */
	public static final int MIN_CONNECTION_TIMEOUT_MILLIS = 100;

	/**
	 * Default maximum connection timeout in milliseconds.
	 */
	public static final int MAX_CONNECTION_TIMEOUT_MILLIS = 15000;

	private int maxSFTimeoutMillis = MAX_NONJOB_TIMEOUT_MILLIS;
	private int maxJobTimeoutMillis = MAX_JOB_TIMEOUT_MILLIS;
	private int connectionTimeoutMillis = CONNECTION_TIMEOUT_MILLIS;
	private int minConnectionTimeoutMillis = MIN_CONNECTION_TIMEOUT_MILLIS;
	private int maxConnectionTimeoutMillis = MAX_CONNECTION_TIMEOUT_MILLIS;

	/**
	 * Returns the cached web reference for the name, creating it if it is
	 * missing or its WSDL file has changed.
	 */
	public WebReference getReference(String name, String cartridge)
	{
		// Lock-free fast path. The lookup may also drop an entry whose WSDL has changed.
		WebReference webref = lookupWebReference(name);
		if (webref != null)
		{
			return webref;
		}

		synchronized (this)
		{
			// Checked again under the lock so that concurrent callers build at most one instance
			// per name.
			webref = lookupWebReference(name);
			if (webref != null)
			{
				return webref;
			}

			// Create webref and put int map for sharing 
			webref = new WebReference(cartridge, name,
					maxSFTimeoutMillis, maxJobTimeoutMillis, 
					connectionTimeoutMillis, minConnectionTimeoutMillis, maxConnectionTimeoutMillis);
			references.put(name, webref);
			return webref;
		}
	}

	private WebReference lookupWebReference(String name)
	{
		WebReference webref = references.get(name);
		if (webref != null)
		{
			if (webref.hasWSDLChanged())
			{
				// The two-argument remove only removes the entry if it still maps to this
				// instance, so a replacement put by another thread survives.
				references.remove(name, webref);
				webref = null;
			}
		}
		return webref;
	}

	public void clearCache()
	{
		references.clear();
	}

	/**
	 * New values only reach references created afterwards; cached instances keep their settings.
	 */
	public void setDefaultWebReferenceReadTimeouts(int maxSFTimeoutMillis, int maxJobTimeoutMillis)
	{
		// Non-positive values are ignored and the previous limit stays.
		if (maxSFTimeoutMillis > 0)
		{
			this.maxSFTimeoutMillis = maxSFTimeoutMillis;
		}
		if (maxJobTimeoutMillis > 0)
		{
			this.maxJobTimeoutMillis = maxJobTimeoutMillis;
		}
	}

	public void setDefaultWebReferenceConnectionTimeouts(int connectionTimeoutMillis, int minConnectionTimeoutMillis, int maxConnectionTimeoutMillis)
	{
		if (connectionTimeoutMillis > 0)
		{
			this.connectionTimeoutMillis = connectionTimeoutMillis;
		}
		if (minConnectionTimeoutMillis > 0)
		{
			this.minConnectionTimeoutMillis = minConnectionTimeoutMillis;
		}
		if (maxConnectionTimeoutMillis > 0)
		{
			this.maxConnectionTimeoutMillis = maxConnectionTimeoutMillis;
		}
	}
}
