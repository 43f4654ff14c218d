/*
 * The host platform's part for the module's two jobs: it saves the host data the jobs read, builds
 * vouchers and pay schedule lines in memory, and calls VoucherBookJournalBuilder and
 * MultiPushAndCombineAction as the platform's services would, then prints what they produce.
 */
package kd.fi.cas.example;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.journal.JournalInfo;
import kd.fi.cas.business.journal.VoucherBookJournalBuilder;
import kd.fi.cas.business.paysche.bean.PaySchePayInfo;
import kd.fi.cas.business.paysche.push.PushContext;
import kd.fi.cas.business.paysche.push.action.MultiPushAndCombineAction;

/**
 * Runs the module's two jobs against records saved through the platform's save service. main first
 * stores the host records, then builds journals from four in-memory vouchers, then pushes two
 * pay-apply bills and prints the payment bills left in the push context.
 */
public class CasExample {
    // Host data the vouchers refer to.
    private static DynamicObject hq, branch, shop, mainBook, bankView, cashView, bankAcct, cashAcct, cny;

    /**
     * The order matters. saveHostData fills the static fields that journals reads, so it must run
     * first. push saves its own convert rule and apply bills, so it depends only on the user being
     * set.
     */
    public static void main(String[] args) {
        // Sets a user id on the current request context before anything is saved or run.
        RequestContext.get().setUserId("1");
        saveHostData();
        journals();
        push();
    }

