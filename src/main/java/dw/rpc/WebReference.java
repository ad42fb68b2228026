package dw.rpc;

import com.dralelor.core.script.capi.adapter.API;

/**
 * API for accessing global service declarations.
 */
public abstract class WebReference   extends API   {
	
	/**
	 * Accesses the default service defined by this service declaration.
	 *
	 * @return
     *    web service stub object for accessing the default service.
     */
	public Stub getDefaultService( ) {
		// This base version always returns null; a stub comes only from a subclass that overrides
		// it.
		return null;
	}
	
	/**
	 * Accesses a service defined by this service declaration.
	 *
	 * @param serviceId
     *     id in the service declaratation of the service configuration to be used.
	 * @param portName
	 *     (optional) name of the port to be used
     */
	public Stub getService( String serviceId, String portName ) {
		// Likewise, this returns null for any serviceId and portName unless it is overridden.
		return null;
	}

}
