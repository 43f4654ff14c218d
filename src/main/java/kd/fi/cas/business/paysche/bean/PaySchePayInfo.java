package kd.fi.cas.business.paysche.bean;

import java.math.BigDecimal;

/** One scheduled payment line of a source bill entry. */
public class PaySchePayInfo {
    private final Long sourceBillId;
    private final String sourceEntryId;
    private final String batchSeqNo;
    private final BigDecimal fundAmt;
    private final BigDecimal billAmt;
    // Whether this is its batch's master line.
    private final boolean masterData;

    public PaySchePayInfo(Long sourceBillId, String sourceEntryId, String batchSeqNo, BigDecimal fundAmt, BigDecimal billAmt, boolean masterData) {
        this.sourceBillId = sourceBillId;
        this.sourceEntryId = sourceEntryId;
        this.batchSeqNo = batchSeqNo;
        this.fundAmt = fundAmt;
        this.billAmt = billAmt;
        this.masterData = masterData;
    }

    public Long getSourceBillId() {
        return this.sourceBillId;
    }

    public String getSourceEntryId() {
        return this.sourceEntryId;
    }

    public String getBatchSeqNo() {
        return this.batchSeqNo;
    }

    public BigDecimal getFundAmt() {
        return this.fundAmt;
    }

    public BigDecimal getBillAmt() {
        return this.billAmt;
    }

    public boolean isMasterData() {
        return this.masterData;
    }

    // A fund amount is set and above zero.
    public boolean hasFundAmt() {
        return this.fundAmt != null && this.fundAmt.compareTo(BigDecimal.ZERO) > 0;
    }

    // A bill (draft) amount is set and above zero.
    public boolean hasBillAmt() {
        return this.billAmt != null && this.billAmt.compareTo(BigDecimal.ZERO) > 0;
    }
}
