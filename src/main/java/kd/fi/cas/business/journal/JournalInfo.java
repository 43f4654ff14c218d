/*
 * Holds one cash or bank journal record as plain fields with getters and setters and no logic. The
 * fields cover the bank or cash account, org, currency, dates, debit, credit and local amounts,
 * the source bill, settlement and opp details, and the entry lines. Setters store values as given,
 * with no copying or validation, so unset primitives read 0 and unset references read null.
 * CasExample.print relies on one of the two accounts, the cashier and the first entry line being
 * set.
 */
package kd.fi.cas.business.journal;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** One cash or bank journal record filled by the journal builders. */
public class JournalInfo {
    /**
     * When set, print uses this account. Otherwise it reads accountCash, so printing needs at
     * least one of the two.
     */
    private DynamicObject accountBank;
    private DynamicObject accountCash;
    private String sourceBillTypeOfSourceBill;
    /**
     * Dates are mutable and stored by reference. A caller that changes a Date after setting it
     * changes this record too.
     */
    private Date bizDate;
    private Date bookDate;
    private Date preparationdate;
    private Date pd;
    private Date avd;
    private String feepayer;
    private DynamicObject org;
    private DynamicObject currency;
    /**
     * Amounts keep whatever scale the caller passes, and no rounding happens here. Comparisons
     * elsewhere use compareTo, under which 200 and 200.00 are equal, though equals says they
     * differ.
     */
    private BigDecimal debitAmount;
    private BigDecimal creditAmount;
    private BigDecimal exchangeRate;
    private String description;
    /**
     * A primitive int, so an unset source reads 0.
     */
    private int source;
    private String batchNo;
    private String bankCheckFlag;
    private String synccheck;
    // 1 debit, 2 credit.
    private int direction;
    /**
     * Set independently of the debit and credit amounts. Nothing here derives one from the other.
     */
    private BigDecimal localAmount;
    private String sourceBillType;
    /**
     * The ids are boxed, so null means unset. Unboxing a null into long would throw
     * NullPointerException.
     */
    private Long sourceBillId;
    private Long sourceBillEntryId;
    private String sourceBillNumber;
    private String billno;
    /**
     * print calls getPkValue on this reference, so printing needs it set.
     */
    private DynamicObject cashier;
    /**
     * Stored and returned as the caller's own list. print reads element 0, so an empty list fails
     * there.
     */
    private List<JournalEntryInfo> entry;
    /**
     * May be null. print checks it before reading its number.
     */
    private DynamicObject settlementType;
    private String settlementNumber;
    private String oppUnit;
    private String oppAcctNumber;
    private String oppBank;
    /**
     * Unlike the other dates, print shows this one last among the dates on its line. day() turns
     * null into "-".
     */
    private Date traceDate;

    public DynamicObject getAccountBank() { return this.accountBank; }
    public void setAccountBank(DynamicObject accountBank) { this.accountBank = accountBank; }

    public DynamicObject getAccountCash() { return this.accountCash; }
    public void setAccountCash(DynamicObject accountCash) { this.accountCash = accountCash; }

    public String getSourceBillTypeOfSourceBill() { return this.sourceBillTypeOfSourceBill; }
    public void setSourceBillTypeOfSourceBill(String sourceBillTypeOfSourceBill) { this.sourceBillTypeOfSourceBill = sourceBillTypeOfSourceBill; }

    public Date getBizDate() { return this.bizDate; }
    public void setBizDate(Date bizDate) { this.bizDate = bizDate; }

    public Date getBookDate() { return this.bookDate; }
    public void setBookDate(Date bookDate) { this.bookDate = bookDate; }

    public Date getPreparationdate() { return this.preparationdate; }
    public void setPreparationdate(Date preparationdate) { this.preparationdate = preparationdate; }

    public Date getPd() { return this.pd; }
    public void setPd(Date pd) { this.pd = pd; }

    public Date getAvd() { return this.avd; }
    public void setAvd(Date avd) { this.avd = avd; }

