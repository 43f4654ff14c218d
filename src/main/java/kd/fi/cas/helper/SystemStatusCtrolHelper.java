/* Reads the cash-management init state of orgs. */
package kd.fi.cas.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SystemStatusCtrolHelper {

    // cas_cashmgtinit rows: org (bos_org), isfinishinit, startperiod (period with begindate).
    public static Map<Long, DynamicObject> loadCashMgtInit(Set<Long> orgIds) {
        // Loaded as full objects so the org and startperiod references can be read as
        // DynamicObjects.
        DynamicObject[] inits = BusinessDataServiceHelper.load("cas_cashmgtinit", "id,org,isfinishinit,startperiod,startperiod.begindate",
                new QFilter("org", "in", orgIds).toArray());
        Map<Long, DynamicObject> result = new HashMap<>(inits.length);
        for (DynamicObject init : inits) {
            // Keyed by org id; if an org had two init rows, the one put last replaces the other.
            result.put(init.getDynamicObject("org").getLong("id"), init);
        }
        return result;
    }

    public static boolean isInitEnable(DynamicObject init) {
        // An org with no init row gives a null lookup, which counts as not initialised.
        return init != null && init.getBoolean("isfinishinit");
    }

    public static String getNotInitMsg(String orgName) {
        // The %s placeholder takes the org name; the text comes from the fi-cas-business resources
        // under SystemStatusCtrolHelper_0.
        return ResManager.loadKDString("资金组织%s未完成出纳初始化，不能登账。", "SystemStatusCtrolHelper_0", "fi-cas-business", orgName);
    }
}
