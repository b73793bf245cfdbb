/* Stand-in only, not a host API: a plain form view for the host's part (example and tests). */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;

/**
 * A form view over one data entity, with a map page cache, that records what the module asks of
 * it (error notifications, confirms, invoked operations, sent form actions) for the caller to read.
 */
public class PlainFormView implements IFormView {

    /** A confirm box the module asked for. */
    public static final class Confirm {

        private final String message;
        private final String callBackId;

        Confirm(String message, String callBackId) {
            this.message = message;
            this.callBackId = callBackId;
        }

        public String getMessage() {
            return message;
        }

        public String getCallBackId() {
            return callBackId;
        }
    }

    private final DynamicObject dataEntity;
    private final IFormView parentView;
    private final Map<String, String> pageCache = new HashMap<>();
    private final List<String> errorNotifications = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<String> invokedOperations = new ArrayList<>();
    private final List<IFormView> sentFormActions = new ArrayList<>();

    public PlainFormView(DynamicObject dataEntity) {
        this(dataEntity, null);
    }

    public PlainFormView(DynamicObject dataEntity, IFormView parentView) {
        this.dataEntity = dataEntity;
        this.parentView = parentView;
    }

    @Override
    public IDataModel getModel() {
        return new IDataModel() {
            @Override
            public void setValue(String key, Object value) {
                dataEntity.set(key, value);
            }

            @Override
            public DynamicObject getDataEntity() {
                return dataEntity;
            }
        };
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public String get(String key) {
                return pageCache.get(key);
            }
        };
    }

    @Override
    public void showErrorNotification(String message) {
        errorNotifications.add(message);
    }

    @Override
    public void invokeOperation(String operateKey) {
        invokedOperations.add(operateKey);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirms.add(new Confirm(message, listener.getCallBackId()));
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public void sendFormAction(IFormView view) {
        sentFormActions.add(view);
    }

    public List<String> getErrorNotifications() {
        return errorNotifications;
    }

    public List<Confirm> getConfirms() {
        return confirms;
    }

    public List<String> getInvokedOperations() {
        return invokedOperations;
    }

    /** The views whose actions were sent through this one. */
    public List<IFormView> getSentFormActions() {
        return sentFormActions;
    }
}
