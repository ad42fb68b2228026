// Stands in for unannoy.util.ArgCheck of the "unannoy" utility library, which no registry serves:
// only the member the project calls.
package unannoy.util;

/**
 * Argument checks that throw an {@link IllegalArgumentException} naming the place and the argument.
 */
public final class ArgCheck {

    private ArgCheck() {
    }

    /**
     * Checks that an argument is not null.
     *
     * @param where the place of the check, e.g. "Class#method"
     * @param arg the name of the argument
     * @param value the value of the argument
     * @throws IllegalArgumentException if the value is null
     */
    public static void notNull(String where, String arg, Object value) {
        if (value == null) {
            throw new IllegalArgumentException(where + ": argument '" + arg + "' must not be null");
        }
    }
}
