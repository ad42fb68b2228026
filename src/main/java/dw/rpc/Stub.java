package dw.rpc;

import com.dralelor.core.script.capi.adapter.API;

/**
 * API for a web service stub object: the service returned by a web reference.
 * <p>
 * The stub is the client binding generated from the WSDL file of the web reference;
 * its web service operations are called as methods of the stub.
 */
public abstract class Stub extends API {

}
