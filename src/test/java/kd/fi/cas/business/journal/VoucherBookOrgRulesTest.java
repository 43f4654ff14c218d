package kd.fi.cas.business.journal;

import static kd.fi.cas.business.journal.JournalFixture.*;
import static kd.fi.cas.helper.SystemStatusCtrolHelper.getNotInitMsg;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Booking-org rules: org checks (batch path, one org per voucher) and the org chosen for bank and cash entries. */
class VoucherBookOrgRulesTest {
    private static final String NO_CASH_ROLE = "该组织无资金组织职能，无法登账。";
    private Map<Long, List<JournalInfo>> journals;

    @BeforeEach
    void setUp() {
        JournalFixture.setUp();
    }

    /** Org "Org id" with structure rows (view number, frozen)..., cs105 unless null, init enabled from 2026-01-01. */
    private static void orgOf(long id, boolean bankRoll, Object cs105, Object... views) {
        DynamicObject o = obj("bos_org", id, "number", String.valueOf(id), "name", "Org " + id, "fisbankroll", bankRoll, "enable", "1");
        for (int i = 0; i < views.length; i += 2) {
            o.getDynamicObjectCollection("structure").add(obj("bos_org.structure", id * 10 + i, "view",
                    obj("bos_orgview", Long.parseLong((String) views[i]), "number", views[i]), "isfreeze", views[i + 1]));
        }
        save(o);
        if (cs105 != null) {
            param(id, "cs105", cs105);
        }
        init(id, true, date("2026-01-01"));
    }

    /** Replaces the org's cash init; a null begin date means no start period. */
    private static void init(long orgId, boolean finished, Date begin) {
        save(obj("cas_cashmgtinit", orgId * 100, "org", ref("bos_org", orgId), "isfinishinit", finished,
                "startperiod", begin == null ? null : obj("bd_period", 1L, "begindate", begin)));
    }

    /** An entry on a new cash account of the org. */
    private static DynamicObject cashIn(long entryId, long orgId) {
        save(obj("cas_accountcash", orgId * 1000, "number", "C" + orgId, "org", ref("bos_org", orgId)));
        return entry(entryId, CASH_VIEW, "f0002", orgId * 1000, "100", "0");
    }

    private static DynamicObject bank(long entryId, long acctId) {
        return entry(entryId, BANK_VIEW, "f0001", acctId, "100", "0");
    }

    private static DynamicObject v(long id, long orgId, DynamicObject... entries) {
        return voucher(id, orgId, "cas_paybill", null, entries);
    }

    private static void entrust(long from, long... toOrgs) {
        for (long to : toOrgs) {
            save(obj("bos_org_orgrelation", null, "fromorg", ref("bos_org", from), "toorg", ref("bos_org", to),
                    "typerelation", obj("bos_org_relationtype", 1L, "number", "accounting2capital", "ispreset", true)));
        }
    }

    /** Runs the batch path; keeps the journals, returns the messages by voucher id. */
    private Map<Long, Exception> batch(boolean consistency, DynamicObject... vouchers) {
        VoucherBookJournalBuilder builder = new VoucherBookJournalBuilder();
        builder.setConsistency(consistency);
        DynamicObjectCollection coll = new DynamicObjectCollection();
        coll.addAll(Arrays.asList(vouchers));
        Map<Long, Exception> result = new HashMap<>();
        journals = builder.getJournalInfoLists(coll, result);
        return result;
    }

    private static String msg(Map<Long, Exception> result, long voucherId) {
        Exception e = result.get(voucherId);
        return e == null ? null : e.getMessage();
    }

    /** Booking orgs of the voucher's journals through the single-voucher path. */
    private static List<Long> orgIds(DynamicObject voucher) {
        return new VoucherBookJournalBuilder().getJournalInfoList(voucher).stream().map(j -> j.getOrg().getLong("id")).toList();
    }

