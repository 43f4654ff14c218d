package kd.fi.cas.business.journal;

import java.util.List;

import kd.fi.cas.business.journal.callback.VoucherSourceBillInfo;

/** Shared state of the journal builders: consistency and validation flags and the last batch's voucher-source links. */
public abstract class AbstractBookJournalBuilder {
    // When true, skipped entries are reported to the caller.
    protected boolean isConsistency;
    // While true, no source bill is loaded.
    private boolean isValidata;
    private List<VoucherSourceBillInfo> voucherSourceBillInfoList;

    public boolean getIsValidata() {
        return this.isValidata;
    }

    public void setIsValidata(boolean isValidata) {
        this.isValidata = isValidata;
    }

    public List<VoucherSourceBillInfo> getVoucherSourceBillInfoList() {
        return this.voucherSourceBillInfoList;
    }

    // Keeps the voucher-to-source links of the last batch.
    public void setVoucherSourceBillInfoList(List<VoucherSourceBillInfo> voucherSourceBillInfoList) {
        this.voucherSourceBillInfoList = voucherSourceBillInfoList;
    }
}
