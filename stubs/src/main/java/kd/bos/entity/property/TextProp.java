/* Stand-in for the host platform's entity properties: a text property built at run time. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

/** A text property: name, caption, defaults, whether it is stored, and its column alias. */
public class TextProp {

    private String name;
    private LocaleString displayName;
    private Object defaultValue;
    private boolean dbIgnore;
    private Object defValue;
    private String alias;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** True when the property is not stored. */
    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