    @Test
    void orgWithoutCashRoleOrFrozenIn08IsNotBooked() {
        org(2, "02", false);
        orgOf(3, false, "voucher", "08", false);
        orgOf(4, true, "voucher", "08", true);
        orgOf(5, true, "voucher", "08", true);
        orgOf(6, true, "voucher", "01", true, "08", false);
        // Bank entries fail while the org is resolved, cash entries in the org checks.
        Map<Long, Exception> r = batch(true, v(201L, 2, bank(2011L, BANK_ACCT)), v(301L, 3, cashIn(3011L, 3)),
                v(401L, 4, bank(4011L, BANK_ACCT)), v(501L, 5, cashIn(5011L, 5)),
                v(601L, 6, bank(6011L, BANK_ACCT), cashIn(6012L, 6)));
        assertEquals(NO_CASH_ROLE, msg(r, 201));
        assertEquals("非资金组织不登账。", msg(r, 301));
        assertEquals(NO_CASH_ROLE, msg(r, 401));
        assertEquals(NO_CASH_ROLE, msg(r, 501));
        // Frozen only in view 01: both entries book.
        assertNull(msg(r, 601));
        assertEquals(Set.of(601L), journals.keySet());
        assertEquals(List.of(6L, 6L), journals.get(601L).stream().map(j -> j.getOrg().getLong("id")).toList());
    }

    @Test
    void orgParametersDecideTheBookingMode() {
        orgOf(7, true, null, "08", false);
        orgOf(8, true, "cash", "08", false);
        orgOf(9, true, "mix", "08", false);
        DynamicObject manual = v(902L, 9, bank(9021L, BANK_ACCT));
        manual.set("sourcetype", "manual");
        // The mixed-booking rule depends on the voucher: a "bill" voucher first must not decide for a manual one of the same org.
        Map<Long, Exception> r = batch(true, v(701L, 7, bank(7011L, BANK_ACCT)), v(801L, 8, bank(8011L, BANK_ACCT)),
                v(901L, 9, bank(9011L, BANK_ACCT)), manual);
        assertEquals("组织未适配系统参数! V701", msg(r, 701));
        assertEquals("非凭证登账且非混合登账则不登账", msg(r, 801));
        assertEquals("不在“外部导入/手工凭证/模式凭证/扫描生成”的混合登账不登账。", msg(r, 901));
        assertNull(msg(r, 902));
        assertEquals(Set.of(902L), journals.keySet());
    }

    @Test
    void initAndStartPeriodBoundTheVoucher() {
        for (long org = 10; org <= 14; org++) {
            orgOf(org, true, "voucher", "08", false);
        }
        init(10, false, date("2026-01-01"));
        init(11, true, null);
        init(12, true, date("2026-02-01"));
        init(13, true, date("2026-01-20"));
        init(14, true, date("2026-01-20"));
        param(13, "bizdateasbookdate", false);
        param(14, "bizdateasbookdate", true);
        // Booked 01-16, business date 01-25: org 13 books by the booked date, org 14 by the business date.
        DynamicObject byBooked = v(1301L, 13, bank(13011L, BANK_ACCT));
        DynamicObject byBiz = v(1401L, 14, bank(14011L, BANK_ACCT));
        byBooked.set("bizdate", date("2026-01-25"));
        byBiz.set("bizdate", date("2026-01-25"));
        // A later voucher of org 13, booked after the start, gets its own verdict.
        DynamicObject bookedLater = v(1302L, 13, bank(13021L, BANK_ACCT));
        bookedLater.set("bookeddate", date("2026-01-25"));
        Map<Long, Exception> r = batch(true, v(1001L, 10, bank(10011L, BANK_ACCT)), v(1101L, 11, bank(11011L, BANK_ACCT)),
                v(1201L, 12, bank(12011L, BANK_ACCT)), byBooked, bookedLater, byBiz);
        assertEquals(getNotInitMsg("Org 10"), msg(r, 1001));
        assertEquals("V1101关联的资金组织（Org 11）启用期间为空。", msg(r, 1101));
        assertEquals("V1201凭证所在期间最后一天不能早于资金组织启用期间第一天。", msg(r, 1201));
        assertTrue(msg(r, 1301).startsWith("Org 13对应期间未启用，登记日记账失败"), msg(r, 1301));
        assertNull(msg(r, 1302));
        assertNull(msg(r, 1401));
        assertEquals(Set.of(1302L, 1401L), journals.keySet());
    }

