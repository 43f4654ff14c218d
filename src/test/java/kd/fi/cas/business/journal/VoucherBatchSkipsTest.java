/*
 * Runs getJournalInfoLists with consistency mode on over vouchers built from JournalFixture, then
 * checks, per voucher id, both the journals returned and the exception left in the result map. The
 * cases cover entries dropped while the voucher still books (a checked journal), vouchers that
 * give no journals (zero amounts, not the main book, virtual bank, no dimension, unresolvable
 * dimension), and how one versus several source bills fill payee, settlement and check-flag data.
 * Every run writes into the result field, which JUnit creates fresh for each test method.
 */
package kd.fi.cas.business.journal;

import static kd.fi.cas.business.journal.JournalFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Batch path in consistency mode: skipped entries and vouchers are reported in the result map. */
class VoucherBatchSkipsTest {

    /**
     * Starts empty in each test, because JUnit makes a new instance per test method.
     */
    private final Map<Long, Exception> result = new HashMap<>();

    @BeforeEach
    void setUp() {
        JournalFixture.setUp();
    }

    /**
     * All vouchers go through one batch call, so one voucher's outcome can be checked against the
     * others'.
     */
    private Map<Long, List<JournalInfo>> run(DynamicObject... vouchers) {
        DynamicObjectCollection coll = new DynamicObjectCollection();
        coll.addAll(List.of(vouchers));
        VoucherBookJournalBuilder builder = new VoucherBookJournalBuilder();
        builder.setConsistency(true);
        return builder.getJournalInfoLists(coll, result);
    }

    private String message(long voucherId) {
        Exception e = result.get(voucherId);
        // Fails with the voucher id when the run left no exception for it.
        assertNotNull(e, "no message for voucher " + voucherId);
        return e.getMessage();
    }

    private static DynamicObject single(long voucherId, DynamicObject entry) {
        // A one-entry voucher of org 1 from a pay bill, with no source bill id.
        return voucher(voucherId, ORG, "cas_paybill", null, entry);
    }

    @Test
    void checkedZeroAndNonMainBookAreReported() {
        // A stored bank journal for entry 1011 of voucher 101, already checked.
        save(obj("cas_bankjournal", 1L, "sourcebilltype", "gl_voucher", "sourcebillid", 101L, "sourcebillentryid", 1011L, "ischeck", true));
        DynamicObject checked = voucher(101L, ORG, "cas_paybill", null, bankEntry(1011L, "0", "300"), cashEntry(1012L, "300", "0"));
        DynamicObject notMain = single(103L, bankEntry(1031L, "0", "50"));
        // Book type 2 is the non-main book.
        notMain.set("booktype", ref("bd_accountbookstype", 2L));

        // Voucher 102's only entry has zero debit and zero credit.
        Map<Long, List<JournalInfo>> journals = run(checked, single(102L, bankEntry(1021L, "0", "0")), notMain);

        assertEquals("凭证ID101凭证第1分录，存在已勾对的日记账。", message(101L));
        // Voucher 101 still books its cash entry 1012: only the checked entry is dropped, and the
        // message sits beside the journal.
        assertEquals(1, journals.get(101L).size());
        assertEquals(1012L, journals.get(101L).get(0).getSourceBillEntryId());
        assertEquals("凭证ID102凭证第1分录，借贷方金额为0", message(102L));
        assertEquals("凭证不属于主账簿：103。", message(103L));
        // Only 101 returns journals; 102 and 103 return none.
        assertEquals(Set.of(101L), journals.keySet());
    }

    @Test
    void entriesWithoutBankOrCashAccountAreReported() {
        // Account 502 is virtual and usable by org 1.
        bankAccount(502L, "6222002", true, ORG);
        DynamicObject noDimension = cashEntry(2031L, "10", "0");
        // Without assgrp the resolver finds no account for this entry.
        noDimension.set("assgrp", null);

        // Three one-entry vouchers: a virtual bank account, a customer dimension through view 13,
        // and an entry with no dimension.
        Map<Long, List<JournalInfo>> journals = run(single(201L, entry(2011L, BANK_VIEW, "f0001", 502L, "10", "0")),
                single(202L, entry(2021L, OTHER_VIEW, "f0003", 701L, "10", "0")), single(203L, noDimension));

        assertEquals("凭证ID 201 :虚拟银行不登记日记账！", message(201L));
        assertEquals("凭证ID202凭证第1分录，类别不是银行账户和现金账户。", message(202L));
        assertEquals("凭证ID203凭证第1分录，核算维度不是银行账户或者现金账户。", message(203L));
        // None of the three gives a journal.
        assertTrue(journals.isEmpty());
    }

