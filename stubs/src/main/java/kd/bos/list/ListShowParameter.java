/* Stand-in for the host platform's list forms: the parameters for opening a list. */
package kd.bos.list;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.OpenStyle;

/** What list to open, how, and with which custom parameters. */
public class ListShowParameter {

    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new HashMap<>();
    private String formId;
    private String billFormId;
    private String pageId;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }
}
