/*
 * Converts XML into SAAJ SOAPElements, either by SAX-parsing a Reader or InputSource through
 * SAXToSOAPElement or by walking a W3C DOM element recursively, and can root the result in a given
 * SOAP header or body. It also turns a script-supplied WS-Security map into the option map for a
 * WSS4J handler. Keys and values are validated, internal "__" keys are stripped, and
 * keystore-backed crypto Properties and a password callback are added. A lazily created static
 * SOAPFactory and one shared namespace-aware SAX parser factory with external entities turned off
 * serve every call.
 */
package com.dralelor.core.script.internal.webservices;

import com.dralelor.core.script.capi.adapter.AdapterFactory;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;

import org.apache.axis.soap.SOAPFactoryImpl;
import org.apache.log4j.Logger;
import org.mozilla.javascript.ScriptRuntime;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import unannoy.util.ArgCheck;

public class SOAPUtilImpl {

    static final String UCLASSNAME = "SOAPUtilImpl";

    static Logger _logger = Logger.getLogger(SOAPUtilImpl.class);

    /**
     * Created on first use by getSOAPFactory and then reused; createName and the DOM walk read
     * this field directly, so the DOM entry point sets it before they run.
     */
    static SOAPFactory _soapFactory = null;
    /**
     * Each parse asks this shared factory for a new SAXParser. Namespace awareness is needed
     * because SAXToSOAPElement builds names from the URI and local name of each event.
     */
    static SAXParserFactory _saxFactory = SAXParserFactory.newInstance();

