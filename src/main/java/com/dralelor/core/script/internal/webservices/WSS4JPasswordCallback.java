/*
 * Answers WSS4J password lookups from an in-memory map of identifier to secret, filled through
 * setSecretsMap. Callbacks whose identifier has no entry are left without a password.
 */
package com.dralelor.core.script.internal.webservices;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.ws.security.WSPasswordCallback;

/**
 * Deal with password lookups for PasswordText/PasswordDigest UserNameToken
 */
public class WSS4JPasswordCallback implements CallbackHandler
{
	private final Map<String,String> secretsMap = new HashMap<String,String>();

	protected WSS4JPasswordCallback()
	{
	}

	protected void setSecretsMap(Map<String,String> secretsMap)
	{
		// Merges into the existing entries rather than replacing them, so a repeated call
		// overwrites only keys that appear again.
		this.secretsMap.putAll(secretsMap);
	}

	@Override
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
	{
		for (int i = 0; i < callbacks.length; i++)
		{
			if (callbacks[i] instanceof WSPasswordCallback)
			{
				WSPasswordCallback pc = (WSPasswordCallback)callbacks[i];

				String password = null;
				password = secretsMap.get(pc.getIdentifier());
				if (password != null)
				{
					pc.setPassword(password);
				}
			}
			else
			{
				// Any non-WSS4J callback aborts the loop, so callbacks after it get no password.
				throw new UnsupportedCallbackException(callbacks[i]);
			}
		}
	}
}
