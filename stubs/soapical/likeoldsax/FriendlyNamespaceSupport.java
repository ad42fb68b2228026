// Stands in for soapical.likeoldsax.FriendlyNamespaceSupport of the "soapical" SOAP helper library, which no
// registry serves: only the members the project calls.
package soapical.likeoldsax;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.NamespaceSupport;

/**
 * A {@link NamespaceSupport} that declares, in the current context, the namespaces used by the names
 * that a namespace aware SAX parser reports (element and attribute names, and xmlns attributes when reported).
 */
public class FriendlyNamespaceSupport extends NamespaceSupport {

    static final String XMLNS = "xmlns";

    public FriendlyNamespaceSupport() {
        super();
    }

    /**
     * Declares the prefix of a qualified element (or attribute) name for its namespace URI in the current
     * context. A name without prefix declares the default namespace.
     *
     * @param uri the namespace URI, empty or null when the name has none
     * @param localName the local name
     * @param qName the qualified name, null or empty when the parser did not report it
     */
    public void declareNamespaces(String uri, String localName, String qName) {
        if (qName == null || qName.length() == 0) {
            return;
        }
        String prefix = prefixOf(qName);
        if (prefix.length() == 0) {
            declarePrefix("", uri == null ? "" : uri);
        }
        else if (uri != null && uri.length() > 0) {
            declarePrefix(prefix, uri);
        }
    }

    /**
     * Declares in the current context the namespaces of the attributes: xmlns and xmlns:prefix attributes
     * declare their prefix (an empty xmlns:prefix is ignored), and prefixed attribute names their prefix
     * for the attribute's namespace URI.
     *
     * @param atts the attributes, may be null
     */
    public void declareNamespaces(Attributes atts) {
        if (atts == null) {
            return;
        }
        for (int i = 0; i < atts.getLength(); i++) {
            String qName = atts.getQName(i);
            if (qName == null || qName.length() == 0) {
                continue;
            }
            if (XMLNS.equals(qName)) {
                declarePrefix("", atts.getValue(i));
            }
            else if (qName.startsWith(XMLNS + ":")) {
                String uri = atts.getValue(i);
                if (uri != null && uri.length() > 0) {
                    declarePrefix(qName.substring(XMLNS.length() + 1), uri);
                }
            }
            else {
                String prefix = prefixOf(qName);
                String uri = atts.getURI(i);
                if (prefix.length() > 0 && uri != null && uri.length() > 0) {
                    declarePrefix(prefix, uri);
                }
            }
        }
    }

    private static String prefixOf(String qName) {
        int colon = qName.indexOf(':');
        return colon < 0 ? "" : qName.substring(0, colon);
    }
}
