/*
 * Builds and saves the host data that the journal tests book against: a cleared store, a main and
 * a non-main book type, three dimension types with one account view each, cash and non-cash
 * settlement types, and org 1 with a bank and a cash account. obj creates an entity from
 * alternating property name and value pairs, and save stores it and hands it back. voucher and
 * entry build unsaved inputs that tests pass to the builder, while track, param, org and
 * bankAccount save extra rows. setUp must run first in each test, because it clears the store
 * before saving.
 */
package kd.fi.cas.business.journal;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Host data for the journal tests: a bookable org 1 ("01"), a bank account 501 and a cash account 601 of org 1. */
public final class JournalFixture {
    public static final long ORG = 1L;
    /**
     * Ids 501 and 601 are the base data that bankEntry and cashEntry point at through the
     * dimension keys f0001 and f0002.
     */
    public static final long BANK_ACCT = 501L;
    public static final long CASH_ACCT = 601L;
    // Account views: 11 checks the bank account dimension, 12 the cash account, 13 a customer.
    public static final long BANK_VIEW = 11L;
    public static final long CASH_VIEW = 12L;
    public static final long OTHER_VIEW = 13L;

    private JournalFixture() {
    }

    /**
     * props must hold complete name/value pairs, e.g. obj("x", 1L, "a", 2) sets a to 2; an odd
     * count makes props[i + 1] run past the end.
     */
    public static DynamicObject obj(String entity, Object id, Object... props) {
        // A null id is passed for rows no test looks up by id, such as parameters, use-org rows
        // and tracker links.
        DynamicObject o = new DynamicObject(MetadataServiceHelper.getDataEntityType(entity), id);
        for (int i = 0; i < props.length; i += 2) {
            o.set((String) props[i], props[i + 1]);
        }
        return o;
    }

