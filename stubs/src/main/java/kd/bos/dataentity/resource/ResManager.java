/* Stand-in for the host platform's resource manager: no translations, the given text is the text. */
package kd.bos.dataentity.resource;

/** Looks up localised texts; here every text is its own translation. */
public final class ResManager {

    private ResManager() {
    }

    /** Returns the given text unchanged. */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
