// Stands in for soapical.likeoldsax.NamespaceIron of the "soapical" SOAP helper library, which no registry serves:
// only the member the project calls.
package soapical.likeoldsax;

/**
 * Smooths out the names that SAX parsers report.
 */
public final class NamespaceIron {

    private NamespaceIron() {
    }

    /**
     * Returns the name without namespace prefix of an element or attribute: the local name when the
     * parser reported one, else the qualified name with its prefix removed.
     *
     * @param localName the local name as reported by the parser, may be null or empty
     * @param qName the qualified name as reported by the parser
     * @return the name without prefix
     */
    public static String toNcName(String localName, String qName) {
        if (localName != null && localName.length() > 0) {
            return localName;
        }
        if (qName == null) {
            return null;
        }
        return qName.substring(qName.indexOf(':') + 1);
    }
}
