/*
 * Treats a null or zero-length string as empty; a string of whitespace is not empty.
 */
package unnamed;

public final class TextUtil {
    private TextUtil() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