    /**
     * Returns its argument so a saved object can be kept in one step, e.g. bankType =
     * save(obj(...)).
     */
    public static DynamicObject save(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    public static Date date(String isoDate) {
        // Midnight at the start of the day in the JVM's default zone, so every date built here
        // compares equal to another built from the same text.
        return Date.from(LocalDate.parse(isoDate).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * A bare reference with only its id set, for pointing at rows saved elsewhere.
     */
    public static DynamicObject ref(String entity, long id) {
        return obj(entity, id);
    }

    /** Clears the store and saves the shared host data. */
    public static void setUp() {
        // Clearing first keeps rows from an earlier test out, so every test can reuse the same
        // ids.
        DataStore.clear();
        RequestContext.get().setUserId("7");
        // Book type 1 is the main book that voucher uses; type 2 lets a test move a voucher off
        // the main book.
        save(obj("bd_accountbookstype", 1L, "ismainbook", true));
        save(obj("bd_accountbookstype", 2L, "ismainbook", false));
        // Each type maps an assgrp JSON key (flexfield) to the entity holding its ids
        // (valuesource): f0001 to bank accounts, f0002 to cash accounts, f0003 to customers.
        DynamicObject bankType = save(obj("bd_asstacttype", 21L, "flexfield", "f0001", "valuesource", "bd_accountbanks"));
        DynamicObject cashType = save(obj("bd_asstacttype", 22L, "flexfield", "f0002", "valuesource", "cas_accountcash"));
        DynamicObject otherType = save(obj("bd_asstacttype", 23L, "flexfield", "f0003", "valuesource", "bd_customer"));
        view(BANK_VIEW, bankType);
        view(CASH_VIEW, cashType);
        view(OTHER_VIEW, otherType);
        // Customer 701 is the target of the f0003 dimension used through OTHER_VIEW.
        save(obj("bd_customer", 701L, "name", "Customer"));
        // Type 31 is cash and 32 is not; the tests use them to steer the cash-or-bank choice.
        save(obj("bd_settlementtype", 31L, "name", "Cash", "iscash", true));
        save(obj("bd_settlementtype", 32L, "name", "Wire", "iscash", false));
        org(ORG, "01", true);
        // Not virtual, and usable by org 1.
        bankAccount(BANK_ACCT, "6222001", false, ORG);
        save(obj("cas_accountcash", CASH_ACCT, "number", "CASH-01", "org", ref("bos_org", ORG)));
    }

    private static void view(long id, DynamicObject dimension) {
        DynamicObject view = obj("bd_accountview", id);
        // One check item per view, with the item id being the view id times 10 (110, 120, 130),
        // pointing at its dimension type.
        view.getDynamicObjectCollection("checkitementry").add(obj("bd_accountview.checkitementry", id * 10, "asstactitem", dimension));
        save(view);
    }

    /** A bank-roll org with voucher booking, init enabled from 2026-01-01, not frozen. */
    public static DynamicObject org(long id, String number, boolean bankRoll) {
        DynamicObject org = obj("bos_org", id, "number", number, "name", "Org " + number, "fisbankroll", bankRoll, "enable", "1");
        // One structure row in org view 08, not frozen.
        org.getDynamicObjectCollection("structure").add(obj("bos_org.structure", id * 10, "view", obj("bos_orgview", 8L, "number", "08"), "isfreeze", false));
        save(org);
        // cs105 set to voucher is the value isVoucherBookJournalVal treats as booking from
        // vouchers.
        param(id, "cs105", "voucher");
        DynamicObject period = obj("bd_period", 202601L, "begindate", date("2026-01-01"));
        // The init row id is the org id times 100 (e.g. 100 for org 1); init is finished, and its
        // start period begins before the fixture vouchers' dates.
        save(obj("cas_cashmgtinit", id * 100, "org", ref("bos_org", id), "isfinishinit", true, "startperiod", period));
        return org;
    }

    public static void param(long orgId, String key, Object value) {
        // Saved in the org/key/value shape that getSystemParamsByOrgIds reads back as org id text,
        // then key, then value.
        save(obj("bos_sysparameter", null, "org", ref("bos_org", orgId), "key", key, "value", value));
    }

    /** A bank account with its bank and bank category, usable by the given orgs. */
    public static DynamicObject bankAccount(long id, String number, boolean virtual, long... useOrgs) {
        // The category and the bank both use the account id times 10, e.g. 5010 for account 501;
        // virtual sets the category's isvirtual flag.
        save(obj("bd_bankcategory", id * 10, "isvirtual", virtual));
        save(obj("bd_finorginfo", id * 10, "name", "Bank " + number, "bank_cate", ref("bd_bankcategory", id * 10)));
        DynamicObject acct = obj("bd_accountbanks", id, "bankaccountnumber", number, "bank", ref("bd_finorginfo", id * 10));
        for (long useOrg : useOrgs) {
            // One use-org row per given org; with no useOrgs the account gets no use-org rows.
            acct.getDynamicObjectCollection("useorgentry").add(obj("bd_accountbanks.useorgentry", null, "useorg", ref("bos_org", useOrg)));
        }
        return save(acct);
    }

    /** A voucher of the org in the main book, period January 2026, dated 2026-01-15, from the given source bill. */
    public static DynamicObject voucher(long id, long orgId, String sourceEntity, Long sourceBillId, DynamicObject... entries) {
        // Not saved; sourcebill is the source bill id and may be null for vouchers without one.
        DynamicObject v = obj("gl_voucher", id, "billno", "V" + id, "org", ref("bos_org", orgId), "booktype", ref("bd_accountbookstype", 1L),
                "sourcebilltype", obj("bos_entityobject", 0L, "number", sourceEntity), "sourcebill", sourceBillId, "sourcetype", "bill",
                "bizdate", date("2026-01-15"), "bookeddate", date("2026-01-16"), "createtime", date("2026-01-16"),
                "period", obj("bd_period", 202601L, "enddate", date("2026-01-31")), "vouchertype", obj("bd_vouchertype", 1L, "name", "Bank"));
        // Entries are added in the order given.
        for (DynamicObject entry : entries) {
            v.getDynamicObjectCollection("entries").add(entry);
        }
        return v;
    }

    /** An entry on an account view whose dimension key points at the base data id; amounts in original currency, local = 2x. */
    public static DynamicObject entry(long id, long viewId, String key, long baseDataId, String debit, String credit) {
        // The assgrp value is JSON such as {"f0001":501}; local amounts are twice the original,
        // e.g. a debit of 300 gives a debitlocal of 600, matching localrate 2.
        return obj("gl_voucher.entries", id, "account", ref("bd_accountview", viewId),
                "assgrp", obj("bd_assistantdata", id, "value", "{\"" + key + "\":" + baseDataId + "}"),
                "currency", obj("bd_currency", 1L, "name", "CNY"), "debitori", new BigDecimal(debit), "creditori", new BigDecimal(credit),
                "debitlocal", new BigDecimal(debit).multiply(BigDecimal.valueOf(2)), "creditlocal", new BigDecimal(credit).multiply(BigDecimal.valueOf(2)),
                "localrate", BigDecimal.valueOf(2), "edescription", "entry " + id, "ebizdate", date("2026-01-10"));
    }

    public static DynamicObject bankEntry(long id, String debit, String credit) {
        return entry(id, BANK_VIEW, "f0001", BANK_ACCT, debit, credit);
    }

    public static DynamicObject cashEntry(long id, String debit, String credit) {
        return entry(id, CASH_VIEW, "f0002", CASH_ACCT, debit, credit);
    }

    /** Links the voucher to its source bill as the general ledger's tracker does. */
    public static void track(long voucherId, long sourceBillId, String sourceEntity) {
        // Saved with no id; calling it several times for one voucher links that voucher to several
        // source bills.
        save(obj("ai_daptracker", null, "voucherid", voucherId, "sourcebillid", sourceBillId, "billtype", sourceEntity));
    }
}
