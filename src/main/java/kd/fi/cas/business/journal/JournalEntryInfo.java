/*
 * Holds one line of a journal record as four plain fields with getters and setters: an opp unit,
 * original and local amounts, and a fund flow item. JournalInfo keeps these lines in its entry
 * list, and CasExample.print reads the first line's two amounts.
 */
package kd.fi.cas.business.journal;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/** One line of a journal record. */
public class JournalEntryInfo {
    private String oppUnit;
    private BigDecimal amount;
    private BigDecimal localAmount;
    private DynamicObject fundFlowItem;

    public String getOppUnit() { return this.oppUnit; }
    public void setOppUnit(String oppUnit) { this.oppUnit = oppUnit; }

    public BigDecimal getAmount() { return this.amount; }
    public void setAmount(BigDecimal amount) { this.amount = amount; }

    public BigDecimal getLocalAmount() { return this.localAmount; }
    public void setLocalAmount(BigDecimal localAmount) { this.localAmount = localAmount; }

    public DynamicObject getFundFlowItem() { return this.fundFlowItem; }
    public void setFundFlowItem(DynamicObject fundFlowItem) { this.fundFlowItem = fundFlowItem; }
}
