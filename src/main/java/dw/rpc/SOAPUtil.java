package dw.rpc;

import com.dralelor.core.script.capi.adapter.API;
import com.dralelor.core.script.internal.webservices.SOAPUtilImpl;
import com.dralelor.core.script.internal.webservices.WSS4JInInterceptor;
import com.dralelor.core.script.internal.webservices.WSS4JOutInterceptor;

import dw.util.Map;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;

import javax.xml.rpc.Service;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.HandlerRegistry;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;

import org.apache.axis.message.SOAPHeaderElement;
import org.mozilla.javascript.xmlimpl.XMLLibImpl;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Utility SOAP methods
 */
public class SOAPUtil  extends API  {

	/**
	 * XML Token for referencing action name in WS security configuration map.
	 */
    public static final String WS_ACTION="action";
    
	/**
	 * XML Token for referencing no security in WS security configuration map.
	 */
    public static final String WS_NO_SECURITY="NoSecurity";
    /**
	 * XML Token for referencing username token in WS security configuration map.
	 */
    public static final String WS_USERNAME_TOKEN="UsernameToken";
    
	/**
	 * XML Token for referencing timestamp in WS security configuration map.
	 */
    public static final String WS_TIMESTAMP="Timestamp";
    
	/**
	 * XML Token for referencing encrypt in WS security configuration map.
	 */
    public static final String WS_ENCRYPT="Encrypt";
    
	/**
	 * XML Token for referencing signature in WS security configuration map.
	 */
    public static final String WS_SIGNATURE="Signature";

	/**
	 * XML Token for referencing user in WS security configuration map.
	 */
    public static final String WS_USER="user";
    
	/**
	 * XML Token for password type in WS security configuration map.
	 */
    public static final String WS_PASSWORD_TYPE="passwordType";
    
	/**
	 * Referencing SecretsMap type in WS security configuration map.
	 */
    public static final String WS_SECRETS_MAP="__SecretsMap";
    
	/**
	 * Referencing password digest type in WS security configuration map.
	 */
    public static final String WS_PW_DIGEST="PasswordDigest";
    
	/**
	 * Reference saved PW text type in WS security configuration map. 
	 */
    public static final String WS_PW_TEXT="PasswordText";
    
	/**
	 * XML Token for signature digest algorithm in WS security configuration map.
	 */
    public static final String WS_SIG_DIGEST_ALGO="signatureDigestAlgorithm";
    
	/**
	 * XML Token for signature user in WS security configuration map. 
	 */
    public static final String WS_SIGNATURE_USER="signatureUser";
    
	/**
	 * XML Token for signature parts in WS security configuration map. 
	 */
    public static final String WS_SIGNATURE_PARTS="signatureParts";
    
	/**
	 * XML Token for signature props - keystore type in WS security configuration map. 
	 */
    public static final String WS_SIG_PROP_KEYSTORE_TYPE="__SignaturePropKeystoreType";
    
	/**
	 * XML Token for signature props - keystore pass in WS security configuration map. 
	 */
    public static final String WS_SIG_PROP_KEYSTORE_PW="__SignaturePropKeystorePassword";
    
	/**
	 * XML Token for signature props - keystore alias in WS Security configuration map. 
	 */
    public static final String WS_SIG_PROP_KEYSTORE_ALIAS="__SignaturePropKeystoreAlias";
    
	/**
	 * XML Token for encryption user in WS security configuration map. 
	 */
    public static final String WS_ENCRYPTION_USER="encryptionUser";
    
	/**
	 * XML Token for encryption parts in WS security configuration map. 
	 */
    public static final String WS_ENCRYPTION_PARTS="encryptionParts";
    
	/**
	 * XML Token for encryption props - keystore type in WS security configuration map. 
	 */
    public static final String WS_ENC_PROP_KEYSTORE_TYPE="__EncryptionPropKeystoreType";
    
	/**
	 * XML Token for encryption props - keystore passowrd in WS security configuration map. 
	 */
    public static final String WS_ENC_PROP_KEYSTORE_PW="__EncryptionPropKeystorePassword";
    
	/**
	 * XML Token for encryption props - keystore alias in WS security configuration map. 
	 */
    public static final String WS_ENC_PROP_KEYSTORE_ALIAS="__EncryptionPropKeystoreAlias";

