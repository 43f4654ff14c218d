package kd.fi.cas.business.journal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.fi.cas.extpoint.journal.IVoucherBookOrgExtPlugin;

/** Test plug-in: books to {@link #replacement} when a test sets it, otherwise keeps the standard org (null). */
public class TestBookOrgPlugin implements IVoucherBookOrgExtPlugin {
    public static DynamicObject replacement;

    @Override
    public DynamicObject customBookOrg(DynamicObject voucher, DynamicObject bankAcct, DynamicObject standardOrg) {
        return replacement;
    }
}
