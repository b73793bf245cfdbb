/* Stand-in for the host platform's entity metadata: a control's tip. */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** A tip shown on a control: its text, kind and trigger. */
public class Tips {

    private LocaleString content;
    private String type;
    private String triggerType;

    public LocaleString getContent() {
        return content;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }
}