	/**
	 * This method allows manual setting of a SOAP header
	 *
	 * <pre>
	 *  var userHeader = <userinfo xmlns="http://ns.example">Sample User</userinfo>;
	 *  var svc = wsStub.getDefaultService();
	 *  SOAPUtil.setHeader(svc, userHeader);
         * </pre>
         *
         * The above will add the following SOAP (1.1) header to the message queue for all subsequent web service calls.
         *
	 * <pre>
         * {@code <soapenv:Header>
         *  <userinfo xmlns="http://ns.example">Sample User</userinfo>
         * </soapenv:Header>}
	 * </pre>
	 *
	 * @param svc The service stub on which the header shouls be set.
	 * @param xml The XML text content to be used for the element
	 * @throws SAXException Thrown if XML content cannot be converted
	 * @throws IOException Thrown in case of any I/O error
	 * @throws SOAPException Thrown if SOAP object could not be constructed.
	 *
	 **/
     public static void setHeader(Object svc, String xml) throws SAXException, IOException, SOAPException {
         // This is the same as the three-argument form with mustUnderstand set to false.
         setHeader(svc, xml, false);
     }


	/**
	 * This method allows manual setting of a SOAP header.
	 *
	 * <pre>
	 * var userHeader = {@code <userinfo xmlns="http://ns.example">Sample User</userinfo>};
	 * var svc = wsStub.getDefaultService();
	 * SOAPUtil.setHeader(svc, userHeader, true);
	 * </pre>
	 *
	 * The above will add the following SOAP (1.1) header to the message queue for all subsequent web service calls.
	 *
	 * <pre>
	 * {@code <soapenv:Header>
	 *	<soapenv:userinfo xmlns="http://ns.example" soapenv:mustUnderstand="1">
	 *		Sample User
	 *	</soapenv:userinfo>
	 * </soapenv:Header>}
	 * </pre>
	 *
	 * @param svc The service stub on which the header should be set.
	 * @param xml The XML text content to be used for the element
	 * @param mustUnderstand Set to true if the header must be understood Otherwise false.
	 * @throws SAXException Thrown if XML content cannot be converted
	 * @throws IOException Thrown in case of any I/O error
	 * @throws SOAPException Thrown if SOAP object could not be constructed.
	 */
     public static void setHeader(Object svc, String xml, boolean mustUnderstand)
    	 			throws SAXException, IOException, SOAPException {

		// svc must be an Axis client stub. Any other object fails with ClassCastException, but
		// only after the XML has been parsed. Malformed xml raises SAXException here.
		Reader reader = new StringReader(xml);
		SOAPElement se = SOAPUtilImpl .toSOAPElement(reader);

		// The parsed element itself becomes the header and keeps its own name, unlike the
		// overloads that wrap it in a new element.
		SOAPHeaderElement she = new SOAPHeaderElement(se);
		// The namespace URI is copied from the parsed element so that the header element carries
		// the same namespace.
		she.setNamespaceURI(se.getNamespaceURI());
		// false leaves the header optional for the receiver; true marks it with
		// mustUnderstand="1".
		she.setMustUnderstand(mustUnderstand);
		((org.apache.axis.client.Stub) svc).setHeader(she);
     }
    
	/**
	 * This method allows manual setting of a SOAP header.
	 *
	 * <pre>
	 * var userHeader = {@code <user xmlns="http://ns.example">Sample User</user>};
	 * var svc = wsStub.getDefaultService();
	 * SOAPUtil.setHeader(svc, "http://ns.example", "userHeader", userHeader);
	 * </pre>
	 *
	 * The above will add the following SOAP (1.1) header to the message queue for all subsequent web service calls.
	 *
	 * <pre>
	 * {@code <soapenv:Header>
	 *	<soapenv:userHeader xmlns="http://ns.example">
	 *		 <user xmlns="http://ns.example">Sample User</user>
	 *	</soapenv:userHeader>
	 * </soapenv:Header>}
	 * </pre>
	 *
	 * @param svc The service stub on which the header shouls be set.
	 * @param namespace Namespace URI for the name
	 * @param name The name of the element
	 * @param xml The XML text content to be used for the element
	 * @throws SAXException Thrown if XML content cannot be converted
	 * @throws IOException Thrown in case of any I/O error
	 * @throws SOAPException Thrown if SOAP object could not be constructed.
	 */
    public static void setHeader(Object svc, String namespace, String name, String xml)
		throws SAXException, IOException, SOAPException {

    	// This is the same as the five-argument form with mustUnderstand set to false.
    	setHeader( svc, namespace, name, xml, false );
    }

