/*
 * An AssertionError whose one-argument constructor turns a null message into an empty string.
 */
package unnamed;

public class NullSafeAssertionError extends AssertionError {

    private static final long serialVersionUID = 1L;

    public NullSafeAssertionError() {
    }

    private static String defaultString(String s) {
        return s == null ? "" : s;
    }

    public NullSafeAssertionError(String s) {
        super(defaultString(s));
    }

}
