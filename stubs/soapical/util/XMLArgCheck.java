// Stands in for soapical.util.XMLArgCheck of the "soapical" SOAP helper library, which no registry serves:
// only the member the project calls.
package soapical.util;

/**
 * XML specific argument checks that throw an {@link IllegalArgumentException} naming the place and the argument.
 */
public final class XMLArgCheck {

    private XMLArgCheck() {
    }

    /**
     * Checks that an argument is a name without a namespace prefix (an NCName, not a qualified name).
     *
     * @param where the place of the check, e.g. "Class#method"
     * @param arg the name of the argument
     * @param value the value of the argument
     * @throws IllegalArgumentException if the value is null, empty or contains a colon
     */
    public static void notQName(String where, String arg, String value) {
        if (value == null || value.length() == 0) {
            throw new IllegalArgumentException(where + ": argument '" + arg + "' must not be null or empty");
        }
        if (value.indexOf(':') >= 0) {
            throw new IllegalArgumentException(where + ": argument '" + arg + "' must not be a qualified name: " + value);
        }
    }
}