	/**
	 * This method allows manual setting of a SOAP header.
	 *
	 * <pre>
	 * var userHeader = {@code <user xmlns="http://ns.example">Sample User</user>};
	 * var svc = wsStub.getDefaultService();
	 * SOAPUtil.setHeader(svc, "http://ns.example", "userHeader", userHeader, true);
	 * </pre>
	 *
	 * The above will add the following SOAP (1.1) header to the message queue for all subsequent web service calls.
	 *
	 * <pre>
	 * {@code <soapenv:Header>
	 *	<soapenv:userHeader xmlns="http://ns.example" soapenv:mustUnderstand="1">
	 *		 <user xmlns="http://ns.example">Sample User</user>
	 *	</soapenv:userHeader>
	 * </soapenv:Header>}
	 * </pre>
	 *
	 * @param svc The service stub on which the header shouls be set.
	 * @param namespace Namespace URI for the name
	 * @param name The name of the element
	 * @param xml The XML text content to be used for the element
	 * @param mustUnderstand Set to true if the header must be understood Otherwise false.
	 * @throws SAXException Thrown if XML content cannot be converted
	 * @throws IOException Thrown in case of any I/O error
	 * @throws SOAPException Thrown if SOAP object could not be constructed.
	 */
    public static void setHeader(Object svc, String namespace, String name, String xml, boolean mustUnderstand)
	    throws SAXException, IOException, SOAPException {

		// As above, a svc that is not an Axis stub fails with ClassCastException only after the
		// XML is parsed and the header is built.
		Reader reader = new StringReader(xml);
		SOAPElement se = SOAPUtilImpl.toSOAPElement(reader);

		// A new element named by namespace and name becomes the header, and the parsed XML is
		// added as its child.
		SOAPHeaderElement she = new SOAPHeaderElement(namespace, name);
		she.addChildElement(se);
		she.setMustUnderstand( mustUnderstand );
		((org.apache.axis.client.Stub)svc).setHeader( she );
	}
    
	/**
	 * This method allows manual setting of a SOAP header.
	 *
	 * <pre>
	 * var userHeader = {@code <user xmlns="http://ns.example">Sample User</user>};
	 * var svc = wsStub.getDefaultService();
	 * SOAPUtil.setHeader(svc, "http://ns.example", "userHeader", userHeader, true, actor);
	 * </pre>
	 *
	 * The above will add the following SOAP (1.1) header to the message queue 
	 * for all subsequent web service calls.
	 *
	 * <pre>
	 * {@code <soapenv:Header>
	 *	<soapenv:userHeader xmlns="http://ns.example" soapenv:mustUnderstand="1" soapenv:actor="actor">
	 *		 <user xmlns="http://ns.example">Sample User</user>
	 *	</soapenv:userHeader>
	 * </soapenv:Header>}
	 * </pre>
	 *
	 * @param svc The service stub on which the header shouls be set.
	 * @param namespace Namespace URI for the name
	 * @param name The name of the element
	 * @param xml The XML text content to be used for the element
	 * @param mustUnderstand Set to true if the header must be understood Otherwise false.
	 * @param actor URI of SOAP actor ( intermediary ) to this header
	 * @throws SAXException Thrown if XML content cannot be converted
	 * @throws IOException Thrown in case of any I/O error
	 * @throws SOAPException Thrown if SOAP object could not be constructed.
	 */
    public static void setHeader(Object svc, String namespace, String name, String xml, boolean mustUnderstand, String actor)
	    throws SAXException, IOException, SOAPException {

		Reader reader = new StringReader(xml);
		SOAPElement se = SOAPUtilImpl.toSOAPElement(reader);

		SOAPHeaderElement she = new SOAPHeaderElement(namespace, name);
		she.addChildElement(se);
		she.setMustUnderstand( mustUnderstand );
		// Only the two six-argument overloads set the actor; the others leave it unset.
		she.setActor( actor );
		((org.apache.axis.client.Stub)svc).setHeader( she );
	}
    
