/*
 * Handles incoming responses by first copying each entry of the map stored under the
 * "__wss4jConfigMap" handler option into the message context as properties, then letting
 * WSS4JHandler process the response. When that processing throws JAXRPCException, the linked
 * cause's message, if there is one, goes to the system logger and the exception is rethrown
 * unchanged.
 */
package com.dralelor.core.script.internal.webservices;

import com.dralelor.kernel.logging.KernelLogger;

import java.util.Iterator;
import java.util.Map;

import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.MessageContext;

import org.apache.ws.security.handler.WSS4JHandler;

/** Assumes handlerMap is of type Map<String, Object>. */
public class WSS4JInInterceptor extends WSS4JHandler {
	public static final String WSS4J_CONGIG_MAP = "__wss4jConfigMap";

	public boolean handleResponse(MessageContext context) {
		Map<String, Object> properties = (Map<String, Object>)this
				.getOption(WSS4J_CONGIG_MAP);
		if (properties != null) {
			Iterator<Map.Entry<String, Object>> iter = properties.entrySet()
					.iterator();
			while (iter.hasNext()) {
				java.util.Map.Entry<String, Object> e = iter.next();
				setProperty(context, e.getKey(), e.getValue());
			}
		}
		try {
			return super.handleResponse(context);
		} catch (JAXRPCException ex) {
			Throwable th = ex.getLinkedCause();
			if (th != null) {
				KernelLogger.getSystemLogger("").error(th.getMessage());
			}
			throw ex;
		}
	}
}
