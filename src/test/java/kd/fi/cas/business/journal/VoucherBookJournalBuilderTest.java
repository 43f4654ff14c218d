/*
 * Checks VoucherBookJournalBuilder on JournalFixture data: getJournalInfoList for one voucher,
 * getJournalInfoLists for a batch with a per-voucher exception map, the book-org extension point,
 * and setValueBySouceBill called on its own. The tests trace a voucher's entries into JournalInfo
 * fields (account, org, direction, amounts, source bill identity) and source-bill fields such as
 * payment dates, check flag, settlement and counterparty. Each test starts from
 * JournalFixture.setUp; rows saved inside a test, such as a pay bill and its tracker link, are
 * what the builder reads as the voucher's source bill.
 */
package kd.fi.cas.business.journal;

import static kd.fi.cas.business.journal.JournalFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.cas.business.journal.callback.VoucherSourceBillInfo;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class VoucherBookJournalBuilderTest {

    @BeforeEach
    void setUp() {
        JournalFixture.setUp();
    }

    @Test
    void oneVoucherGivesBankAndCashJournalsWithPayBillData() {
        // Pay bill 9001 carries the fields the journal copies: pay and expected dates, fee payer,
        // check flag, payee and payee bank, non-cash settlement type 32 with its number, and the
        // trade date.
        save(obj("cas_paybill", 9001L, "bankcheckflag_tag", "CHK1", "paydate", date("2026-01-14"), "expectdate", date("2026-01-13"),
                "feepayer", "payer", "org", obj("bos_org", ORG, "name", "Org 01"), "payeename", "Supplier A", "payeebanknum", "8888",
                "payeebank", obj("bd_bebank", 41L, "name", "Bank of Payee"), "settletype", ref("bd_settlementtype", 32L),
                "settletnumber", "S-1", "acttradedate", date("2026-01-17"), "iscommitbe", true));
        // Links voucher 101 to pay bill 9001.
        track(101L, 9001L, "cas_paybill");
        // Bank entry credits 300 and cash entry debits 300.
        DynamicObject voucher = voucher(101L, ORG, "cas_paybill", 9001L, bankEntry(1011L, "0", "300"), cashEntry(1012L, "300", "0"));

        // The single-voucher path, with no result map.
        List<JournalInfo> journals = new VoucherBookJournalBuilder().getJournalInfoList(voucher);

        // One journal per bank or cash entry, in entry order.
        assertEquals(2, journals.size());
        JournalInfo bank = journals.get(0);
        assertEquals(BANK_ACCT, bank.getAccountBank().getPkValue());
        assertEquals(ORG, bank.getOrg().getLong("id"));
        // Direction 2 for the credit entry; the debit entry below gives 1.
        assertEquals(2, bank.getDirection());
        assertEquals(new BigDecimal("300"), bank.getCreditAmount());
        // A local amount of 600 is the credit of 300 at local rate 2 from JournalFixture.entry.
        assertEquals(new BigDecimal("600"), bank.getLocalAmount());
        // The source bill fields name the voucher itself (gl_voucher, id 101, entry 1011, number
        // V101), and the pay bill's type is kept in its own field.
        assertEquals("gl_voucher", bank.getSourceBillType());
        assertEquals(101L, bank.getSourceBillId());
        assertEquals(1011L, bank.getSourceBillEntryId());
        assertEquals("V101", bank.getSourceBillNumber());
        assertEquals("cas_paybill", bank.getSourceBillTypeOfSourceBill());
        // pd comes from paydate and avd from expectdate.
        assertEquals(date("2026-01-14"), bank.getPd());
        assertEquals(date("2026-01-13"), bank.getAvd());
        assertEquals("payer", bank.getFeepayer());
        assertEquals("CHK1", bank.getBankCheckFlag());
        assertEquals("S-1", bank.getSettlementNumber());
        assertEquals("Supplier A", bank.getOppUnit());
        assertEquals("8888", bank.getOppAcctNumber());
        assertEquals("Bank of Payee", bank.getOppBank());
        // The trace date comes from the pay bill's acttradedate.
        assertEquals(date("2026-01-17"), bank.getTraceDate());
        JournalInfo cash = journals.get(1);
        assertEquals(CASH_ACCT, cash.getAccountCash().getPkValue());
        assertEquals(1, cash.getDirection());
        // The cash journal's entry amount is the debit of 300.
        assertEquals(new BigDecimal("300"), cash.getEntry().get(0).getAmount());
    }

    @Test
    void batchBooksVouchersRecordsFailuresAndLinksAgentPayEntries() {
        // Org 2 is not bank roll.
        org(2L, "02", false);
        // An agent pay bill with its pay time, check flag and two entries, 90021 and 90022.
        DynamicObject agent = obj("cas_agentpaybill", 9002L, "bankcheckflag_tag", "AG1", "paytime", date("2026-01-12"));
        agent.getDynamicObjectCollection("entry").add(obj("cas_agentpaybill.entry", 90021L));
        agent.getDynamicObjectCollection("entry").add(obj("cas_agentpaybill.entry", 90022L));
        save(agent);
        track(102L, 9002L, "cas_agentpaybill");
        DynamicObjectCollection coll = new DynamicObjectCollection();
        // Voucher 101 has no source bill id.
        coll.add(voucher(101L, ORG, "cas_paybill", null, bankEntry(1011L, "0", "300")));
        coll.add(voucher(102L, ORG, "cas_agentpaybill", 9002L, cashEntry(1021L, "50", "0")));
        coll.add(voucher(103L, 2L, "cas_paybill", null, bankEntry(1031L, "10", "0")));
        // A manual voucher has no source bill type.
        DynamicObject manual = voucher(104L, ORG, "cas_paybill", null, cashEntry(1041L, "20", "0"));
        // A voucher with no source bill type is still expected to book.
        manual.set("sourcebilltype", null);
        coll.add(manual);
        Map<Long, Exception> result = new HashMap<>();
        VoucherBookJournalBuilder builder = new VoucherBookJournalBuilder();
        builder.setConsistency(true);

        Map<Long, List<JournalInfo>> journals = builder.getJournalInfoLists(coll, result);

        // Only 103, of org 2, gives no journals.
        assertEquals(Set.of(101L, 102L, 104L), journals.keySet());
        // The batch path is expected to give "Bank V101", the voucher type name followed by the
        // bill number.
        assertEquals("Bank V101", journals.get(101L).get(0).getSourceBillNumber());
        JournalInfo agentJournal = journals.get(102L).get(0);
        assertEquals(CASH_ACCT, agentJournal.getAccountCash().getPkValue());
        // pd comes from the agent bill's paytime.
        assertEquals(date("2026-01-12"), agentJournal.getPd());
        assertEquals("AG1", agentJournal.getBankCheckFlag());
        // org 02 is not bank roll: only voucher 103 fails
        assertEquals(Set.of(103L), result.keySet());
        assertEquals("该组织无资金组织职能，无法登账。", result.get(103L).getMessage());
        // Only the agent pay voucher yields a source-bill link, holding both entry ids of bill
        // 9002.
        List<VoucherSourceBillInfo> links = builder.getVoucherSourceBillInfoList();
        assertEquals(1, links.size());
        assertEquals(102L, links.get(0).getVoucherId());
        assertEquals("cas_agentpaybill", links.get(0).getSourceName());
        assertEquals(Set.of(90021L, 90022L), links.get(0).getSourceEntryIds().get(9002L));
    }

    @Test
    void extensionPointReplacesBankJournalOrg() {
        // While this is set, TestBookOrgPlugin hands back org 3 on every call.
        TestBookOrgPlugin.replacement = org(3L, "03", true);
        try {
            List<JournalInfo> journals = new VoucherBookJournalBuilder().getJournalInfoList(
                    voucher(101L, ORG, "cas_paybill", null, bankEntry(1011L, "0", "300"), cashEntry(1012L, "300", "0")));
            assertEquals(2, journals.size());
            // The bank journal takes org 3 from the plug-in.
            assertEquals(3L, journals.get(0).getOrg().getLong("id"));
            // the cash journal keeps its cash account's org
            assertEquals(ORG, journals.get(1).getOrg().getLong("id"));
        } finally {
            // Reset even on failure, since replacement is static and would otherwise reach later
            // tests.
            TestBookOrgPlugin.replacement = null;
        }
    }

    @Test
    void sourceBillFillsSettlementAndCounterpartyByDirection() {
        // The builder is used directly here, with no voucher.
        VoucherBookJournalBuilder builder = new VoucherBookJournalBuilder();
        DynamicObject cash = obj("cas_accountcash", CASH_ACCT, "number", "CASH-01");
        DynamicObject bank = obj("bd_accountbanks", BANK_ACCT, "bankaccountnumber", "6222001");
        // A pay bill with both a payer cash account and a payer bank account.
        DynamicObject pay = obj("cas_paybill", 9001L, "org", obj("bos_org", ORG, "name", "Org 01"), "payeracctcash", cash,
                "payeracctbank", bank, "payerbank", obj("bd_finorginfo", 5010L, "name", "Payer Bank"), "payeename", "Supplier A",
                "settletype", ref("bd_settlementtype", 32L), "settletnumber", "S-9", "acttradedate", date("2026-01-17"), "iscommitbe", false);
        // pay bill, direction 1: the payer side, cash account before bank account
        JournalInfo j = journal(1);
        // true means a single source bill, so settlement and counterparty are filled; the false
        // call below leaves them empty.
        builder.setValueBySouceBill(j, pay, true);
        assertEquals(32L, j.getSettlementType().getPkValue());
        assertEquals("S-9", j.getSettlementNumber());
        // For a pay bill in direction 1, the counterparty is the bill's own org and the account is
        // the payer cash account rather than the bank account.
        assertEquals("Org 01", j.getOppUnit());
        assertEquals("CASH-01", j.getOppAcctNumber());
        assertEquals("Payer Bank", j.getOppBank());
        // iscommitbe false gives synccheck "1"; once it is true below, synccheck stays null.
        assertEquals("1", j.getSynccheck());
        assertEquals(date("2026-01-17"), j.getTraceDate());
        // receipt bill, direction 2: its own account, cash or bank by settlement type
        DynamicObject rec = obj("cas_recbill", 9003L, "org", obj("bos_org", ORG, "name", "Org 01"), "accountcash", cash,
                "accountbank", bank, "payeebank", obj("bd_finorginfo", 5010L, "name", "Own Bank"), "payername", "Customer",
                "settletype", ref("bd_settlementtype", 31L), "settletnumber", "R-1", "acttradedate", date("2026-01-18"));
        j = journal(2);
        // Settlement type 31 is cash, so the receipt picks its cash account number.
        builder.setValueBySouceBill(j, rec, true);
        assertEquals(31L, j.getSettlementType().getPkValue());
        assertEquals("R-1", j.getSettlementNumber());
        assertEquals("Org 01", j.getOppUnit());
        assertEquals("CASH-01", j.getOppAcctNumber());
        assertEquals("Own Bank", j.getOppBank());
        assertEquals(date("2026-01-18"), j.getTraceDate());
        // Non-cash type 32 switches the pick to the bank account number.
        rec.set("settletype", ref("bd_settlementtype", 32L));
        j = journal(2);
        builder.setValueBySouceBill(j, rec, true);
        assertEquals("6222001", j.getOppAcctNumber());
        // several source bills: no counterparty or settlement, still the trace date; sent to the bank: no synccheck
        pay.set("iscommitbe", true);
        j = journal(1);
        builder.setValueBySouceBill(j, pay, false);
        assertNull(j.getSettlementType());
        assertNull(j.getSettlementNumber());
        assertNull(j.getOppUnit());
        assertNull(j.getOppAcctNumber());
        assertNull(j.getSynccheck());
        // The trace date is set even with several source bills.
        assertEquals(date("2026-01-17"), j.getTraceDate());
    }

    /**
     * A fresh journal with only its direction set, so each call starts with empty fields.
     */
    private static JournalInfo journal(int direction) {
        JournalInfo journal = new JournalInfo();
        journal.setDirection(direction);
        return journal;
    }
}
