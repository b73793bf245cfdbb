/* Stand-in for the host platform's forms: a form view as the module sees it. */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

/** An open form: its data model, page cache and the actions the module asks of it. */
public interface IFormView {

    IDataModel getModel();

    IPageCache getPageCache();

    void showErrorNotification(String message);

    void invokeOperation(String operateKey);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    IFormView getParentView();

    /** Sends the given view's queued actions with this view's response. */
    void sendFormAction(IFormView view);
}