    private static void saveHostData() {
        // Saves a bill parameter for gl_voucher with key ebizdate set to false. Nothing else in
        // this class reads it back.
        save(obj("bos_billparameter", 0, "entity", "gl_voucher", "key", "ebizdate", "value", false));
        // The start period is built but not saved itself. org stores it as a reference on each
        // bank-roll org's cashier-init record.
        DynamicObject startPeriod = obj("bd_period", 202401, "number", "2024-01", "begindate", date("2024-01-01"));
        hq = org(100, "HQ", true, startPeriod);
        branch = org(101, "Branch", true, startPeriod);
        // The shop is not bank-roll, so org saves no cs105 parameter and no cashier init for it.
        // It is the org of voucher SHOP-01.
        shop = org(200, "Shop", false, null);
        // Every voucher built by voucher() carries this object as its booktype.
        mainBook = save(obj("bd_accountbookstype", 10, "ismainbook", true));
        // The currency is never saved. entry() puts this same object on every entry, and print
        // reads its number.
        cny = obj("bd_currency", 1, "number", "CNY");
        // Dimension types and the account views that carry them.
        DynamicObject bankDim = save(obj("bd_asstacttype", 20, "flexfield", "f0001", "valuesource", "bd_accountbanks"));
        // Each dimension type ties a flex-field key to the entity its values come from: f0001 to
        // bd_accountbanks and f0002 to cas_accountcash. entry() writes the same key into assgrp.
        DynamicObject cashDim = save(obj("bd_asstacttype", 21, "flexfield", "f0002", "valuesource", "cas_accountcash"));
        // Account 1002 has only the bank dimension as a check item, and 1001 only the cash
        // dimension. journals() pairs bankView with f0001 and cashView with f0002 to match.
        bankView = save(rows(obj("bd_accountview", 30, "number", "1002"), "checkitementry", obj("bd_accountview.checkitementry", 0, "asstactitem", bankDim)));
        cashView = save(rows(obj("bd_accountview", 31, "number", "1001"), "checkitementry", obj("bd_accountview.checkitementry", 0, "asstactitem", cashDim)));
        // Bank and cash accounts.
        DynamicObject category = save(obj("bd_bankcategory", 40, "isvirtual", false));
        // The payer's bank is in a category whose isvirtual is false, the flag
        // VisibleVirtualAcctHelper.checkVirtualAcct queries.
        DynamicObject bank = save(obj("bd_finorginfo", 41, "name", "City Bank", "bank_cate", category));
        // Account 5001 has one use-org row naming HQ.
        // AccountBankHelper.getUserAuthorityOrgs(5001L) walks useorgentry and would return {100}.
        bankAcct = save(rows(obj("bd_accountbanks", 5001, "bankaccountnumber", "6222-0001", "bank", bank),
                "useorgentry", obj("bd_accountbanks.useorgentry", 0, "useorg", hq)));
        // The cash account is owned by Branch, while PAY-01, whose entry uses it, belongs to HQ.
        cashAcct = save(obj("cas_accountcash", 6001, "number", "CASH-01", "org", branch));
        // The source bills of the vouchers and their links (ai_daptracker).
        DynamicObject wire = save(obj("bd_settlementtype", 50, "number", "WIRE", "iscash", false));
        DynamicObject payeeBank = save(obj("bd_finorginfo", 42, "name", "Harbour Bank"));
        // Pay bill 7001 sets the header flag field JournalSyncHepler maps cas_paybill to, and most
        // fields in its FIELDS list. iscommitbe is false, so isCommitbe returns false for this
        // bill.
        save(obj("cas_paybill", 7001, "bankcheckflag_tag", "PAY-7001", "paydate", date("2024-03-14"), "expectdate", date("2024-03-13"),
                "feepayer", "payer", "org", hq, "payeracctbank", bankAcct, "payerbank", bank, "payeename", "Acme Supplies",
                "payeebanknum", "6228-9999", "payeebank", payeeBank, "settletype", wire, "settletnumber", "W-0001",
                "acttradedate", date("2024-03-14"), "iscommitbe", false));
        // The transfer bill has no header flag. Its flags sit on two entrys rows, UP-1 and UP-2,
        // matching ENTRY_MAP for fca_transupbill, while voucher TRF-01 has only one entry.
        save(rows(obj("fca_transupbill", 7002), "entrys", obj("fca_transupbill.entrys", 7201, "bankcheckflag", "UP-1"),
                obj("fca_transupbill.entrys", 7202, "bankcheckflag", "UP-2")));
        // Tracker rows link vouchers to source bills: 9001 to 7001, 9002 to 7002, 9004 to 7004.
        // SHOP-01 (9003) gets no tracker row, and its source bill 7003 is never saved.
        save(obj("ai_daptracker", 0, "voucherid", 9001L, "sourcebillid", 7001L, "billtype", "cas_paybill"));
        save(obj("ai_daptracker", 0, "voucherid", 9002L, "sourcebillid", 7002L, "billtype", "fca_transupbill"));
        // The agent pay bill sets only the header flag and a pay time. None of the fields FIELDS
        // lists for cas_agentpaybill are set. It has two entry rows.
        save(rows(obj("cas_agentpaybill", 7004, "bankcheckflag_tag", "AGENT-7004", "paytime", date("2024-03-12")),
                "entry", obj("cas_agentpaybill.entry", 7401), obj("cas_agentpaybill.entry", 7402)));
        save(obj("ai_daptracker", 0, "voucherid", 9004L, "sourcebillid", 7004L, "billtype", "cas_agentpaybill"));
    }

