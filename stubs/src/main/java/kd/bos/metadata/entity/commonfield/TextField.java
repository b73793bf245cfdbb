/* Stand-in for the host platform's entity metadata: a text field's design-time description. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.EntityMetadata;

/** A text field as designed: id, key, placeholder, nullability, default and owning entity. */
public class TextField {

    private String id;
    private String key;
    private LocaleString emptyText;
    private boolean enableNull;
    private LocaleString lockedEmptyTip;
    private Object defValue;
    private EntityMetadata entityMetadata;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getEmptyText() {
        return emptyText;
    }

    public void setEmptyText(LocaleString emptyText) {
        this.emptyText = emptyText;
    }

    public boolean isEnableNull() {
        return enableNull;
    }

    public void setEnableNull(boolean enableNull) {
        this.enableNull = enableNull;
    }

    public LocaleString getLockedEmptyTip() {
        return lockedEmptyTip;
    }

    public void setLockedEmptyTip(LocaleString lockedEmptyTip) {
        this.lockedEmptyTip = lockedEmptyTip;
    }

    public Object getDefValue() {
        return defValue;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }

    public EntityMetadata getEntityMetadata() {
        return entityMetadata;
    }

    public void setEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }
}
