/* Stand-in for the host platform's string utilities. */
package kd.bos.dataentity.utils;

/** Null-safe string checks. */
public final class StringUtils {

    private StringUtils() {
    }

    /** True when the text is neither null nor "" (blanks count as text). */
    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }

    /** True when both are null or both hold the same text. */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