    /**
     * Builds journals for one voucher alone, then turns consistency on and builds a batch of four.
     * It prints the journals and any per-voucher exception message, both sorted by voucher id, and
     * then the voucher-source links the builder kept.
     */
    private static void journals() {
        // PAY-01's entries: 9101 credits 1000 on the bank account, 9102 debits 200 on the cash
        // account, and 9103 is zero on both sides.
        DynamicObject payVoucher = voucher(9001, "PAY-01", hq, "cas_paybill", 7001,
                entry(9101, bankView, "f0001", bankAcct, 0, 1000), entry(9102, cashView, "f0002", cashAcct, 200, 0),
                entry(9103, bankView, "f0001", bankAcct, 0, 0));
        // TRF-01 debits 500 and AGT-01 credits 300, each on the bank account.
        DynamicObject transferVoucher = voucher(9002, "TRF-01", hq, "fca_transupbill", 7002, entry(9201, bankView, "f0001", bankAcct, 500, 0));
        DynamicObject agentVoucher = voucher(9004, "AGT-01", hq, "cas_agentpaybill", 7004, entry(9401, bankView, "f0001", bankAcct, 0, 300));
        // SHOP-01 has the same shape as the others but belongs to the shop org, which has no cs105
        // parameter or cashier init.
        DynamicObject shopVoucher = voucher(9003, "SHOP-01", shop, "cas_paybill", 7003, entry(9301, bankView, "f0001", bankAcct, 0, 80));

        VoucherBookJournalBuilder builder = new VoucherBookJournalBuilder();
        System.out.println("== getJournalInfoList(PAY-01)");
        builder.getJournalInfoList(payVoucher).forEach(CasExample::print);

        // Set only after the single-voucher call, so that call ran before this setting took
        // effect.
        builder.setConsistency(true);
        DynamicObjectCollection batch = new DynamicObjectCollection();
        batch.addAll(List.of(payVoucher, transferVoucher, agentVoucher, shopVoucher));
        // Passed in empty. The print loop below reads it as voucher id to exception.
        Map<Long, Exception> result = new HashMap<>();
        Map<Long, List<JournalInfo>> journals = builder.getJournalInfoLists(batch, result);
        System.out.println("== getJournalInfoLists(PAY-01, TRF-01, AGT-01, SHOP-01), consistency on");
        // The TreeMap copies sort by voucher id, so output runs 9001, 9002, 9003, 9004 for the ids
        // present. SHOP-01 (9003) therefore prints before AGT-01 (9004), even though it came last
        // in the batch.
        new TreeMap<>(journals).values().forEach(list -> list.forEach(CasExample::print));
        new TreeMap<>(result).forEach((id, e) -> System.out.println("voucher " + id + " message: " + e.getMessage()));
        // Read only after the batch call. forEach is called on it directly, so a null list would
        // throw here.
        builder.getVoucherSourceBillInfoList().forEach(link -> System.out.println("voucher " + link.getVoucherId() + " links "
                + link.getSourceName() + " " + link.getSourceIds() + ", entries " + link.getSourceEntryIds()));
    }

    /**
     * Saves a convert rule and two apply bills, then describes five pay lines across batches B1
     * and B2. It runs MultiPushAndCombineAction on both bills and prints the context's fund and
     * draft bill maps.
     */
    private static void push() {
        // The rule's source and target are the entity pair PushAction.doPush hands to
        // ConvertServiceHelper.push for these bills.
        save(obj("botp_convertrule", 0, "source", "ap_payapply", "target", "cas_paybill", "headlink", false));
        // Entry amounts equal the lines scheduled on them. 8101 has fund 300 in B1 plus fund 100
        // in B2, which is 400. 8102 has draft 200 in B1.
        DynamicObject apply1 = save(rows(obj("ap_payapply", 8001, "billno", "APPLY-1"),
                "entry", obj("ap_payapply.entry", 8101, "amount", amt(400)), obj("ap_payapply.entry", 8102, "amount", amt(200))));
        // 8201's 230 splits into fund 150 in B1 and draft 80 in B2.
        DynamicObject apply2 = save(rows(obj("ap_payapply", 8002, "billno", "APPLY-2"),
                "entry", obj("ap_payapply.entry", 8201, "amount", amt(230))));
        // Batch B1: fund 8101 (master), draft 8102, fund 8201. Batch B2: fund 8101 again, draft 8201 (master).
        PushContext context = new PushContext(List.of(
                pay(8001, 8101, "B1", 300, 0, true), pay(8001, 8102, "B1", 0, 200, false), pay(8002, 8201, "B1", 150, 0, false),
                pay(8001, 8101, "B2", 100, 0, false), pay(8002, 8201, "B2", 0, 80, true)));
        // Each pay line's entry id is text, for example "8101". This matches the string keys
        // doPush builds from each pushed row's sourcebillentryid.
        new MultiPushAndCombineAction(context, List.of(apply1, apply2)).doExecute();
        System.out.println("== MultiPushAndCombineAction");
        printBills("fund", context.getFundPayBills());
        printBills("draft", context.getBillPayBills());
    }

