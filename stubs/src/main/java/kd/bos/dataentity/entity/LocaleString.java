/* Stand-in for the host platform's localised string: one text for every language. */
package kd.bos.dataentity.entity;

/** A localised text; here a single text. */
public class LocaleString {

    private final String text;

    public LocaleString(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