    static {
        _saxFactory.setNamespaceAware(true);
        // do not resolve external entities
        try {
            // If the parser implementation rejects either feature, only a warning is logged and
            // parsing goes on with the factory's defaults.
            _saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            _saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (Exception e) {
            _logger.warn("Could not disable external entities for SAX parser factory", e);
        }
    }

    static final String XMLNS = "xmlns";
    public static final String DEPLOYMENT = "deployment";
    public static final String CLIENT_DEPLOYMENT = "client";
    public static final String SERVER_DEPLOYMENT = "server";
    public static final String FLOW = "flow";
    public static final String REQUEST_ONLY = "request-only";
    public static final String RESPONSE_ONLY = "response-only";
    
    /**
     * Every key of a security map must be one of these; the ones starting with "__" feed keystore
     * properties and the password callback and never reach the WSS4J handler itself.
     */
    private static final List<String> ALLOWED_WSS4J_KEYS = Arrays.asList("action", "user", "passwordType", 
            "signatureDigestAlgorithm",
            "__SignaturePropKeystoreType", "__SignaturePropKeystorePassword", "__SignaturePropKeystoreAlias", "signatureUser",
            "signatureParts", 
            "__EncryptionPropKeystoreType", "__EncryptionPropKeystorePassword", "__EncryptionPropKeystoreAlias", "encryptionUser",
            "encryptionParts",
            "__SecretsMap");
    /**
     * Allowed tokens of the space-separated "action" value.
     */
    private static final List<String> ALLOWED_WSS4J_ACTIONS = Arrays.asList(
            "NoSecurity", "UsernameToken", "Timestamp", "Signature", "Encrypt");
    

    /**
     * Without a header or body the handler makes the root a free-standing element from the
     * factory.
     */
    public static SOAPElement toSOAPElement(Reader reader) throws SAXException, IOException, SOAPException {
        return toSOAPElement(reader, new SAXToSOAPElement());
    }

    public static SOAPElement toSOAPElement(InputSource input) throws SAXException, IOException, SOAPException {
        return toSOAPElement(input, new SAXToSOAPElement());
    }

   /**
    * The handler adds the root to the given header, so the parsed root is the header element it
    * created, which is why the cast holds.
    */
   public static SOAPHeaderElement toSOAPHeaderElement(SOAPHeader header, Reader reader) throws SAXException, IOException, SOAPException {
        SAXToSOAPElement handler = new SAXToSOAPElement(header);
        return (SOAPHeaderElement) toSOAPElement(reader, handler);
    }

    public static SOAPHeaderElement toSOAPHeaderElement(SOAPHeader header, InputSource input) throws SAXException, IOException,
            SOAPException {
        SAXToSOAPElement handler = new SAXToSOAPElement(header);
        return (SOAPHeaderElement) toSOAPElement(input, handler);
    }

    /**
     * Same as the header variant, with the root added to the body as a body element.
     */
    public static SOAPBodyElement toSOAPBodyElement(SOAPBody body, Reader reader) throws SAXException, IOException, SOAPException {
        SAXToSOAPElement handler = new SAXToSOAPElement(body);
        return (SOAPBodyElement) toSOAPElement(reader, handler);
    }

    public static SOAPBodyElement toSOAPBodyElement(SOAPBody body, InputSource input) throws SAXException, IOException, SOAPException {
        SAXToSOAPElement handler = new SAXToSOAPElement(body);
        return (SOAPBodyElement) toSOAPElement(input, handler);
    }

    /**
     * A null reader is rejected by ArgCheck before it is wrapped in an InputSource.
     */
    private static SOAPElement toSOAPElement(Reader reader, SAXToSOAPElement handler) throws SAXException, IOException {
        String UMETHOD = "toSOAPElement";
        String here = UCLASSNAME + "#" + UMETHOD;
        ArgCheck.notNull(here, "reader", reader);
        return toSOAPElement(new InputSource(reader), handler);
    }

    private static SOAPElement toSOAPElement(InputSource input, SAXToSOAPElement handler) throws SAXException, IOException {
        String UMETHOD = "toSOAPElement";
        String here = UCLASSNAME + "#" + UMETHOD;
        ArgCheck.notNull(here, "input", input);
        // A fresh SAXParser is made per call rather than shared; the result is the root that the
        // handler recorded when its outermost end tag closed.
        try {
            // create SAX parser
            SAXParser saxParser = _saxFactory.newSAXParser();

            // read and parse XML in one statement
            saxParser.parse(input, handler);

        }
        catch (ParserConfigurationException pcx) {
            // A parser configuration failure is logged and rethrown as SAXException, so callers
            // handle the same exception type as for bad XML.
            _logger.fatal(pcx);
            throw new SAXException(pcx);
        }
        return handler.getLastParse();
    }

    /** Converts W3C DOM Node element to SOAPElement */
    public static SOAPElement toSOAPElement(Node DOMNode) throws SOAPException {

        // Makes sure the shared factory exists, since createName and the helper use the field
        // without going through getSOAPFactory.
        _soapFactory = SOAPUtilImpl.getSOAPFactory();

        // Only an element can start the tree; any other node type is rejected with
        // IllegalArgumentException.
        if (DOMNode.getNodeType() != Node.ELEMENT_NODE) {
            throw new IllegalArgumentException("DOMNode must of type ELEMENT_NODE");
        }

        Name sn = createName(DOMNode);
        SOAPElement se = _soapFactory.createElement(sn);
        return toSOAPElement_helper(se, DOMNode);
    }

    /**
     * Build Soap Element from a dom element
     * 
     * @param se -
     *            SOAP Element (root element)
     * @param DOMNode -
     *            DOM node of the root element
     * @return SOAP element with all the other containing elements
     * @throws SOAPException
     */
    private static SOAPElement toSOAPElement_helper(SOAPElement se, Node DOMNode) throws SOAPException {

        if (DOMNode.getNodeType() != Node.ELEMENT_NODE) {
            throw new IllegalArgumentException("DOMNode must of type ELEMENT_NODE");
        }
        

        // Namespace declarations (prefix or local name xmlns) are not copied as attributes; each
        // element and attribute name already carries its prefix and namespace URI from createName.
        if (DOMNode.hasAttributes()) {
            NamedNodeMap DOMAttributes = DOMNode.getAttributes();
            int numAttributes = DOMAttributes.getLength();

            for (int i = 0; i < numAttributes; i++) {
                Node attr = DOMAttributes.item(i);
                String attrPrefix = attr.getPrefix();
                String attrLocalName = attr.getLocalName();
                if (XMLNS.equals(attrPrefix) || XMLNS.equals(attrLocalName)) {
                    if( _logger.isDebugEnabled() ) {
                        _logger.debug("ignoring attribute "+attrPrefix+" "+attrLocalName+"="+attr.getNodeValue() );
                    }
                    continue;
                }

                Name attrName = createName(attr);
                se.addAttribute(attrName, attr.getNodeValue());
            }
        }

        if (DOMNode.hasChildNodes()) {
            NodeList children = DOMNode.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);

                // Text and CDATA become text nodes of se; comments, doctype and processing
                // instructions are dropped; any other child is built recursively into a child
                // element. Inside that recursion the element check rejects anything that is not an
                // element, such as an entity reference child.
                switch (child.getNodeType()) {
                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE:
                    se.addTextNode(child.getNodeValue());
                    break;
                case Node.COMMENT_NODE:
                case Node.DOCUMENT_TYPE_NODE:
                case Node.PROCESSING_INSTRUCTION_NODE:
                    // ignore all of these
                    break;
                case Node.ATTRIBUTE_NODE:
                case Node.DOCUMENT_FRAGMENT_NODE:
                case Node.DOCUMENT_NODE:
                case Node.ELEMENT_NODE:
                case Node.ENTITY_NODE:
                case Node.ENTITY_REFERENCE_NODE:
                case Node.NOTATION_NODE:
                default:
                    // process children for all of these
                    Name cn = createName(child);
                    SOAPElement ce = toSOAPElement_helper(_soapFactory.createElement(cn), child);
                    se.addChildElement(ce);
                    break;
                }

            }
        }
        return se;
    }

    private static Name createName(Node DOMNode) throws SOAPException {

        return _soapFactory.createName(DOMNode.getLocalName(), DOMNode.getPrefix(), DOMNode.getNamespaceURI());

    }

    /** Return a soap factory instance */
    public static SOAPFactory getSOAPFactory() throws SOAPException {
        // Lazy creation; later calls return the same Axis SOAPFactoryImpl.
        if (_soapFactory == null) {
            _soapFactory = new SOAPFactoryImpl();
        }
        return _soapFactory;
    }
    
    /**
     * Builds the option map for a WSS4J handler from a script map. The result holds the validated
     * entries without the "__" prefix. It gains keystore Properties under "__SigProps" for any
     * flow, and under "__EncProps" or "__DecProps" depending on flow, each paired with a ref-id
     * key naming the entry that holds them. A non-empty secrets map adds a password callback.
     */
    public static Map<String, Object> convertHandlerMap( String flow, dw.util.Map obj, String wsdlFileName ) {
        // A null argument also fails this test and is rejected.
        if( !(obj instanceof dw.util.Map) ) {
            throw new IllegalArgumentException("setWSSecurityConfig() not called with Map arguments." );
        }
        Map map = (Map)AdapterFactory.toInternal(obj);
        Map<String, Object> resultMap = checkValidWSS4JConfig(map);
        // add signature properties, if present
        Properties sigProperties = getPropertiesFromConfig(map, "__Signature", wsdlFileName);
        if( sigProperties != null ) {
            resultMap.put("__SigProps", sigProperties);
            resultMap.put("SignaturePropRefId", "__SigProps");
        }
        
        // add '__Encryption' properties as encryption properties for the request flow or as decryption properties for the response flow
        if (REQUEST_ONLY.equals(flow)) {
            // For "request-only" the __Encryption keystore settings are used to encrypt; for
            // "response-only" the same settings serve decryption; any other flow value adds
            // neither.
            Properties encryptionProperties = getPropertiesFromConfig(map, "__Encryption", wsdlFileName);
            if (encryptionProperties != null) {
                resultMap.put("__EncProps", encryptionProperties);
                resultMap.put("encryptionPropRefId", "__EncProps");
            }
        } else if (RESPONSE_ONLY.equals(flow)) {
            Properties decryptionProperties = getPropertiesFromConfig(map, "__Encryption", wsdlFileName);
            if (decryptionProperties != null) {
                resultMap.put("__DecProps", decryptionProperties);
                resultMap.put("decryptionPropRefId", "__DecProps");
            }
        }
        // The secrets map was already checked to hold only String keys and values; an empty one
        // adds no callback.
        Map secretsMap = (Map)map.get("__SecretsMap");
        if( secretsMap != null && secretsMap.size() > 0 ) {
            WSS4JPasswordCallback callback = new WSS4JPasswordCallback();
            callback.setSecretsMap(secretsMap);
            resultMap.put("passwordCallbackRef", callback);
        }
        return resultMap;
    }
    
    /**
     * Test for allowed keys and values only. Keys prefixed with '__' are used internally and are
     * not passed on to the WSS4J handler.
     * @param externalMap The map to test for valid keys.
     * @return A map with all keys not prefixed with '__' for the standard WSS4J handler.
     */
    private static Map<String, Object> checkValidWSS4JConfig( Map externalMap ) {
        // An unknown key, a non-String value, a secrets map that is not a Map of Strings, an
        // action token outside the allowed list or a passwordType other than PasswordText or
        // PasswordDigest throws IllegalArgumentException. No partial map is returned.
        Map<String, Object> resultMap = new HashMap<String, Object>();
        Set keys = externalMap.keySet();
	    Iterator keyIter = keys.iterator();
	    while(keyIter.hasNext()) {
	        Object key = keyIter.next();
	        // contains is false for non-String keys, so the cast below only ever sees allowed key
	        // names.
	        if( !ALLOWED_WSS4J_KEYS.contains(key)) {
	            throw new IllegalArgumentException("setWSSecurityConfig() invalid key argument in Map: " + key);
	        }
	        String keyName = (String)key;
	        Object valueObj = externalMap.get(keyName);
	        if( "__SecretsMap".equals(key) ) {
	            if( valueObj instanceof Map == false ) { 
	                throw new IllegalArgumentException("setWSSecurityConfig() illegal secrets map value found." );
	            }
	            Map secretsMap = (Map)valueObj;
	            Set entries = secretsMap.entrySet();
	            Iterator entryIter = entries.iterator();
	            while( entryIter.hasNext()) {
	                Map.Entry entry = (Map.Entry)entryIter.next();
	                if( (entry.getKey() instanceof String) == false ) {
	                    throw new IllegalArgumentException("setWSSecurityConfig() secrets map key is not a String." );
	                }
	                if( (entry.getValue() instanceof String) == false ) {
	                    throw new IllegalArgumentException("setWSSecurityConfig() secrets map value is not a String for key: " + entry.getKey() );
	                }
	            }
	            // The secrets map skips the String checks below and, like every "__" key, is left
	            // out of the result.
	            continue;
	        }
	        if( (valueObj instanceof String) == false ) {
	            throw new IllegalArgumentException("setWSSecurityConfig() invalid value type for key: " + key );
	        }
	        String value = (String)valueObj;
	        if( "action".equals(key)) {
	            // Split on single spaces: "Timestamp Signature" passes, while "Timestamp
	            // Signature" yields an empty token, which is not an allowed action and throws.
	            String[] actionsStrings = value.split(" ");
	            for( String action : actionsStrings ) {
	                if( !ALLOWED_WSS4J_ACTIONS.contains(action)) {
	                    throw new IllegalArgumentException("setWSSecurityConfig() unsupported action : " + action);
	                }
	            }
	        }
        if ("passwordType".equals(key)
                && !("PasswordText".equals(value) || "PasswordDigest".equals(value))) {
            throw new IllegalArgumentException("setWSSecurityConfig() unsupported password type : " + value);
        }	        
	        // Keys such as "__SignaturePropKeystoreAlias" are only read later by
	        // getPropertiesFromConfig, not handed to WSS4J.
	        if( !keyName.startsWith("__") ) {
	            resultMap.put( keyName, value );
	        }
	    }
	    return resultMap;
	}
    
    /**
     * Retrieve properties from WSS4J config map. 
     * @param config The config map
     * @param prefix The prefix for the sig/enc properties.
     * @param wsdlFileName WSDL file name
     * @return The properties - null if no keystore file is found
     */
    private static Properties getPropertiesFromConfig(Map config, String prefix, String wsdlFileName) {
        
        // Properties for the Merlin crypto provider. Keys are read as prefix plus suffix; e.g.
        // prefix "__Signature" reads "__SignaturePropKeystoreType".
        Properties props = new Properties();
        props.setProperty("org.apache.ws.security.crypto.provider", "org.apache.ws.security.components.crypto.Merlin");
        String keystoreType = (String)config.get(prefix + "PropKeystoreType"); 
        // The type is matched without case and stored lowercased; a missing or empty type means
        // jks, and any type other than jks or pkcs12 raises a script TypeError.
        if( keystoreType != null && keystoreType.length() > 0) {
            if( "jks".equalsIgnoreCase(keystoreType) == false &&
                    "pkcs12".equalsIgnoreCase(keystoreType) == false ) {
                throw ScriptRuntime.typeError("getService() keystore type can only be jks or pkcs12.");
            }
            props.setProperty("org.apache.ws.security.crypto.merlin.keystore.type", keystoreType.toLowerCase());
        }
        else {
            // default to jks
            props.setProperty("org.apache.ws.security.crypto.merlin.keystore.type", "jks");
        }
        
        // derive keystore file from WSDL file - the keystore file is assumed to have the same name as 
        // the WSDL with the keystore type (jks or pkcs12) as file extension
        String keystoreFilename = wsdlFileName.substring(0, wsdlFileName.length()-4);
        // The keystore path is the WSDL name minus its last four characters plus the type:
        // "svc.wsdl" with jks gives "svc.jks", and with pkcs12 "svc.pkcs12".
        keystoreFilename += props.get("org.apache.ws.security.crypto.merlin.keystore.type");
        File keystoreFile = new File( keystoreFilename );
        // No keystore file means no properties: null is returned and the caller adds no ref id for
        // that prefix.
        if( keystoreFile.exists() != true || keystoreFile.isFile() != true ) {
            // assume we want to operate without signature properties
            return null;
        }
        props.setProperty("org.apache.ws.security.crypto.merlin.file", keystoreFilename);
        // Alias and password are optional and are set only when non-empty.
        String keystoreAlias = (String)config.get(prefix + "PropKeystoreAlias"); 
        if( keystoreAlias != null && keystoreAlias.length() > 0)
        {
            props.setProperty("org.apache.ws.security.crypto.merlin.keystore.alias", keystoreAlias);
        }
        
        String keystorePassword = (String)config.get(prefix + "PropKeystorePassword"); 
        if( keystorePassword != null && keystorePassword.length() > 0)
        {
            props.setProperty("org.apache.ws.security.crypto.merlin.keystore.password", keystorePassword );
        }
        
        return props;
    }

}
