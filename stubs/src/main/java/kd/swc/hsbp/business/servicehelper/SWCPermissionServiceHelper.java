/* Stand-in for the salary base platform's permission service: answers from standin.Permissions. */
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import standin.Permissions;

/** Permission checks for the current user; app ids and permission items are not distinguished. */
public final class SWCPermissionServiceHelper {

    private SWCPermissionServiceHelper() {
    }

    /** Empty when unrestricted, null when the user has no right, else the user's rule for the entity. */
    public static List<QFilter> getAuthorizedDataRuleQFilter(String appId, String entity, String permItem) {
        long userId = RequestContext.get().getCurrUserId();
        if (Permissions.isDenied(userId, entity)) {
            return null;
        }
        QFilter rule = Permissions.dataRule(userId, entity);
        List<QFilter> rules = new ArrayList<>();
        if (rule != null) {
            rules.add(rule);
        }
        return rules;
    }

    /** The user's rule for the entity's base-data property, or null when unrestricted. */
    public static QFilter getDataRuleForBdProp(long userId, String appId, String entity, String prop,
            String permItem) {
        return Permissions.propDataRule(userId, entity, prop);
    }

    /** The given app. */
    public static String getCheckRightAppId(IFormView view, String appId) {
        return appId;
    }

    /** All orgs unless the user is limited on the entity. */
    public static HasPermOrgResult getPermOrgs(String orgViewType, String appId, String entity, String permItem) {
        List<Long> orgs = Permissions.permOrgs(RequestContext.get().getCurrUserId(), entity);
        return orgs == null ? new HasPermOrgResult(true, Collections.<Long>emptyList())
                : new HasPermOrgResult(false, orgs);
    }

    /** Records created by one of the orgs. */
    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean includeShared) {
        return BaseDataServiceHelper.getBaseDataFilter(entity, orgIds, includeShared);
    }
}
