/*
 * Before each outgoing request is processed, copies every entry of an optional configuration map
 * from the handler options onto the message context, then delegates to the WSS4J handler. If that
 * fails, it logs the linked cause's message to the system log and rethrows the same exception.
 */
package com.dralelor.core.script.internal.webservices;

import com.dralelor.kernel.logging.KernelLogger;

import java.util.Map;

import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.MessageContext;

import org.apache.ws.security.handler.WSS4JHandler;

public class WSS4JOutInterceptor extends WSS4JHandler
{
	public static final String WSS4J_CONGIG_MAP = "__wss4jConfigMap";

	/**
	 * Pass configuration option values to wss4j.
	 */
	@Override
	public boolean handleRequest(MessageContext msgCtx)
    {
		// The option must hold a String-keyed map; a value of another type fails this cast with a
		// ClassCastException.
		@SuppressWarnings("unchecked")
		Map<String,Object> props = (Map<String,Object>)getOption(WSS4J_CONGIG_MAP);
		if (props != null)
		{
			for (Map.Entry<String,Object> prop : props.entrySet())
			{
				setProperty(msgCtx, prop.getKey(), prop.getValue());
			}
		}
		try
		{
			return(super.handleRequest(msgCtx));
		}
		catch (JAXRPCException ex)
		{
			// capture the full error to the server log
			Throwable linkedCause = ex.getLinkedCause();
			if (linkedCause != null)
			{
				// Only the cause's message is logged; the exception itself propagates unchanged.
				KernelLogger.getSystemLogger("").error(linkedCause.getMessage());
			}
			throw ex;
		}
    }
}