    // A bank-roll org books from vouchers (cs105) and has finished its cashier init.
    private static DynamicObject org(long id, String name, boolean bankRoll, DynamicObject startPeriod) {
        // Each org is numbered "ORG" plus its id, for example ORG100, and gets one structure row
        // pointing at org view 08. That view object is not saved on its own.
        DynamicObject org = save(rows(obj("bos_org", id, "number", "ORG" + id, "name", name, "fisbankroll", bankRoll, "enable", "1"),
                "structure", obj("bos_org.structure", 0, "view", obj("bos_orgview", 8, "number", "08"), "isfreeze", false)));
        // Only bank-roll orgs get the cs105 parameter with value voucher and a finished cashier
        // init with the passed start period. For the shop, startPeriod is null and unused.
        if (bankRoll) {
            save(obj("bos_sysparameter", 0, "org", org, "key", "cs105", "value", "voucher"));
            save(obj("cas_cashmgtinit", 0, "org", org, "isfinishinit", true, "startperiod", startPeriod));
        }
        return org;
    }

    /**
     * All vouchers share the same business, booked and created dates, period, voucher type, main
     * book and sourcetype "bill". Only the id, number, org, source entity and source bill id
     * differ. The source entity is wrapped as a bos_entityobject whose number is that string.
     */
    private static DynamicObject voucher(long id, String billno, DynamicObject org, String source, long sourceBill, DynamicObject... entries) {
        return rows(obj("gl_voucher", id, "billno", billno, "org", org, "booktype", mainBook,
                "sourcebilltype", obj("bos_entityobject", 0, "number", source), "sourcebill", sourceBill, "sourcetype", "bill",
                "bizdate", date("2024-03-14"), "bookeddate", date("2024-03-15"), "createtime", date("2024-03-15"),
                "period", obj("bd_period", 202403, "enddate", date("2024-03-31")), "vouchertype", obj("bd_vouchertype", 1, "name", "PV")),
                "entries", entries);
    }

    // An entry whose account view's dimension (dim) points at a bank or cash account.
    private static DynamicObject entry(long id, DynamicObject view, String dim, DynamicObject acct, int debit, int credit) {
        // assgrp is a JSON object from the dimension key to the account id. For dim f0001 and
        // account 5001 it reads {"f0001":5001}. Original and local amounts are the same number
        // with localrate 1.
        return obj("gl_voucher.entries", id, "account", view, "assgrp", obj("bd_assistantgroup", 0, "value", "{\"" + dim + "\":" + acct.getPkValue() + "}"),
                "currency", cny, "debitori", amt(debit), "creditori", amt(credit), "debitlocal", amt(debit), "creditlocal", amt(credit),
                "localrate", BigDecimal.ONE, "edescription", "entry " + id);
    }

    private static PaySchePayInfo pay(long bill, long entry, String batch, int fund, int draft, boolean master) {
        // Zero amounts become BigDecimal zero, which hasFundAmt and hasBillAmt treat as absent
        // because both require a value above zero. For example, the B1 line for 8102 has only a
        // bill amount.
        return new PaySchePayInfo(bill, String.valueOf(entry), batch, amt(fund), amt(draft), master);
    }