    public String getFeepayer() { return this.feepayer; }
    public void setFeepayer(String feepayer) { this.feepayer = feepayer; }

    public DynamicObject getOrg() { return this.org; }
    public void setOrg(DynamicObject org) { this.org = org; }

    public DynamicObject getCurrency() { return this.currency; }
    public void setCurrency(DynamicObject currency) { this.currency = currency; }

    public BigDecimal getDebitAmount() { return this.debitAmount; }
    public void setDebitAmount(BigDecimal debitAmount) { this.debitAmount = debitAmount; }

    public BigDecimal getCreditAmount() { return this.creditAmount; }
    public void setCreditAmount(BigDecimal creditAmount) { this.creditAmount = creditAmount; }

    public BigDecimal getExchangeRate() { return this.exchangeRate; }
    public void setExchangeRate(BigDecimal exchangeRate) { this.exchangeRate = exchangeRate; }

    public String getDescription() { return this.description; }
    public void setDescription(String description) { this.description = description; }

    public int getSource() { return this.source; }
    public void setSource(int source) { this.source = source; }

    public String getBatchNo() { return this.batchNo; }
    public void setBatchNo(String batchNo) { this.batchNo = batchNo; }

    public String getBankCheckFlag() { return this.bankCheckFlag; }
    public void setBankCheckFlag(String bankCheckFlag) { this.bankCheckFlag = bankCheckFlag; }

    public String getSynccheck() { return this.synccheck; }
    public void setSynccheck(String synccheck) { this.synccheck = synccheck; }

    public int getDirection() { return this.direction; }
    public void setDirection(int direction) { this.direction = direction; }

    public BigDecimal getLocalAmount() { return this.localAmount; }
    public void setLocalAmount(BigDecimal localAmount) { this.localAmount = localAmount; }

    public String getSourceBillType() { return this.sourceBillType; }
    public void setSourceBillType(String sourceBillType) { this.sourceBillType = sourceBillType; }

    public Long getSourceBillId() { return this.sourceBillId; }
    public void setSourceBillId(Long sourceBillId) { this.sourceBillId = sourceBillId; }

    public Long getSourceBillEntryId() { return this.sourceBillEntryId; }
    public void setSourceBillEntryId(Long sourceBillEntryId) { this.sourceBillEntryId = sourceBillEntryId; }

    public String getSourceBillNumber() { return this.sourceBillNumber; }
    public void setSourceBillNumber(String sourceBillNumber) { this.sourceBillNumber = sourceBillNumber; }

    public String getBillno() { return this.billno; }
    public void setBillno(String billno) { this.billno = billno; }

    public DynamicObject getCashier() { return this.cashier; }
    public void setCashier(DynamicObject cashier) { this.cashier = cashier; }

    public List<JournalEntryInfo> getEntry() { return this.entry; }
    /**
     * Keeps the caller's list itself, so later additions to that list show up in this record.
     */
    public void setEntry(List<JournalEntryInfo> entry) { this.entry = entry; }

    public DynamicObject getSettlementType() { return this.settlementType; }
    public void setSettlementType(DynamicObject settlementType) { this.settlementType = settlementType; }

    public String getSettlementNumber() { return this.settlementNumber; }
    public void setSettlementNumber(String settlementNumber) { this.settlementNumber = settlementNumber; }

    public String getOppUnit() { return this.oppUnit; }
    public void setOppUnit(String oppUnit) { this.oppUnit = oppUnit; }

    public String getOppAcctNumber() { return this.oppAcctNumber; }
    public void setOppAcctNumber(String oppAcctNumber) { this.oppAcctNumber = oppAcctNumber; }

    public String getOppBank() { return this.oppBank; }
    public void setOppBank(String oppBank) { this.oppBank = oppBank; }

    public Date getTraceDate() { return this.traceDate; }
    public void setTraceDate(Date traceDate) { this.traceDate = traceDate; }
}
