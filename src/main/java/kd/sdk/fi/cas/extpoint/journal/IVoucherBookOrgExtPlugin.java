package kd.sdk.fi.cas.extpoint.journal;

import kd.bos.dataentity.entity.DynamicObject;

/** Extension point through which a customer plug-in replaces the org a voucher is booked to. */
public interface IVoucherBookOrgExtPlugin {
    // Returns the org to book to; standardOrg is the one the standard rules chose.
    DynamicObject customBookOrg(DynamicObject voucher, DynamicObject bankAcct, DynamicObject standardOrg);
}