    @Test
    void unresolvableDimensionFailsItsWholeVoucher() {
        // The failing voucher also has a good cash entry, which must not be booked either; a bank account that
        // isn't stored only leaves its entry without an account.
        DynamicObject missingAcct = voucher(301L, ORG, "cas_paybill", null, entry(3011L, BANK_VIEW, "f0001", 999L, "10", "0"), cashEntry(3012L, "10", "0"));
        // Key f0009 has no bd_asstacttype row, so it cannot be resolved.
        DynamicObject noType = voucher(302L, ORG, "cas_paybill", null, entry(3021L, BANK_VIEW, "f0009", BANK_ACCT, "10", "0"), cashEntry(3022L, "5", "0"));

        Map<Long, List<JournalInfo>> journals = run(missingAcct, noType, single(303L, cashEntry(3031L, "7", "0")));

        // Account 999 is not stored, so entry 3011 gets no account and is reported like an entry
        // without a bank or cash dimension.
        assertEquals("凭证ID301凭证第1分录，核算维度不是银行账户或者现金账户。", message(301L));
        // The unresolved-key error for f0009 is the message that voucher 302 carries.
        assertEquals("核算维度f0009未定义基础资料来源。", message(302L));
        // 301 keeps its cash entry's journal while 302 returns none; 303 books as usual.
        assertEquals(Set.of(301L, 303L), journals.keySet());
        assertEquals(3031L, journals.get(303L).get(0).getSourceBillEntryId());
        // The control voucher has no exception.
        assertNull(result.get(303L));
    }

    /**
     * A pay bill of org 1 with a check flag, payee name, payee bank number and name, settlement
     * type 32 and a settlement number.
     */
    private static void payBill(long id, String flag, String payee, String settleNumber) {
        save(obj("cas_paybill", id, "bankcheckflag_tag", flag, "org", obj("bos_org", ORG, "name", "Org 01"), "payeename", payee,
                "payeebanknum", "8888", "payeebankname", "Payee Bank", "settletype", ref("bd_settlementtype", 32L),
                "settletnumber", settleNumber, "acttradedate", date("2026-01-17")));
    }

    @Test
    void severalSourceBillsGiveNoPayeeDataButJoinTheirFlags() {
        payBill(9001L, "A", "Supplier A", "S-1");
        // A transfer bill whose entries carry the flags B, B and C.
        DynamicObject trans = obj("fca_transupbill", 9101L);
        String[] flags = {"B", "B", "C"};
        for (int i = 0; i < flags.length; i++) {
            trans.getDynamicObjectCollection("entrys").add(obj("fca_transupbill.entrys", 9110L + i, "bankcheckflag", flags[i]));
        }
        save(trans);
        // Voucher 401 is linked to two source bills, and 402 to one.
        track(401L, 9001L, "cas_paybill");
        track(401L, 9101L, "fca_transupbill");
        payBill(9002L, "D", "Supplier D", "S-2");
        track(402L, 9002L, "cas_paybill");

        Map<Long, List<JournalInfo>> journals = run(voucher(401L, ORG, "cas_paybill", 9001L, bankEntry(4011L, "0", "300"), cashEntry(4012L, "300", "0")),
                voucher(402L, ORG, "cas_paybill", 9002L, bankEntry(4021L, "0", "100")));

        // No voucher fails.
        assertTrue(result.isEmpty(), result.toString());
        assertEquals(2, journals.get(401L).size());
        for (JournalInfo multi : journals.get(401L)) {
            // 401's flags join comma-separated with the repeated B kept once: A from the pay bill,
            // B and C from the transfer entries; either order of the two groups is accepted.
            assertTrue(Set.of("A,B,C", "B,C,A").contains(multi.getBankCheckFlag()), multi.getBankCheckFlag());
            // With several source bills, the counterparty and settlement fields stay empty.
            assertNull(multi.getOppUnit());
            assertNull(multi.getOppAcctNumber());
            assertNull(multi.getSettlementType());
            assertNull(multi.getSettlementNumber());
        }
        // 402 has a single source bill, so its payee and settlement data are copied.
        JournalInfo one = journals.get(402L).get(0);
        assertEquals("D", one.getBankCheckFlag());
        assertEquals("Supplier D", one.getOppUnit());
        assertEquals("8888", one.getOppAcctNumber());
        assertEquals("Payee Bank", one.getOppBank());
        assertEquals(32L, one.getSettlementType().getPkValue());
        assertEquals("S-2", one.getSettlementNumber());
    }
}
