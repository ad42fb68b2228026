package com.dralelor.core.script.internal.webservices;

import java.util.Stack;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPHeader;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.NamespaceSupport;

import soapical.likeoldsax.FriendlyNamespaceSupport;
import soapical.likeoldsax.NamespaceIron;
import soapical.util.XMLArgCheck;

import unannoy.util.ArgCheck;

/**
 * 
 * Class to convert SAX events to SOAPMessage/SOAPElement tree. It can be used to convert XML source
 * data to SOAPElement which can be used to set SOAP body or added to SOAP header(s) at runtime.
 * 
 * 
 */
public class SAXToSOAPElement extends DefaultHandler {

    static final String XMLNS = "xmlns";

    static final String UCLASSNAME = "SAXToSOAPElement";

    static Logger _logger = Logger.getLogger(SAXToSOAPElement.class);

    /**
     * Create name in a namespace with the specified prefix.
     */
    protected static Name getName(String uri, String ncName, NamespaceSupport namespaces) throws SOAPException {
        String here = UCLASSNAME + "#getName";
        XMLArgCheck.notQName(here, "ncName", ncName);
        ArgCheck.notNull(UCLASSNAME + "#getName", "namespaces", namespaces);
        String prefix = namespaces.getPrefix(uri);
        if (prefix == null) {
            prefix = "";
        }
        return _factory.createName(ncName, prefix, uri);
    }

    /**
     * Factory used to create SOAP elements and names.
     */
    protected static SOAPFactory _factory = null;

    /**
     * Namespaces that are knowns at the time of invocation.
     */
    private FriendlyNamespaceSupport _namespaces;

    /**
     * The last completed element parsed. Not interesting till a parse is completed but is needed
     * during calls to end element.
     */
    private SOAPElement _lastParse;

    /**
     * Stack of elements in order of final addition.
     */
    private Stack _elements;

    /**
     * The SOAPBody element when this object is constructed with a SOAPbody.
     */
    private SOAPBody _body;
    /**
     * The SOAPHeader element when this object is constructed with a SOAPheader.
     */
    private SOAPHeader _header;

    /**
     * Constructor.
     */
    public SAXToSOAPElement() throws SOAPException {
        super();
        // The factory is static, so every new instance replaces the one all instances share.
        _factory = SOAPUtilImpl.getSOAPFactory();
        _elements = new Stack();
        _lastParse = null;
        _namespaces = new FriendlyNamespaceSupport();
    }

    public SAXToSOAPElement(SOAPBody body) throws SOAPException {
        this();
        _body = body;
    }

    public SAXToSOAPElement(SOAPHeader header) throws SOAPException {
        this();
        _header = header;
    }

    /**
     * The last SOAPElement that was parsed.
     */
    public SOAPElement getLastParse() {
        return _lastParse;
    }

    /**
     * Each element pushes one namespace context and endElement pops it, so nested declarations go
     * out of scope with their element.
     */
    public void startElement(String uri, String localName, final String qName, final Attributes atts) throws SAXException {
        _logger.debug("Enter: startElement l[" + localName + "]");
        super.startElement(uri, localName, qName, atts);
        _namespaces.pushContext();

        _namespaces.declareNamespaces(uri, localName, qName);
        _namespaces.declareNamespaces(atts);
        try {
            String ncName = NamespaceIron.toNcName(localName, qName);
            javax.xml.soap.Name name = getName(uri, ncName, _namespaces);
            SOAPElement se = null;
            
            if( _elements.isEmpty()) {
                // The outermost element is added straight to the body or header when one was
                // given; all others are built detached.
                se = getRootElement( name );
            }
            else {
                se = _factory.createElement(name);
            }
            int noOfAttributes = atts.getLength();
            for (int i = 0; i < noOfAttributes; i++) {
                String attrURI = atts.getURI(i);
                String attrLocalName = atts.getLocalName(i);
                String attrPrefix = _namespaces.getPrefix(attrURI);
                String attrValue = atts.getValue(i);
                // Namespace declarations are not copied as attributes; their scope is already
                // tracked in _namespaces.
                if (XMLNS.equals(attrPrefix) || XMLNS.equals(attrLocalName)) {
                    if( _logger.isDebugEnabled() ) {
                        _logger.debug("ignoring attribute "+attrPrefix+" "+attrLocalName+"="+attrValue );
                    }
                    continue;
                }
                Name attrName = getName(attrURI, attrLocalName, _namespaces);
                se.addAttribute(attrName, attrValue);
            }
            // The element is attached to its parent only when it ends, which keeps the stack in
            // order of final addition.
            _elements.push(se);
        }
        catch (SOAPException sx) {
            throw new SAXException(sx);
        }
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (_elements.isEmpty()) {
            _logger.error("should not get here (endElement + empty stack)");
            super.endElement(uri, localName, qName);
            return;
        }
        SOAPElement se = (SOAPElement) _elements.pop();
        // An empty stack after the pop means the root just closed, and it becomes the parse
        // result.
        boolean isRootElement = _elements.isEmpty();
        if (!isRootElement) {
            SOAPElement parent = (SOAPElement) _elements.peek();
            try {
                parent.addChildElement(se);
            }
            catch (SOAPException sx) {
                throw new SAXException(sx);
            }
        }
        else {  // the root element
            _lastParse = se;
        }
        _namespaces.popContext();
        super.endElement(uri, localName, qName);
    }

    /**
     * A SAX parser may split one text run over several calls, so one run can become several text
     * nodes on the same element.
     */
    public void characters(char[] ch, int start, int len) throws SAXException {
        super.characters(ch, start, len);
        try {
            // check for stack empty. This happens when input starts with blanks/tabs only,
            // namely "spaces between elements". These don't need processing between 2 elements
            // anyway.

            if (_elements.isEmpty())
                return;

            SOAPElement se = (SOAPElement) _elements.peek();

            se.addTextNode(new String(ch, start, len));

        }
        catch (SOAPException sx) {
            // repackage
            throw new SAXException(sx);
        }

    }

    public void endPrefixMapping(String prefix) throws SAXException {
        _namespaces.popContext();
    }

    /**
     * Each mapping gets its own context so that endPrefixMapping can pop it independently of the
     * element contexts.
     */
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        _namespaces.pushContext();
        _namespaces.declarePrefix(prefix, uri);
    }

    /**
     * When both body and header are unset, the root is detached and is only reachable through
     * getLastParse().
     */
    protected SOAPElement getRootElement(javax.xml.soap.Name name) throws SOAPException {
        if( _body != null )
            return _body.addBodyElement(name);
        if( _header != null )
            return _header.addHeaderElement(name);
        return _factory.createElement( name );
    }

}