	/**
	 * This method allows manual setting of a SOAP header.
	 *
	 * <pre>
	 * var userHeader = {@code <user xmlns="http://ns.example">Sample User</user>};
	 * var svc = wsStub.getDefaultService();
	 * SOAPUtil.setHeader(svc, "http://ns.example", "userHeader", userHeader);
	 * </pre>
	 *
	 * The above will add the following SOAP (1.1) header to the message queue for all subsequent web service calls.
	 *
	 * <pre>
	 * {@code <soapenv:Header>
	 *	<soapenv:userHeader xmlns="http://ns.example">
	 *		 <user xmlns="http://ns.example">Sample User</user>
	 *	</soapenv:userHeader>
	 * </soapenv:Header>}
	 * </pre>
	 *
	 * @param svc The service stub on which the header shouls be set.
	 * @param namespace Namespace URI for the name
	 * @param name The name of the element
	 * @param xml The XML text content to be used for the element
	 */
    public static void setHeader(Object svc, String namespace, String name, Object xml)
    	throws SAXException, IOException, SOAPException {
 	
    	// A String argument binds to the String overload instead, because that one is more
    	// specific; this overload takes script XML objects.
    	setHeader( svc, namespace, name, xml, false );
    }

    /**
	 * This method allows manual setting of a SOAP header.
	 *
	 * <pre>
	 * var userHeader = {@code <user xmlns="http://ns.example">Sample User</user>};
	 * var svc = wsStub.getDefaultService();
	 * SOAPUtil.setHeader(svc, "http://ns.example", "userHeader", userHeader, true);
	 * </pre>
	 *
	 * The above will add the following SOAP (1.1) header to the message queue for all subsequent web service calls.
	 *
	 * <pre>
	 * {@code <soapenv:Header>
	 * 	<soapenv:userHeader xmlns="http://ns.example" soapenv:mustUnderstand="1">
	 *		 <user xmlns="http://ns.example">Sample User</user>
	 *	</soapenv:userHeader>
	 * </soapenv:Header>}
	 * </pre>
	 *
	 * @param svc The service stub on which the header shouls be set.
	 * @param namespace Namespace URI for the name
	 * @param name The name of the element
	 * @param xml The XML text content to be used for the element
	 * @param mustUnderstand Set to true if the header must be understood Otherwise false.
     */
	public static void setHeader(Object svc, String namespace, String name, Object xml, boolean mustUnderstand)
		throws SAXException, IOException, SOAPException {

		// The script XML object is converted to a DOM node instead of being parsed from text; the
		// remaining steps match the String overload.
		Node node = XMLLibImpl.toDomNode(xml);
		SOAPElement se = SOAPUtilImpl.toSOAPElement(node);
		SOAPHeaderElement she = new SOAPHeaderElement(namespace, name);
		she.addChildElement(se);
		she.setMustUnderstand(mustUnderstand);
		((org.apache.axis.client.Stub)svc).setHeader( she );
	}


	/**
	 * This method allows manual setting of a SOAP header.
	 *
	 * <pre>
	 * var userHeader = {@code <user xmlns="http://ns.example">Sample User</user>};
	 * var svc = wsStub.getDefaultService();
	 * SOAPUtil.setHeader(svc, "http://ns.example", "userHeader", userHeader, true, actor);
	 * </pre>
	 *
	 * The above will add the following SOAP (1.1) header to the message queue 
	 * for all subsequent web service calls.
	 *
	 * <pre>
	 * {@code <soapenv:Header>
	 *	<soapenv:userHeader xmlns="http://ns.example" soapenv:mustUnderstand="1" soapenv:actor="actor">
	 *		 <user xmlns="http://ns.example">Sample User</user>
	 *	</soapenv:userHeader>
	 * </soapenv:Header>}
	 * </pre>
	 *
	 * @param svc The service stub on which the header shouls be set.
	 * @param namespace Namespace URI for the name
	 * @param name The name of the element
	 * @param xml The XML text content to be used for the element
	 * @param mustUnderstand Set to true if the header must be understood Otherwise false.
	 * @param actor URI of SOAP actor ( intermediary ) to this header
     */
	public static void setHeader(Object svc, String namespace, String name, Object xml, boolean mustUnderstand, String actor)
		throws SAXException, IOException, SOAPException {

		Node node = XMLLibImpl.toDomNode(xml);
		SOAPElement se = SOAPUtilImpl.toSOAPElement(node);
		SOAPHeaderElement she = new SOAPHeaderElement(namespace, name);
		she.addChildElement(se);
		she.setMustUnderstand(mustUnderstand);
		she.setActor( actor );
		((org.apache.axis.client.Stub)svc).setHeader( she );
	}