    private static void print(JournalInfo j) {
        // Falls back to the cash account when no bank account is set. A journal with neither would
        // throw NullPointerException here.
        String acct = j.getAccountBank() != null ? j.getAccountBank().getString("bankaccountnumber") : j.getAccountCash().getString("number");
        System.out.println("journal " + acct + " org=" + j.getOrg().getString("name") + " dir=" + j.getDirection()
                + " debit=" + j.getDebitAmount() + " credit=" + j.getCreditAmount() + " local=" + j.getLocalAmount()
                + " biz=" + day(j.getBizDate()) + " book=" + day(j.getBookDate()));
        System.out.println("  source " + j.getSourceBillType() + " " + j.getSourceBillId() + "/" + j.getSourceBillEntryId()
                + " no=" + j.getSourceBillNumber() + " billno=" + j.getBillno() + " from " + j.getSourceBillTypeOfSourceBill()
                + " bankcheck=" + j.getBankCheckFlag() + " synccheck=" + j.getSynccheck());
        // The cashier and the entry list are dereferenced without checks. Each printed journal
        // therefore needs a cashier and at least one entry line, and only entry 0 is shown.
        System.out.println("  currency=" + j.getCurrency().getString("number") + " rate=" + j.getExchangeRate() + " desc=" + j.getDescription()
                + " source=" + j.getSource() + " batch=" + j.getBatchNo() + " cashier=" + j.getCashier().getPkValue()
                + " made=" + day(j.getPreparationdate()) + " pd=" + day(j.getPd()) + " avd=" + day(j.getAvd()) + " feepayer=" + j.getFeepayer()
                + " trace=" + day(j.getTraceDate()) + " entry=" + j.getEntry().get(0).getAmount() + "/" + j.getEntry().get(0).getLocalAmount());
        // Settlement type is the only reference here that is null-guarded.
        System.out.println("  settle=" + (j.getSettlementType() == null ? null : j.getSettlementType().getString("number"))
                + " " + j.getSettlementNumber() + " opp=" + j.getOppUnit() + " / " + j.getOppAcctNumber() + " / " + j.getOppBank());
    }

    /**
     * Bills print in batch-number order, B1 before B2. Each bill lists its entry rows'
     * sourcebillentryid values in row order, the same field doPush keys on.
     */
    private static void printBills(String kind, Map<String, DynamicObject> bills) {
        new TreeMap<>(bills).forEach((batch, bill) -> {
            List<Object> sourceEntries = bill.getDynamicObjectCollection("entry").stream().map(r -> r.get("sourcebillentryid")).toList();
            System.out.println(batch + " " + kind + " bill " + bill.getPkValue() + " from " + bill.getString("sourcebilltype") + " "
                    + bill.get("sourcebillid") + ": " + sourceEntries.size() + " entries, source entries " + sourceEntries);
        });
    }

    // An object of the entity with the given id (0: none, the store makes one) and property pairs.
    private static DynamicObject obj(String entity, long id, Object... props) {
        // The object's type comes from the entity's metadata, so property names must exist on that
        // entity.
        DynamicObject o = new DynamicObject(MetadataServiceHelper.getDataEntityType(entity));
        if (id != 0) {
            o.set("id", id);
        }
        // Properties are read as name/value pairs. An odd count makes props[i + 1] run past the
        // end, and a non-String name fails the cast.
        for (int i = 0; i < props.length; i += 2) {
            o.set((String) props[i], props[i + 1]);
        }
        return o;
    }

    /**
     * Appends the rows to o's named entry collection in argument order and returns o, so the call
     * can sit inside save(...).
     */
    private static DynamicObject rows(DynamicObject o, String key, DynamicObject... rows) {
        o.getDynamicObjectCollection(key).addAll(List.of(rows));
        return o;
    }

    private static DynamicObject save(DynamicObject o) {
        // Saves a one-element array and returns the same object, so a saved record can be assigned
        // and referenced later.
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    private static BigDecimal amt(int value) {
        // valueOf(int) gives scale 0, so 1000 prints as 1000, not 1000.00.
        return BigDecimal.valueOf(value);
    }

    private static Date date(String iso) {
        // Midnight in the JVM's default zone. day() converts back in the same zone, so the printed
        // day matches the parsed one.
        return Date.from(LocalDate.parse(iso).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static String day(Date d) {
        // A null date prints as "-".
        return d == null ? "-" : LocalDate.ofInstant(d.toInstant(), ZoneId.systemDefault()).toString();
    }
}
