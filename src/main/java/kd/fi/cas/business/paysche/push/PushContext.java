package kd.fi.cas.business.paysche.push;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.paysche.bean.PaySchePayInfo;

/** The pay lines of one push run and the merged payment bills it produces, by batch number. */
public class PushContext {
    private final List<PaySchePayInfo> payInfoList;
    // Batch number -> merged fund payment bill.
    private final Map<String, DynamicObject> fundPayBills = new HashMap<>();
    // Batch number -> merged draft (bill) payment bill.
    private final Map<String, DynamicObject> billPayBills = new HashMap<>();

    public PushContext(List<PaySchePayInfo> payInfoList) {
        this.payInfoList = payInfoList;
    }

    public List<PaySchePayInfo> getPayInfoList() {
        return this.payInfoList;
    }

    public Map<String, DynamicObject> getFundPayBills() {
        return this.fundPayBills;
    }

    public Map<String, DynamicObject> getBillPayBills() {
        return this.billPayBills;
    }
}