	/**
	 * Enables and configures WS-Security in the "request-only" and/or "response-only" flows of 
	 * a web service.
	 * 
	 * @param svc Service object. 
	 * @param requestConfigMap
	 * @param responseConfigMap
	 */
	public static void setWSSecurityConfig( Object svc, Map requestConfigMap, Map responseConfigMap ) {
    	// This is checked first so a null stub gets a clear message rather than failing inside the
    	// stub calls below.
    	if ( svc == null )
    		throw new NullPointerException( "setWSSecurityConfig() service stub must not be null." );
    	
		Service service = ((org.apache.axis.client.Stub)svc)._getService( );
		// The WSDL file name is read from the stub property "__wsdlFileName" and passed to both
		// map conversions. Null and empty values are both rejected with NullPointerException.
		String wsdlFileName = (String) ((org.apache.axis.client.Stub)svc)._getProperty( "__wsdlFileName" );
		if ( wsdlFileName == null || wsdlFileName.length( ) == 0 )
			throw new NullPointerException( "setWSSecurityConfig() no WSDL file name found." );
		
		// Both maps are converted before the registry is looked up, so a conversion failure leaves
		// the handler chain untouched.
		java.util.Map<String,Object> requestConfig = SOAPUtilImpl.convertHandlerMap( "request-only", requestConfigMap, wsdlFileName );
		java.util.Map<String,Object> responseConfig = SOAPUtilImpl.convertHandlerMap( "response-only", responseConfigMap, wsdlFileName );
		HandlerRegistry registry = service.getHandlerRegistry( );
		if ( registry == null )
			throw new NullPointerException( "setWSSecurityConfig() unable to find handler registry." );
		
		HandlerInfo handlerInfo;
		// The chain for the stub's port is modified in place. The request handler, if any, is
		// added before the response handler.
		List handlerChain = registry.getHandlerChain( ((org.apache.axis.client.Stub)svc).getPortName( ) );
		// A null or empty converted config adds no handler for that flow, so this call gives that
		// direction no WS-Security processing.
		if ( requestConfig != null && requestConfig.size( ) > 0 ) {
			handlerInfo = new HandlerInfo();
			handlerInfo.setHandlerClass(WSS4JOutInterceptor.class);
			// The converted settings are passed under "__wss4jConfigMap"; "deployment" and "flow"
			// mark this as the client request handler.
			java.util.Map handlerConfig = new HashMap( );
			handlerConfig.put( "deployment", "client" );
			handlerConfig.put( "flow", "request-only" );
			handlerConfig.put( "__wss4jConfigMap", requestConfig );
			handlerInfo.setHandlerConfig( handlerConfig );
			// Handlers are appended and never replaced, so calling this twice on one stub adds a
			// second pair.
			handlerChain.add( handlerInfo );
		}
		if ( responseConfig != null && responseConfig.size( ) > 0 ) {
			handlerInfo = new HandlerInfo( );
			handlerInfo.setHandlerClass( WSS4JInInterceptor.class );
			// This mirrors the request block, using WSS4JInInterceptor on the response-only flow.
			java.util.Map handlerConfig = new HashMap( );
			handlerConfig.put( "deployment", "client" );
			handlerConfig.put( "flow", "response-only" );
			handlerConfig.put( "__wss4jConfigMap", responseConfig );
			handlerInfo.setHandlerConfig( handlerConfig );
			handlerChain.add( handlerInfo );
		}
	}
}