    @Test
    void withEntryBizDateEachEntryDateIsCheckedAgainstTheStart() {
        save(obj("bos_billparameter", null, "entity", "gl_voucher", "key", "ebizdate", "value", true));
        orgOf(15, true, "voucher", "08", false);
        init(15, true, date("2026-01-20"));
        param(15, "bizdateasbookdate", true);
        // Header dates (01-15, 01-16) are before the start too: only the entry dates count.
        DynamicObject after = bank(15012L, BANK_ACCT);
        after.set("ebizdate", date("2026-01-25"));
        Map<Long, Exception> r = batch(true, v(1501L, 15, bank(15011L, BANK_ACCT), after));
        String m = msg(r, 1501);
        assertTrue(m.startsWith("凭证ID1501凭证第1分录，对应业务日期早于该组织的出纳初始化启用期间"), m);
        List<JournalInfo> booked = journals.get(1501L);
        assertEquals(1, booked.size());
        assertEquals(15012L, booked.get(0).getSourceBillEntryId());
        assertEquals(date("2026-01-25"), booked.get(0).getBizDate());
    }

    @Test
    void withoutConsistencyOnlyTheSwitchReportsInitErrors() {
        orgOf(16, true, "voucher", "08", false);
        init(16, false, date("2026-01-01"));
        org(2, "02", false);
        DynamicObject notInit = v(1601L, 16, bank(16011L, BANK_ACCT));
        DynamicObject noCashRole = v(201L, 2, bank(2011L, BANK_ACCT));
        assertTrue(batch(false, notInit, noCashRole).isEmpty());
        save(obj("cas_extendconfig", null, "number", "isReturnVoucherBookMsg", "value", true));
        Map<Long, Exception> r = batch(false, notInit, noCashRole);
        assertEquals(getNotInitMsg("Org 16"), msg(r, 1601));
        // Other reasons still need consistency mode.
        assertEquals(Set.of(1601L), r.keySet());
    }

    @Test
    void oneEntrustedOrgBooksOnlyWhenItMayUseTheAccount() {
        org(20, "20", true);
        org(21, "21", true);
        entrust(20, 21);
        bankAccount(520L, "520", false, 21L);
        bankAccount(521L, "521", false, 20L);
        // A cash entry books to the cash account's own org (1).
        assertEquals(List.of(21L, 20L, ORG), orgIds(v(2001L, 20, bank(20011L, 520L), bank(20012L, 521L), cashEntry(20013L, "100", "0"))));
    }

    @Test
    void severalEntrustedOrgsAreNarrowedByTheAccountsUseOrgs() {
        for (long org = 30; org <= 33; org++) {
            org(org, String.valueOf(org), true);
        }
        entrust(30, 31, 32);
        bankAccount(530L, "530", false, 32L, 33L);
        assertEquals(List.of(32L), orgIds(v(3001L, 30, bank(30011L, 530L))));
        org(40, "40", true);
        org(41, "9", true);
        org(42, "10", true);
        entrust(40, 41, 42);
        bankAccount(540L, "540", false, 40L, 41L, 42L);
        bankAccount(541L, "541", false, 41L, 42L);
        // Several matches: the delegating org when it may use the account, else the smallest number as text ("10" before "9").
        assertEquals(List.of(40L, 42L), orgIds(v(4001L, 40, bank(40011L, 540L), bank(40012L, 541L))));
    }
}
