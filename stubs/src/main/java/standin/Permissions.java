/* Stand-in only, not a host API: the permission profile of each user, set by the host's part. */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;

/**
 * Per-user permissions read by the permission stand-in. By default a user may do everything.
 * Data rules are condition lists in the format of PermCommonUtil.getQFilterFromFilterGridJsonStr,
 * e.g. {@code [{"fieldName":"org.id","compareType":"in","value":[1,2]}]}; each read builds a new QFilter.
 */
public final class Permissions {

    private static final Set<String> DENIED = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> RULES = new ConcurrentHashMap<>();
    private static final Map<String, List<Long>> ORGS = new ConcurrentHashMap<>();

    private Permissions() {
    }

    /** Takes the user's right on the entity away. */
    public static void deny(long userId, String entity) {
        DENIED.add(userId + "|" + entity);
    }

    /** Sets the user's data rule for the entity. */
    public static void setDataRule(long userId, String entity, String conditionJson) {
        RULES.put(userId + "|" + entity, conditionJson);
    }

    /** Sets the user's data rule for a base-data property of the entity. */
    public static void setPropDataRule(long userId, String entity, String prop, String conditionJson) {
        RULES.put(userId + "|" + entity + "|" + prop, conditionJson);
    }

    /** Limits the user's right on the entity to the given orgs. */
    public static void setPermOrgs(long userId, String entity, List<Long> orgIds) {
        ORGS.put(userId + "|" + entity, new ArrayList<>(orgIds));
    }

    /** Back to everything allowed for every user. */
    public static void reset() {
        DENIED.clear();
        RULES.clear();
        ORGS.clear();
    }

    public static boolean isDenied(long userId, String entity) {
        return DENIED.contains(userId + "|" + entity);
    }

    /** The user's data rule for the entity, or null when unrestricted. */
    public static QFilter dataRule(long userId, String entity) {
        return PermCommonUtil.getQFilterFromFilterGridJsonStr(null, RULES.get(userId + "|" + entity));
    }

    /** The user's data rule for the entity's property, or null when unrestricted. */
    public static QFilter propDataRule(long userId, String entity, String prop) {
        return PermCommonUtil.getQFilterFromFilterGridJsonStr(null, RULES.get(userId + "|" + entity + "|" + prop));
    }

    /** The orgs the user is limited to on the entity, or null for all orgs. */
    public static List<Long> permOrgs(long userId, String entity) {
        List<Long> orgs = ORGS.get(userId + "|" + entity);
        return orgs == null ? null : new ArrayList<>(orgs);
    }
}
