package kd.fi.cas.business.paysche.push.action;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

/** Base of the push actions: pushes source bills down to payment processing bills. */
public abstract class PushAction {
    private static final Log log = LogFactory.getLog(PushAction.class);

    public abstract void doExecute();

    /**
     * Pushes the bills entry by entry to cas_paybill, one push per source entity, and returns
     * source bill id -> source entry id (as text) -> the pushed bill.
     */
    protected Map<Long, Map<String, DynamicObject>> doPush(List<DynamicObject> sourceBills) {
        Map<Long, Map<String, DynamicObject>> result = new HashMap<>();
        Map<String, List<DynamicObject>> billsByEntity = sourceBills.stream()
                .collect(Collectors.groupingBy(bill -> bill.getDataEntityType().getName(), LinkedHashMap::new, Collectors.toList()));
        int pushed = 0;
        for (Map.Entry<String, List<DynamicObject>> group : billsByEntity.entrySet()) {
            List<DynamicObject> payBills = ConvertServiceHelper.push(group.getKey(), "cas_paybill", group.getValue());
            for (DynamicObject payBill : payBills) {
                Map<String, DynamicObject> byEntry = result.computeIfAbsent(payBill.getLong("sourcebillid"), id -> new HashMap<>());
                // Each entry row points back to the source entry it came from.
                for (DynamicObject row : payBill.getDynamicObjectCollection("entry")) {
                    byEntry.put(row.getString("sourcebillentryid"), payBill);
                }
            }
            pushed += payBills.size();
        }
        log.info("pushed {} source bills to {} payment processing bills", sourceBills.size(), pushed);
        return result;
    }
}
