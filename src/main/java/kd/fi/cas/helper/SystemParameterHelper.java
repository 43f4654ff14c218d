/* Reads bill parameters and org system parameters. */
package kd.fi.cas.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParameterHelper {

    // bos_billparameter rows: entity, key, value. Null when the parameter is not set.
    public static Object getBillParam(String entity, String key) {
        QFilter filter = new QFilter("entity", "=", entity).and("key", "=", key);
        DynamicObjectCollection rows = QueryServiceHelper.query("bos_billparameter", "value", filter.toArray());
        return rows.isEmpty() ? null : rows.get(0).get("value");
    }

    public static boolean getBoolean(Object value) {
        return Boolean.TRUE.equals(value) || "1".equals(value) || (value instanceof String s && "true".equalsIgnoreCase(s));
    }

    // bos_sysparameter rows: org (bos_org), key, value. Result: org id text -> key -> value;
    // an org without rows has no entry.
    public static Map<String, Map<String, Object>> getSystemParamsByOrgIds(List<Long> orgIds) {
        DynamicObjectCollection rows = QueryServiceHelper.query("bos_sysparameter", "org,key,value",
                new QFilter("org", "in", orgIds).toArray());
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (DynamicObject row : rows) {
            result.computeIfAbsent(String.valueOf(row.getLong("org")), k -> new HashMap<>())
                    .put(row.getString("key"), row.get("value"));
        }
        return result;
    }

    // cs105 is the booking mode: "voucher" books from vouchers, "mix" is mixed booking.
    public static boolean isVoucherBookJournalVal(Object cs105) {
        return "voucher".equals(String.valueOf(cs105));
    }

    public static boolean isVoucherMixBookJournalVal(Object cs105) {
        return "mix".equals(String.valueOf(cs105));
    }
}
