/*
 * Turns general-ledger vouchers into cash and bank journal records (JournalInfo). Each voucher
 * entry produces one journal when its account resolves to a bank or cash account, its amount is
 * nonzero, and it has no checked bank journal yet. getJournalInfoList handles one voucher and
 * drops any failing entry without reporting it. getJournalInfoLists handles a batch: it preloads
 * source bills, account views, auxiliary data and org data, then records each voucher's failure in
 * the caller's result map. Both paths choose the booking org with getJournalOrg and run it through
 * per-org cached checks, which initValidationCaches must reset before any check runs. Source bills
 * found through ai_daptracker supply bank-check flags, dates, fee payer, settlement and
 * counterparty details.
 */
package kd.fi.cas.business.journal;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.JournalSyncHepler;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.business.journal.callback.VoucherSourceBillInfo;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.BookDateHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.SimpleBeanFactory;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.helper.VoucherBookHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.fi.cas.extpoint.journal.IVoucherBookOrgExtPlugin;

/**
 * Holds validation caches and lazily filled org data as instance state. Each public build call
 * resets that state through initValidationCaches, so a cache stays valid only within the call that
 * filled it.
 */
public class VoucherBookJournalBuilder extends AbstractBookJournalBuilder {
    /**
     * Taken from SimpleBeanFactory in the constructor. It decides main book types, resolves entry
     * accounts, and batch-loads account views and auxiliary data.
     */
    private VoucherBookHelper voucherBookHelper;
    private static final Log log = LogFactory.getLog(VoucherBookJournalBuilder.class);

    /**
     * Caches the outcome of validateOrgLevel for each org. A stored null means the org passed, so
     * lookups use containsKey to tell "checked and fine" apart from "not checked yet".
     */
    private Map<Long, Exception> orgBookingModeCache = new HashMap<>();

    /**
     * Caches the outcome of validateOrgInitAndPeriod, keyed by org id and voucher id, because the
     * result depends on the voucher's period and dates. Only entries of the same voucher and org
     * reuse it.
     */
    private Map<String, Exception> orgInitPeriodCache = new HashMap<>();

    /**
     * Caches the entrusted-org ids found for each delegating org, including empty lists. This way
     * every voucher of the same org reuses one relation query.
     */
    private Map<Long, List<Long>> entrustOrgCache = new HashMap<>();

    /**
     * Seeded from the batch preloads, or from empty maps in the single-voucher path, then filled
     * per org on first use. System parameters are keyed by the org id as a string; the other three
     * maps are keyed by the long id.
     */
    private Map<String, Map<String, Object>> lazySystemParamsMap;
    private Map<Long, DynamicObject> lazyOrgInitMap;
    private Map<Long, Boolean> lazyBankRollMap;
    private Map<Long, String> lazyOrgNameMap;

    /**
     * The helper is resolved once per builder instance, and all account and book-type lookups
     * below go through it.
     */
    public VoucherBookJournalBuilder() {
        this.voucherBookHelper = SimpleBeanFactory.getBean(VoucherBookHelper.class);
    }

    /**
     * Sets the inherited consistency flag. In the batch path, true makes most skipped entries
     * record a KDBizException in the result map. False lets them drop silently, except where
     * isReturnMsg also applies.
     */
    public void setConsistency(boolean isConsistency) {
        super.isConsistency = isConsistency;
    }

    /**
     * Handles a single voucher. It returns an empty list when the book type is not the main one.
     * It never reports errors: every failed check just skips that entry after an info log. Org
     * data is fetched lazily, one org at a time, because the caches start empty.
     */
    public List<JournalInfo> getJournalInfoList(DynamicObject voucher) {
        List<JournalInfo> journals = new ArrayList();
        DynamicObject bookType = voucher.getDynamicObject("booktype");
        DynamicObject org = voucher.getDynamicObject("org");
        if (!this.voucherBookHelper.isMainBookType(bookType)) {
            return journals;
        }
        // Must run before any validate call. It clears results left over from a previous call, and
        // the empty seed maps make every org lookup go to the lazy loaders.
        initValidationCaches(new HashMap(4), new HashMap(4), new HashMap(4), new HashMap(4));
        // Reads the gl_voucher bill parameter ebizdate. When true, each entry's own ebizdate
        // becomes the journal business date, and the entry-level period check can apply.
        boolean isEBizdate = SystemParameterHelper.getBoolean(SystemParameterHelper.getBillParam("gl_voucher", "ebizdate"));
        DynamicObject voucherSourceBill = voucher.getDynamicObject("sourcebilltype");
        String voucherSourceEntityName = "";
        if (voucherSourceBill != null) {
            voucherSourceEntityName = voucherSourceBill.getString("number");
        }
        DynamicObject bill = null;
        Map<Long, Set<Long>> voucherBills = new HashMap(8);
        // When the inherited validation flag is set, no source bill is loaded. Then bill stays
        // null, the bill-derived fields stay empty, and voucherBills stays empty, so
        // canSetPayeeInfo is true.
        if (!super.getIsValidata()) {
            // Besides returning the single matching bill, this fills voucherBills with every
            // tracker row for this voucher and source type. isSetPayeeInfo later reads those rows.
            bill = getSourceBill(voucher.getPkValue(), voucher.getDynamicObject("sourcebilltype"), voucherBills);
        }
        Map<String, String> configMap = JournalSyncHepler.getConfigMap();
        String bankCheckFlag = "";
        Date avdDate = null;
        Date pdDate = null;
        String feepayer = "";
        // The config map names, for each source entity, the header field that holds its bank-check
        // flag. Pay bills also give pay date, expected date and fee payer; agent pay bills give
        // only pay time.
        if (bill != null && configMap.containsKey(bill.getDataEntityType().getName())) {
            String entityName = bill.getDataEntityType().getName();
            String value = configMap.get(entityName);
            bankCheckFlag = bill.getString(value);
            if ("cas_paybill".equals(entityName)) {
                pdDate = bill.getDate("paydate");
                avdDate = bill.getDate("expectdate");
                feepayer = bill.getString("feepayer");
            }
            if ("cas_agentpaybill".equals(entityName)) {
                pdDate = bill.getDate("paytime");
            }
        }
        // Falls back to the entry-level flags when the header has none, joined into one
        // comma-separated string. This applies only to entities listed in the entry map;
        // getSourceBill loaded only those entities with the entrys.bankcheckflag column.
        if (bill != null) {
            if (CasHelper.isEmpty(bankCheckFlag)) {
                if (JournalSyncHepler.getEntryMap().containsKey(bill.getDataEntityType().getName())) {
                    bankCheckFlag = joinEntryBankCheckFlags(bill);
                }
            }
        }
        // Entry ids gathered here limit the checked-journal query to this voucher's own entries.
        DynamicObjectCollection entry = voucher.getDynamicObjectCollection("entries");

        // 批量查询已勾对的凭证分录ID
        Set<Long> voucherEntryIds = entry.stream()
                .map(r -> r.getLong("id"))
                .collect(Collectors.toSet());
        // Finds bank journals already generated from this voucher's entries and marked checked
        // (ischeck = 1). Such entries are skipped so a reconciled journal is not produced again.
        // Only cas_bankjournal is queried, so cash journals play no part in this check.
        QFilter filter = new QFilter("sourcebilltype", "=", "gl_voucher")
                .and("sourcebillid", "=", voucher.getLong("id"))
                .and("sourcebillentryid", "in", voucherEntryIds)
                .and("ischeck", "=", "1");
        DynamicObjectCollection bankJournals = QueryServiceHelper.query("cas_bankjournal",
                "sourcebillentryid",
                filter.toArray());
        Set<Long> checkedVoucherEntryIds = bankJournals.stream()
                .map(v -> v.getLong("sourcebillentryid"))
                .collect(Collectors.toSet());

        // False only when the tracker linked this voucher to more than one distinct source bill.
        // In that case the settlement fields and counterparty name, account and bank are left
        // unset.
        boolean canSetPayeeInfo = isSetPayeeInfo(voucherBills, voucher);
        for (DynamicObject row : entry) {
            // Null means the helper found no cash-management account for the entry, and the entry
            // produces nothing.
            DynamicObject account = getAccount(row);

            if (null != account) {
                JournalInfo journal = new JournalInfo();
                String accountType = account.getDataEntityType().getName();

                // Only bank accounts (bd_accountbanks) and cash accounts (cas_accountcash) go on.
                // Any other account entity skips the entry.
                if ("bd_accountbanks".equals(accountType)) {
                    journal.setAccountBank(account);
                } else if ("cas_accountcash".equals(accountType)) {
                    journal.setAccountCash(account);
                } else {
                    // 暂不支持其他核算维度更新日记账
                    continue;
                }

                // Original-currency amounts decide whether a journal is made and which side it is
                // on. Local amounts only carry over into the journal's local amount.
                BigDecimal debitori = row.getBigDecimal("debitori");
                BigDecimal creditori = row.getBigDecimal("creditori");
                BigDecimal debitLocal = row.getBigDecimal("debitlocal");
                BigDecimal creditLocal = row.getBigDecimal("creditlocal");
                // An entry with zero on both the original debit and the original credit has
                // nothing to book.
                if ((debitori.compareTo(BigDecimal.ZERO) == 0) && (creditori.compareTo(BigDecimal.ZERO) == 0)) {
                    continue;
                }

                // 已存在已勾对日记账的分录跳过
                if (checkedVoucherEntryIds.contains(row.getLong("id"))) {
                    continue;
                }

                // getJournalOrg throws KDBizException from resolveOrgWithoutDelegation when the
                // voucher org is not an enabled bank-roll org, or is frozen in structure view
                // "08". In this path that only skips the entry.
                DynamicObject journalOrg;
                try {
                    journalOrg = getJournalOrg(journal.getAccountBank(), journal.getAccountCash(), org, voucher);
                } catch (KDBizException e) {
                    log.info("getJournalOrg failed: {}", e.getMessage());
                    continue;
                }

                if (null == journalOrg) {
                    log.info("getJournalOrg is null");
                    continue;
                }
                long journalOrgId = journalOrg.getLong("id");
                log.info("journalOrgId is " + journalOrgId);

                // The checks run in a fixed order. The booking-mode result is cached per org, the
                // init/period result per org and voucher; the entry-period check runs for every
                // entry because it depends on the entry's date. Any error skips the entry silently.
                Exception modeError = validateOrgBookingMode(journalOrgId, voucher);
                if (modeError != null) {
                    continue;
                }
                Exception initPeriodError = validateOrgInitAndPeriod(journalOrgId, voucher, isEBizdate);
                if (initPeriodError != null) {
                    continue;
                }
                Exception entryPeriodError = validateEntryPeriod(journalOrgId, voucher, row.getDate("ebizdate"), isEBizdate, entry.indexOf(row) + 1);
                if (entryPeriodError != null) {
                    continue;
                }

                journal.setSourceBillTypeOfSourceBill(voucherSourceEntityName);
                // With ebizdate on, each entry keeps its own business date. Otherwise every
                // journal of the voucher shares the header bizdate.
                journal.setBizDate(isEBizdate ? row.getDate("ebizdate") : voucher.getDate("bizdate"));
                journal.setBookDate(voucher.getDate("bookeddate"));
                journal.setPreparationdate(voucher.getDate("createtime"));
                journal.setPd(pdDate);
                journal.setAvd(avdDate);
                journal.setFeepayer(feepayer);
                journal.setOrg(journalOrg);
                journal.setCurrency(row.getDynamicObject("currency"));
                journal.setDebitAmount(debitori);
                journal.setCreditAmount(creditori);
                journal.setExchangeRate(row.getBigDecimal("localrate"));
                journal.setDescription(row.getString("edescription"));
                journal.setSource(4);
                // A fresh string id per journal, so no two entries of one voucher share a batch
                // number.
                journal.setBatchNo(DBServiceHelper.genStringId());
                // A non-empty flag from the source bill also marks the journal as sync-checked.
                // setValueBySouceBill can set the same mark on its own.
                if (!CasHelper.isEmpty(bankCheckFlag)) {
                    journal.setBankCheckFlag(bankCheckFlag);
                    // 存在勾对标识时，同步勾对标示置为“1”
                    journal.setSynccheck("1");
                }
                BigDecimal amt;
                BigDecimal localAmount;
                // When CasHelper.isEmpty reports the debit empty, the journal is on the credit
                // side (direction 2) and uses the credit amounts. Otherwise it is direction 1 with
                // the debit amounts, even if a credit amount is also present. Example: debit 300,
                // credit 0 gives direction 1 with amount 300.
                if (CasHelper.isEmpty(debitori)) {
                    journal.setDirection(2);
                    amt = creditori;
                    localAmount = creditLocal;
                } else {
                    journal.setDirection(1);
                    amt = debitori;
                    localAmount = debitLocal;
                }
                // 根据凭证的来源单据对银行日记账的值进行补全
                setValueBySouceBill(journal, bill, canSetPayeeInfo);
                // Applied after the source-bill step, so the local amount is the entry's own value
                // whatever that step sets.
                journal.setLocalAmount(localAmount);
                // The journal points back to the voucher and entry as its source. This single path
                // uses the bare billno as source number; the batch path adds the voucher type name
                // in front.
                journal.setSourceBillType("gl_voucher");
                journal.setSourceBillId((Long) voucher.getPkValue());
                journal.setSourceBillEntryId((Long) row.getPkValue());
                journal.setSourceBillNumber(voucher.getString("billno"));
                journal.setBillno(voucher.getString("billno"));

                // The cashier is the current user, built as a DynamicObject that carries only the
                // id. It is rebuilt for every entry here.
                Object userId = RequestContext.get().getUserId();
                DynamicObject user = new DynamicObject(MetadataServiceHelper.getDataEntityType("bos_user"), userId);
                journal.setCashier(user);
                // Each journal gets exactly one line, carrying the same amount and local amount,
                // an empty opposite unit and no fund flow item.
                List<JournalEntryInfo> journalEntrys = new ArrayList();
                JournalEntryInfo journalEntry = new JournalEntryInfo();
                journalEntry.setOppUnit("");
                journalEntry.setAmount(amt);
                journalEntry.setLocalAmount(localAmount);
                journalEntry.setFundFlowItem(null);
                journalEntrys.add(journalEntry);
                journal.setEntry(journalEntrys);

                journals.add(journal);
            }

        }
        return journals;
    }

    public List<JournalInfo> getJournalInfoList(DynamicObjectCollection billColl) {
        return null;
    }

    /**
     * Batch path. It returns voucher id mapped to journals, only for vouchers that produced at
     * least one. Problems go into result under the voucher id. Because put overwrites, a voucher
     * keeps only its last recorded problem, even when some of its entries still produced journals.
     * The whole voucher is recorded as failed when an exception escapes.
     */
    public Map<Long, List<JournalInfo>> getJournalInfoLists(DynamicObjectCollection billColl, Map<Long, Exception> result) {
        DynamicObject bill = null;
        // Loaded source bills, keyed as "sourceBillId_entityName", for example "1001_cas_paybill".
        HashMap<String, DynamicObject> resultMapOfResource = new HashMap(16);
        //凭证ID对应的来源单据键值
        Map<String, Set<String>> resultMapOfResourceCheckFlag = new HashMap(16);
        // Voucher id mapped to the distinct source bill ids from ai_daptracker. isSetPayeeInfo
        // reads it.
        Map<Long, Set<Long>> voucherBills = new HashMap(16);
        List<VoucherSourceBillInfo> voucherSourceBillInfoList = new ArrayList(10);
        // With the validation flag set, the three collections stay empty. Then no bank-check flag,
        // dates or counterparty data come from source bills.
        if (!super.getIsValidata()) {
            resultMapOfResource = getSourceBills(billColl, resultMapOfResourceCheckFlag, voucherBills, voucherSourceBillInfoList);
        }
        boolean isEBizdate = SystemParameterHelper.getBoolean(SystemParameterHelper.getBillParam("gl_voucher", "ebizdate"));
        // Hands the voucher-to-source links to the inherited setter. For agent pay bills these
        // links carry entry ids filled in getSourceBills.
        setVoucherSourceBillInfoList(voucherSourceBillInfoList);
        Set<Long> accountsList = new HashSet();
        Set<String> assgrpsList = new HashSet();
        Set<Long> orgIdSet = new HashSet();
        Set<Long> voucherIds = new HashSet(billColl.size());
        Set<Long> voucherEntryIds = new HashSet<>();
        // A single pass collects org ids, voucher ids, entry ids, account ids and assgrp JSON
        // strings, so the preloads below each run as one batch query.
        for (DynamicObject voucher : billColl) {
            orgIdSet.add(voucher.getDynamicObject("org").getLong("id"));
            DynamicObjectCollection entries = voucher.getDynamicObjectCollection("entries");
            voucherIds.add(voucher.getLong("id"));
            for (DynamicObject entry : entries) {
                voucherEntryIds.add(entry.getLong("id"));

                DynamicObject account = entry.getDynamicObject("account");
                if (null != account) {
                    accountsList.add(account.getLong("id"));
                }
                DynamicObject assgrp = entry.getDynamicObject("assgrp");
                if ((null != assgrp) && (null != assgrp.getString("value"))) {
                    assgrpsList.add(assgrp.getString("value"));
                }
            }
        }
        log.info("accountsList size:{},assgrpsList size:{}",accountsList.size(),assgrpsList.size());
        // Called only for its side effect; the returned value is not used.
        if (accountsList.size() > 0) {
            this.voucherBookHelper.getCachedAccountViewsBatch(accountsList, "bd_accountview");
        }

        HashMap<Long, Exception> resultOfAssgrp = new HashMap();
        if (assgrpsList.size() > 0) {
            //预加载分录上辅助核算数据
            Map<String, Exception> errorMap = this.voucherBookHelper.readBasedatasByEntry(assgrpsList);
            fillErrorData(billColl, orgIdSet, resultOfAssgrp, errorMap);
        }

        // Preloaded only for the vouchers' own orgs. A booking org reached through delegation or
        // the extension point is filled later by the lazy loaders.
        Map<String, Map<String, Object>> systemParamsMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(orgIdSet));

        Map<Long, DynamicObject> orgInitMap = SystemStatusCtrolHelper.loadCashMgtInit(orgIdSet);

        Object userId = RequestContext.get().getUserId();
        DynamicObject user = new DynamicObject(MetadataServiceHelper.getDataEntityType("bos_user"), userId);

        Map<String, String> configMap = JournalSyncHepler.getConfigMap();
        Map<String, String> entryMap = JournalSyncHepler.getEntryMap();
        Map<Long, List<JournalInfo>> voucherJournalsMap = new HashMap();

        Map<Long, Boolean> bankRollOrgIdMap = new HashMap(16);
        Map<Long, String> orgIdNameMap = new HashMap(16);
        if (orgIdSet.size() > 0) {
            // One query brings both the bank-roll flag and the org name. The names are needed
            // because the init check puts them in its messages. The DataSet is closed once the
            // loop has drained it.
            DataSet ds = QueryServiceHelper.queryDataSet("queryOrg", "bos_org", "id,fisbankroll,name", new QFilter[]{new QFilter("id", "in", orgIdSet)}, null);
            while (ds.hasNext()) {
                Row row = ds.next();
                bankRollOrgIdMap.put(row.getLong("id"), row.getBoolean("fisbankroll"));
                //系统参数返回校验结果里需要带出组织名，需要先预加载
                orgIdNameMap.put(row.getLong("id"), row.getString("name"));
            }
            ds.close();
        }

        // 批量查询已勾对的凭证分录ID
        QFilter filter = new QFilter("sourcebilltype", "=", "gl_voucher")
                .and("sourcebillid", "in", voucherIds)
                .and("sourcebillentryid", "in", voucherEntryIds)
                .and("ischeck", "=", "1");
        // Finds, for all vouchers at once, entries that already have a checked bank journal. Those
        // entries are reported when isConsistency is set and never regenerated.
        DynamicObjectCollection bankJournals = QueryServiceHelper.query("cas_bankjournal",
                "sourcebillentryid",
                filter.toArray());
        Set<Long> checkedVoucherEntryIds = bankJournals.stream()
                .map(v -> v.getLong("sourcebillentryid"))
                .collect(Collectors.toSet());

        // Copies the preloaded maps into the lazy caches and clears the per-org result caches from
        // any earlier call.
        initValidationCaches(systemParamsMap, orgInitMap, bankRollOrgIdMap, orgIdNameMap);
        // When true, init and period errors are recorded even with isConsistency off. The other
        // skip reasons still need isConsistency.
        boolean isReturnMsg = ExtendConfigHelper.isReturnVoucherBookMsg();
        // Each voucher has its own try. An exception, including the auxiliary-data error rethrown
        // below, records that voucher in result and discards the journals built so far for it,
        // because the list is only stored after the entry loop.
        for (DynamicObject voucher : billColl) {
            try {
                DynamicObject org = voucher.getDynamicObject("org");
                DynamicObject bookType = voucher.getDynamicObject("booktype");
                // A voucher outside the main book produces nothing. It is reported only in
                // consistency mode.
                if (!this.voucherBookHelper.isMainBookType(bookType)) {
                    if (super.isConsistency) {
                        String error = String.format(ResManager.loadKDString("凭证不属于主账簿：%s。", "VoucherBookJournalBuilder_0", "fi-cas-business", new Object[0]), voucher.getLong("id"));
                        result.put((Long) voucher.getPkValue(), new KDBizException(error));
                    }
                } else {
                    String bankCheckFlag = "";
                    Date avdDate = null;
                    Date pdDate = null;
                    String feepayer = "";
                    String voucherIdStr = voucher.getString("id");
                    // Gathers a bank-check flag from every source bill linked to this voucher.
                    // Each bill gives either its configured header field or its joined entry
                    // flags. Distinct non-empty values are joined with commas in HashSet order.
                    // Example: two pay bills flagged A and B give "A,B" or "B,A".
                    Set<String> sourceIdList = resultMapOfResourceCheckFlag.get(voucherIdStr);
                    if (null != sourceIdList) {
                        Set<String> bankcheckSet = new HashSet<>(sourceIdList.size());
                        for (String sourceIdStr : sourceIdList) {
                            DynamicObject resourceDy = resultMapOfResource.get(sourceIdStr);
                            if (null != resourceDy) {
                                String entityName = resourceDy.getDataEntityType().getName();
                                String bankcheckStr;
                                if (configMap.containsKey(entityName)) {
                                    String value = configMap.get(entityName);
                                    bankcheckStr = resourceDy.getString(value);
                                } else {
                                    if (entryMap.containsKey(entityName)) {
                                        bankcheckStr = joinEntryBankCheckFlags(resourceDy);
                                    } else {
                                        bankcheckStr = null;
                                    }
                                }
                                if (EmptyUtil.isNoEmpty(bankcheckStr)) {
                                    bankcheckSet.add(bankcheckStr);
                                }
                            }
                        }
                        bankCheckFlag = bankcheckSet.stream().filter(EmptyUtil::isNoEmpty).collect(Collectors.joining(","));
                    }
                    String voucherSourceEntityName = "";
                    DynamicObject voucherSourceBill = voucher.getDynamicObject("sourcebilltype");
                    if (voucherSourceBill != null) {
                        voucherSourceEntityName = voucherSourceBill.getString("number");
                    }
                    // The header source is looked up by the voucher's sourcebill id and source
                    // type number, in the same key format as getSourceBills. A missing key leaves
                    // bill null for this voucher.
                    if (!super.getIsValidata()) {
                        String keyString = voucher.getString("sourcebill") + "_" + voucherSourceEntityName;
                        bill = resultMapOfResource.get(keyString);
                    }
                    // Here the bill supplies only dates and fee payer. The bank-check flag already
                    // came from the aggregation across all linked bills above.
                    if (bill != null) {
                        if (configMap.containsKey(bill.getDataEntityType().getName())) {
                            String entityName = bill.getDataEntityType().getName();
                            if ("cas_paybill".equals(entityName)) {
                                pdDate = bill.getDate("paydate");
                                avdDate = bill.getDate("expectdate");
                                feepayer = bill.getString("feepayer");
                            }
                            if ("cas_agentpaybill".equals(entityName)) {
                                pdDate = bill.getDate("paytime");
                            }
                        }
                    }
                    DynamicObjectCollection entry = voucher.getDynamicObjectCollection("entries");
                    // Auxiliary-data errors found during preloading fail the whole voucher through
                    // the outer catch.
                    Exception exp = resultOfAssgrp.get(voucher.getLong("id"));
                    if (exp != null) {
                        throw exp;
                    }
                    List<JournalInfo> journals = new ArrayList<>();
                    boolean canSetPayeeInfo = isSetPayeeInfo(voucherBills, voucher);
                    for (int i = 0; i < entry.size(); i++) {
                        DynamicObject row = entry.get(i);
                        // The batch path resolves accounts with the helper's getCasAccounts. The
                        // single path uses getCasAccount.
                        DynamicObject account = getAccounts(row);
                        if (null == account) {
                            if (super.isConsistency) {
                                // The entry number in messages is 1-based (i + 1), so the first
                                // entry reads as 1.
                                String error = ResManager.loadKDString("凭证ID%1$s凭证第%2$s分录，核算维度不是银行账户或者现金账户。", "VoucherBookJournalBuilder_2", "fi-cas-business", new Object[]{voucher.getLong("id"), i + 1});
                                result.put((Long) voucher.getPkValue(), new KDBizException(error));
                            }
                        } else {
                            // Entries that already have a checked bank journal are reported, not
                            // rebuilt.
                            if (checkedVoucherEntryIds.contains(row.getLong("id"))) {
                                if (super.isConsistency) {
                                    String error = ResManager.loadKDString("凭证ID%1$s凭证第%2$s分录，存在已勾对的日记账。", "VoucherBookJournalBuilder_19", "fi-cas-business", new Object[]{voucher.getLong("id"), i + 1});
                                    result.put((Long) voucher.getPkValue(), new KDBizException(error));
                                }

                            } else {
                                JournalInfo journal = new JournalInfo();
                                String accountType = account.getDataEntityType().getName();
                                if ("bd_accountbanks".equals(accountType)) {
                                    journal.setAccountBank(account);
                                } else if ("cas_accountcash".equals(accountType)) {
                                    journal.setAccountCash(account);
                                } else {
                                    if (super.isConsistency) {
                                        String error = ResManager.loadKDString("凭证ID%1$s凭证第%2$s分录，类别不是银行账户和现金账户。", "VoucherBookJournalBuilder_8", "fi-cas-business", new Object[]{voucher.getLong("id"), i + 1});
                                        result.put((Long) voucher.getPkValue(), new KDBizException(error));
                                    }
                                    continue;
                                }
                                BigDecimal debitori = row.getBigDecimal("debitori");
                                BigDecimal creditori = row.getBigDecimal("creditori");
                                BigDecimal debitLocal = row.getBigDecimal("debitlocal");
                                BigDecimal creditLocal = row.getBigDecimal("creditlocal");
                                // Zero on both original sides is reported in consistency mode and
                                // produces no journal.
                                if ((debitori.compareTo(BigDecimal.ZERO) == 0) && (creditori.compareTo(BigDecimal.ZERO) == 0)) {
                                    if (super.isConsistency) {
                                        String error = String.format(ResManager.loadKDString("凭证ID%1$s%2$s%3$s", "VoucherBookJournalBuilder_16", "fi-cas-business", new Object[0]), voucher.getLong("id"), String.format(ResManager.loadKDString("凭证第%s", "VoucherBookJournalBuilder_1_2", "fi-cas-business", new Object[0]), i + 1), ResManager.loadKDString("分录，借贷方金额为0", "VoucherBookJournalBuilder_10", "fi-cas-business", new Object[0]));
                                        result.put((Long) voucher.getPkValue(), new KDBizException(error));
                                    }
                                }else {
                                    // Batch-only rule. The bank account's bank is loaded from
                                    // bd_finorginfo with its bank_cate. When
                                    // VisibleVirtualAcctHelper.checkVirtualAcct accepts that
                                    // category id, the entry makes no journal.
                                    DynamicObject bankAcct = journal.getAccountBank();
                                    if (CasHelper.isNotEmpty(bankAcct)) {
                                        DynamicObject bank = bankAcct.getDynamicObject("bank");
                                        DynamicObject bankLoad = BusinessDataServiceHelper.loadSingleFromCache(bank.getPkValue(), "bd_finorginfo", "bank_cate");
                                        DynamicObject bankCate = bankLoad.getDynamicObject("bank_cate");
                                        if (CasHelper.isNotEmpty(bankCate)) {
                                            Long id = (Long) bankCate.getPkValue();
                                            if (CasHelper.isNotEmpty(id) && VisibleVirtualAcctHelper.checkVirtualAcct(id)) {
                                                //虚拟银行不登记日记账
                                                if (super.isConsistency) {
                                                    String error = String.format(ResManager.loadKDString("凭证ID %s :虚拟银行不登记日记账！",
                                                            "VoucherBookJournalBuilder_1_1", "fi-cas-business", new Object[0]), voucher.getLong("id"));
                                                    result.put((Long) voucher.getPkValue(), new KDBizException(error));
                                                }
                                                continue;
                                            }
                                        }
                                    }
                                    DynamicObject journalOrg;
                                    try {
                                        // A failed org resolution is logged at error level with
                                        // the 1-based entry number, and goes to result only in
                                        // consistency mode.
                                        journalOrg = getJournalOrg(journal.getAccountBank(), journal.getAccountCash(), org, voucher);
                                    } catch (KDBizException e) {
                                        log.error("getJournalOrg failed for voucher {}, entry {}: {}",
                                                voucher.getLong("id"), i + 1, e.getMessage());
                                        if (super.isConsistency) {
                                            result.put((Long) voucher.getPkValue(), e);
                                        }
                                        continue;
                                    }
                                    // A null booking org skips the entry with only an info log,
                                    // even in consistency mode.
                                    if (EmptyUtil.isEmpty(journalOrg)) {
                                        log.info("getJournalOrg is null");
                                    } else {
                                        long journalOrgId = journalOrg.getLong("id");
                                        log.info("journalOrgId is " + journalOrgId);
                                        // Booking-mode errors are cached per org, so every entry
                                        // booked to the same org gets the same answer without
                                        // querying again.
                                        Exception modeError = validateOrgBookingMode(journalOrgId, voucher);
                                        if (modeError != null) {
                                            if (super.isConsistency) {
                                                result.put((Long) voucher.getPkValue(), modeError);
                                            }
                                            continue;
                                        }
                                        // Init and period errors are reported when either
                                        // isReturnMsg or isConsistency is on.
                                        Exception initPeriodError = validateOrgInitAndPeriod(journalOrgId, voucher, isEBizdate);
                                        if (initPeriodError != null) {
                                            if (isReturnMsg || super.isConsistency) {
                                                result.put((Long) voucher.getPkValue(), initPeriodError);
                                            }
                                            continue;
                                        }
                                        // The per-entry date check runs only in the case that
                                        // validateOrgInitAndPeriod left unchecked. Its error is
                                        // reported only in consistency mode.
                                        Exception entryPeriodError = validateEntryPeriod(journalOrgId, voucher, row.getDate("ebizdate"), isEBizdate, i + 1);
                                        if (entryPeriodError != null) {
                                            if (super.isConsistency) {
                                                result.put((Long) voucher.getPkValue(), entryPeriodError);
                                            }
                                        } else {
                                            journal.setSourceBillTypeOfSourceBill(voucherSourceEntityName);
                                            journal.setBizDate(isEBizdate ? row.getDate("ebizdate") : voucher.getDate("bizdate"));
                                            journal.setBookDate(voucher.getDate("bookeddate"));
                                            journal.setPreparationdate(voucher.getDate("createtime"));
                                            journal.setPd(pdDate);
                                            journal.setAvd(avdDate);
                                            journal.setFeepayer(feepayer);

                                            journal.setOrg(journalOrg);
                                            journal.setCurrency(row.getDynamicObject("currency"));
                                            journal.setDebitAmount(debitori);
                                            journal.setCreditAmount(creditori);
                                            journal.setExchangeRate(row.getBigDecimal("localrate"));
                                            journal.setDescription(row.getString("edescription"));
                                            journal.setSource(4);
                                            journal.setBatchNo(DBServiceHelper.genStringId());
                                            if (!CasHelper.isEmpty(bankCheckFlag)) {
                                                journal.setBankCheckFlag(bankCheckFlag);
                                                journal.setSynccheck("1");
                                            }
                                            BigDecimal amt;
                                            BigDecimal localAmount;
                                            if (CasHelper.isEmpty(debitori)) {
                                                journal.setDirection(2);
                                                amt = creditori;
                                                localAmount = creditLocal;
                                            } else {
                                                journal.setDirection(1);
                                                amt = debitori;
                                                localAmount = debitLocal;
                                            }
                                            setValueBySouceBill(journal, bill, canSetPayeeInfo);
                                            journal.setLocalAmount(localAmount);
                                            journal.setSourceBillType("gl_voucher");
                                            journal.setSourceBillId((Long) voucher.getPkValue());
                                            journal.setSourceBillEntryId((Long) row.getPkValue());
                                            // Source number is the voucher type name, a space,
                                            // then billno. The single-voucher path uses billno
                                            // alone.
                                            journal.setSourceBillNumber(voucher.getDynamicObject("vouchertype").getString("name") + " " + voucher.getString("billno"));
                                            journal.setBillno(voucher.getString("billno"));
                                            // One user object, built before the loop, is shared by
                                            // every journal in this call.
                                            journal.setCashier(user);
                                            List<JournalEntryInfo> journalEntrys = new ArrayList();
                                            JournalEntryInfo journalEntry = new JournalEntryInfo();
                                            journalEntry.setOppUnit("");
                                            journalEntry.setAmount(amt);
                                            journalEntry.setLocalAmount(localAmount);
                                            journalEntry.setFundFlowItem(null);
                                            journalEntrys.add(journalEntry);
                                            journal.setEntry(journalEntrys);
                                            journals.add(journal);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Vouchers where every entry was skipped are left out of the returned map, so
                    // callers must look in result for the reasons.
                    if (EmptyUtil.isNoEmpty(journals)) {
                        voucherJournalsMap.put(voucher.getLong("id"), journals);
                    }
                }
            } catch (Exception e) {
                log.error("getJournalInfoLists process error", e);
                // Stores the raw exception. Any earlier message recorded for this voucher is
                // replaced.
                result.put((Long) voucher.getPkValue(), e);
            }
        }
        return voucherJournalsMap;
    }

    /**
     * Returns true unless the tracker linked the voucher to two or more distinct source bills.
     * Example: source ids {10, 11} give false; {10}, or no tracker rows at all, give true.
     */
    private boolean isSetPayeeInfo(Map<Long, Set<Long>> voucherBills, DynamicObject voucher) {
        boolean setPayeeInfo = true;
        //凭证对应多张来源单据时不设置收付款人信息
        Set<Long> sourceIds = voucherBills.get(voucher.getLong("id"));
        if (voucherBills.size() != 0 && (sourceIds != null)) {
            if (sourceIds.size() > 1) {
                setPayeeInfo = false;
            }
            return setPayeeInfo;
        }
        return setPayeeInfo;
    }

    /**
     * Single-path account lookup through the helper's getCasAccount. A null result skips the
     * entry.
     */
    private DynamicObject getAccount(DynamicObject voucherEntryRow) {
        return this.voucherBookHelper.getCasAccount(voucherEntryRow);
    }

    /**
     * Reads tracker rows for this voucher whose billtype equals the voucher's source type number,
     * and records all of them in voucherBills. A bill is returned only when exactly one row
     * matches. Entry-map entities load their entry bank flags. Other entities need a field list
     * from getFields and load fixed header columns, those fields and the type's date columns.
     */
    private DynamicObject getSourceBill(Object voucherId, DynamicObject sourceType, Map<Long, Set<Long>> voucherBills) {
        if ((voucherId != null) && (sourceType != null)) {
            String entityName = sourceType.getString("number");
            if (CasHelper.isEmpty(entityName)) {
                return null;
            }
            QFilter filter = new QFilter("voucherid", "=", voucherId).and(new QFilter("billtype", "=", entityName));
            DynamicObjectCollection vouchersDaps = QueryServiceHelper.query("ai_daptracker", "sourcebillid,voucherid,billtype", new QFilter[]{filter});
            setVoucherSourceBills(voucherBills, vouchersDaps);

            // Zero rows, or several rows (for example a voucher built from two pay bills), give no
            // bill. voucherBills already holds every id, so isSetPayeeInfo can still see the
            // multiple sources.
            if ((vouchersDaps == null) || (vouchersDaps.size() != 1)) {
                return null;
            }
            String sourceBillId = vouchersDaps.get(0).getString("sourcebillid");

            // Entities listed in the entry map keep their flags on entry rows. Only the id and
            // those flags are loaded for them, so they give no dates or counterparty data.
            if (JournalSyncHepler.getEntryMap().containsKey(entityName) && !CasHelper.isEmpty(sourceBillId)) {
                return BusinessDataServiceHelper.loadSingle(Long.parseLong(sourceBillId), entityName, "id,entrys.id,entrys.bankcheckflag");
            }

            String fields = JournalSyncHepler.getFields().get(entityName);
            if ((CasHelper.isEmpty(fields)) || (CasHelper.isEmpty(sourceBillId))) {
                return null;
            }

            // The configured fields are appended directly after acttradedate with no separator
            // added here. The date columns from getSourceDateFields bring their own leading comma.
            return BusinessDataServiceHelper.loadSingle(Long.parseLong(sourceBillId), entityName, "id,bankcheckflag_tag,bankCheckFlag,acttradedate" + fields + getSourceDateFields(entityName));
        }
        return null;
    }

    /**
     * Groups tracker rows into voucher id mapped to the set of source bill ids, creating each set
     * on first sight. Repeated rows for the same bill collapse into one id.
     */
    private void setVoucherSourceBills(Map<Long, Set<Long>> voucherBills, DynamicObjectCollection vouchersDaps) {
        for (DynamicObject voucher : vouchersDaps) {
            Long vId = voucher.getLong("voucherid");
            Long sId = voucher.getLong("sourcebillid");
            Set<Long> sIds = voucherBills.get(vId);
            if (sIds == null) {
                sIds = new HashSet(4);
                voucherBills.put(vId, sIds);
            }
            sIds.add(sId);
        }
    }

    /**
     * Extra date columns to select for each source type. Each begins with a comma so it can be
     * appended to a select list. Other types add nothing.
     */
    private String getSourceDateFields(String entityName) {
        String dateFields = "";
        switch (entityName) {
            case "cas_paybill":
                dateFields = ",paydate,expectdate";
                break;
            case "cas_recbill":
                dateFields = ",payeedate";
                break;
            case "cas_agentpaybill":
                dateFields = ",paytime";
                break;
            case "cas_exchangebill":
                dateFields = ",exchangedate";
                break;
            default:
                break;
        }
        return dateFields;
    }

    /**
     * Does nothing for a null bill. Otherwise it marks sync-check when
     * JournalSyncHepler.isCommitbe is false, and copies settlement data only when payee info is
     * allowed. Counterparty data goes through setOppBySourceBill, which checks the flag itself but
     * always sets the trace date.
     */
    public void setValueBySouceBill(JournalInfo journal, DynamicObject bill, boolean canSetPayeeInfo) {
        if (bill == null) {
            log.info("bill is null");
            return;
        }
        String billType = bill.getDataEntityType().getName();
        if (!JournalSyncHepler.isCommitbe(bill, billType)) {
            // isCommitbe 为否时，同步勾对标示置为“1”
            journal.setSynccheck("1");
        }
        if (canSetPayeeInfo) {
            setSettlementTypeBySouceBill(journal, bill, billType);
        }
        setOppBySourceBill(bill, journal, billType, canSetPayeeInfo);
    }

    /**
     * Only pay, receipt and agent pay bills carry settlement data. Type and number are copied only
     * when non-empty, so existing journal values are not cleared.
     */
    public void setSettlementTypeBySouceBill(JournalInfo journal, DynamicObject bill, String billType) {
        if (("cas_paybill".equals(billType)) || ("cas_recbill".equals(billType)) || ("cas_agentpaybill".equals(billType))) {
            if (EmptyUtil.isNoEmpty(bill.getDynamicObject("settletype"))) {
                journal.setSettlementType(bill.getDynamicObject("settletype"));
            }
            if (EmptyUtil.isNoEmpty(bill.getString("settletnumber"))) {
                journal.setSettlementNumber(bill.getString("settletnumber"));
            }
        }
    }

    /**
     * Works only for types that have a field config. Direction 1 (the debit side) on a pay bill
     * takes the payer side as counterparty; direction 2 takes the payee. On a receipt bill,
     * direction 2 takes the bill's own account side and the other direction takes the payer
     * fields. The trace date comes from acttradedate however canSetPayeeInfo is set.
     */
    public static void setOppBySourceBill(DynamicObject info, JournalInfo journal, String billType, boolean canSetPayeeInfo) {
        if (JournalSyncHepler.getFields().containsKey(billType)) {
            int direction = journal.getDirection();
            log.info("setOppBySourceBill is start billid:{} billType :{}, direction is:{}", info.getPkValue(), billType, direction);
            switch (billType) {
                case "cas_paybill":
                    if (1 == direction) {
                        // 收入方向取付款单的付款账户信息
                        DynamicObject payerAcctBank = info.getDynamicObject("payeracctbank");
                        // A cash account number takes precedence over the bank account number when
                        // the pay bill has both. With neither, the opposite account number is an
                        // empty string.
                        DynamicObject accountCash = info.getDynamicObject("payeracctcash");
                        String payerAcctNumber = "";
                        if (accountCash != null) {
                            payerAcctNumber = accountCash.getString("number");
                        } else if (payerAcctBank != null) {
                            payerAcctNumber = payerAcctBank.getString("bankaccountnumber");
                        }
                        if (canSetPayeeInfo) {
                            journal.setOppUnit(info.getDynamicObject("org").getString("name"));
                            journal.setOppAcctNumber(payerAcctNumber);
                            DynamicObject payerBank = info.getDynamicObject("payerbank");
                            if (payerBank != null) {
                                journal.setOppBank(payerBank.getLocaleString("name").getLocaleValue());
                            }
                        }
                    } else if (canSetPayeeInfo) {
                        // 付款单 取收款人
                        journal.setOppUnit(info.getString("payeename"));
                        journal.setOppAcctNumber(info.getString("payeebanknum"));
                        DynamicObject payeeBank = info.getDynamicObject("payeebank");
                        if (payeeBank != null) {
                            journal.setOppBank(payeeBank.getLocaleString("name").getLocaleValue());
                        } else {
                            journal.setOppBank(info.getString("payeebankname"));
                        }
                    }
                    // Set outside the canSetPayeeInfo branches, so vouchers with several source
                    // bills still get a trace date.
                    journal.setTraceDate(info.getDate("acttradedate"));
                    break;
                case "cas_recbill":
                    if (2 == direction) {
                        // The settlement type decides which account applies. A cash settlement
                        // uses the cash account number, any other uses the bank account number,
                        // and an empty string is kept when the chosen one is missing.
                        boolean isCash = BaseDataHelper.isSettleTypeCash(info.getDynamicObject("settletype"));
                        DynamicObject accountBank = info.getDynamicObject("accountbank");
                        DynamicObject accountCash = info.getDynamicObject("accountcash");
                        String accountNumber = "";
                        if (isCash && accountCash != null) {
                            accountNumber = accountCash.getString("number");
                        } else if (!isCash && accountBank != null) {
                            accountNumber = accountBank.getString("bankaccountnumber");
                        }
                        if (canSetPayeeInfo) {
                            journal.setOppUnit(info.getDynamicObject("org").getString("name"));
                            journal.setOppAcctNumber(accountNumber);
                            DynamicObject payeeBank = info.getDynamicObject("payeebank");
                            if (payeeBank != null) {
                                journal.setOppBank(payeeBank.getLocaleString("name").getLocaleValue());
                            }
                        }
                    } else if (canSetPayeeInfo) {
                        journal.setOppUnit(info.getString("payername"));
                        journal.setOppAcctNumber(info.getString("payeracctbanknum"));
                        // The payer bank here is read with a plain getString on name, not the
                        // locale name used for the other banks. When it is absent, the free-text
                        // payerbankname is used.
                        DynamicObject payerBank = info.getDynamicObject("f7_payerbank");
                        if (payerBank != null) {
                            journal.setOppBank(payerBank.getString("name"));
                        } else {
                            journal.setOppBank(info.getString("payerbankname"));
                        }
                    }
                    journal.setTraceDate(info.getDate("acttradedate"));
                    break;

                case "cas_agentpaybill":
                    journal.setTraceDate(info.getDate("acttradedate"));
                    break;

                case "cas_exchangebill":
                    journal.setTraceDate(info.getDate("acttradedate"));
                    break;
                default:
            }
        }
    }

    /**
     * Batch source loading. One tracker query by voucher id only, with no billtype filter unlike
     * the single path, fills voucherBills, the voucher-source links, and voucher id string mapped
     * to "sourceId_type" keys. Source ids are grouped by type, and each handled type is loaded in
     * one query into the returned map.
     */
    private HashMap<String, DynamicObject> getSourceBills(DynamicObjectCollection vouchers,
                                                          Map<String, Set<String>> resultMapOfResourceCheckFlag, Map<Long, Set<Long>> voucherBills,
                                                          List<VoucherSourceBillInfo> voucherSourceBillInfoList) {
        HashMap<String, DynamicObject> resultMapOfResource = new HashMap();
        Map<String, String> entryFieldMap = JournalSyncHepler.getEntryMap();
        Set<Object> voucherIds = vouchers.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        // Vouchers without a source bill type, such as manual ones, add no type.
        List<DynamicObject> sourceTypes = vouchers.stream().map(e -> e.getDynamicObject("sourcebilltype"))
                .filter(Objects::nonNull).collect(Collectors.toList());
        if ((voucherIds != null) && (sourceTypes != null)) {
            List<String> entityNames = sourceTypes.stream().map(e -> e.getString("number")).collect(Collectors.toList());
            if (CasHelper.isEmpty(entityNames)) {
                return resultMapOfResource;
            }
            QFilter filter = new QFilter("voucherid", "in", voucherIds);
            DynamicObjectCollection vouchersDaps = QueryServiceHelper.query("ai_daptracker", "sourcebillid,voucherid,billtype", new QFilter[]{filter});
            setVoucherSourceBills(voucherBills, vouchersDaps);

            // Groups rows by voucher id as a string, matching the voucher.getPkValue().toString()
            // lookup below.
            Map<String, List<DynamicObject>> resultIdMap = vouchersDaps.stream().collect(Collectors.groupingBy(e -> e.getString("voucherid")));
            Map<String, Set<Long>> entryNameBillsMap = new HashMap();
            for (DynamicObject voucher : vouchers) {
                String voucherIdStr = voucher.getPkValue().toString();
                Long vouchId = voucher.getLong("id");
                List<DynamicObject> dynamicObjectList = resultIdMap.get(voucherIdStr);
                if ((dynamicObjectList != null) && (!dynamicObjectList.isEmpty())) {
                    for (DynamicObject dapDy : dynamicObjectList) {
                        Long sourceBillId = dapDy.getLong("sourcebillid");
                        String entryNameStr = dapDy.getString("billtype");
                        String fields = JournalSyncHepler.getFields().get(entryNameStr);

                        // Links are recorded for every non-empty source id, even for types that
                        // are never loaded.
                        if (CasHelper.isNotEmpty(sourceBillId)) {
                            voucherRelateSource(voucherSourceBillInfoList, vouchId, sourceBillId, entryNameStr);
                        }
                        // Skips types that have neither a field config nor an entry-map listing,
                        // and rows without a source id. Such sources add no check-flag key and are
                        // not loaded.
                        if (((CasHelper.isEmpty(fields)) && (!entryFieldMap.containsKey(entryNameStr)))
                                || (CasHelper.isEmpty(sourceBillId))) {
                            continue;
                        }
                        Set<Long> srcBillIds = entryNameBillsMap.get(entryNameStr);
                        if (srcBillIds != null) {
                            srcBillIds.add(sourceBillId);
                        } else {
                            Set<Long> ids = new HashSet<>();
                            ids.add(sourceBillId);
                            entryNameBillsMap.put(entryNameStr, ids);
                        }
                        // Key format shared with putSrcBill and loadTransBillSourceBills: source
                        // 1001 of cas_paybill becomes "1001_cas_paybill".
                        String keyStr = sourceBillId + "_" + entryNameStr;
                        Set<String> keyStrs = resultMapOfResourceCheckFlag.get(voucherIdStr);
                        if (null != keyStrs) {
                            keyStrs.add(keyStr);
                        } else {
                            Set<String> keys = new HashSet<>(16);
                            keys.add(keyStr);
                            resultMapOfResourceCheckFlag.put(voucherIdStr, keys);
                        }
                    }
                }
            }

            // Each handled type is loaded with its own fixed column list plus configured fields
            // and dates. A type that passes the filter above but has no branch here keeps its
            // check-flag keys with no loaded bill, so it adds no flag.
            if (entryNameBillsMap.size() > 0) {
                if (entryNameBillsMap.containsKey("cas_paybill"))
                    putSrcBill("cas_paybill", "id,bankcheckflag_tag,bankCheckFlag,org,payeracctbank,payeracctcash,payerbank,settletype,acttradedate", entryNameBillsMap, resultMapOfResource);
                if (entryNameBillsMap.containsKey("cas_recbill"))
                    putSrcBill("cas_recbill", "id,bankcheckflag_tag,bankCheckFlag,org,payeebank,accountbank,accountcash,settletype,acttradedate", entryNameBillsMap, resultMapOfResource);
                if (entryNameBillsMap.containsKey("cas_agentpaybill")) {
                    //加载代发单，并把其分录ID补充到对应凭证的来源单据信息中
                    putSrcBill("cas_agentpaybill", "id,bankcheckflag_tag,bankCheckFlag,acttradedate, entry", entryNameBillsMap, resultMapOfResource);
                    // For every loaded agent pay bill, its entry ids are added to the entry-id set
                    // of every agent-pay link that lists this bill. voucherRelateSource creates
                    // those sets empty.
                    for (Map.Entry<String, DynamicObject> result : resultMapOfResource.entrySet()) {
                        String keyStr = result.getKey();
                        if (!keyStr.contains("cas_agentpaybill")) {
                            continue;
                        }
                        DynamicObject value = result.getValue();
                        Long sourceId = value.getLong("id");
                        Set<Long> entryIds = value.getDynamicObjectCollection("entry").stream().map(row -> row.getLong("id"))
                                .collect(Collectors.toSet());
                        for (VoucherSourceBillInfo vsbi : voucherSourceBillInfoList) {
                            String sourceName = vsbi.getSourceName();
                            if (!"cas_agentpaybill".equals(sourceName)) {
                                continue;
                            }
                            Map<Long, Set<Long>> sourceEntryIds = vsbi.getSourceEntryIds();
                            if (sourceEntryIds == null) {
                                continue;
                            }
                            Set<Long> sourceIdSet = vsbi.getSourceIds();
                            if ((sourceIdSet != null) && (sourceIdSet.contains(sourceId))) {
                                if (sourceEntryIds.get(sourceId) != null) {
                                    sourceEntryIds.get(sourceId).addAll(entryIds);
                                }
                            }
                        }
                    }
                }
                if (entryNameBillsMap.containsKey("cas_exchangebill"))
                    putSrcBill("cas_exchangebill", "id,bankcheckflag_tag,bankCheckFlag,acttradedate", entryNameBillsMap, resultMapOfResource);
                if (entryNameBillsMap.containsKey("fca_transupbill"))
                    loadTransBillSourceBills("fca_transupbill", entryNameBillsMap, resultMapOfResource);
                if (entryNameBillsMap.containsKey("fca_transdownbill"))
                    loadTransBillSourceBills("fca_transdownbill", entryNameBillsMap, resultMapOfResource);
            }
            return resultMapOfResource;
        }
        return resultMapOfResource;
    }

    /**
     * Looks up the voucher's existing link with indexOf on a probe built from the voucher id, or
     * creates a new one. The source name stored on a new link is the billtype of the first tracker
     * row met for that voucher. Each call puts a fresh empty entry-id set for the source id,
     * replacing any set stored earlier for it.
     */
    private void voucherRelateSource(List<VoucherSourceBillInfo> voucherSourceBillInfoList, Long vouchId, Long sourceBillId, String entryNameStr) {
        int index = voucherSourceBillInfoList.indexOf(new VoucherSourceBillInfo(vouchId));
        Set<Long> sourceIds = null;
        Map<Long, Set<Long>> sourceEntryIds = null;
        if (index >= 0) {
            VoucherSourceBillInfo voucherSourceBillInfo = voucherSourceBillInfoList.get(index);
            sourceIds = voucherSourceBillInfo.getSourceIds();
            sourceEntryIds = voucherSourceBillInfo.getSourceEntryIds();
        } else {
            sourceIds = new HashSet(16);
            sourceEntryIds = new HashMap(16);
            VoucherSourceBillInfo voucherSourceBillInfo = new VoucherSourceBillInfo(vouchId, entryNameStr, sourceIds, sourceEntryIds);
            voucherSourceBillInfoList.add(voucherSourceBillInfo);
        }
        sourceIds.add(sourceBillId);
        sourceEntryIds.put(sourceBillId, new HashSet(16));
    }

    /**
     * Loads all bills of one type in a single query and keys them as "id_type". Each id is loaded
     * once, so toMap never meets a duplicate key.
     */
    private void putSrcBill(String entryNameStr, String selectField, Map<String, Set<Long>> entryNameBillsMap, HashMap<String, DynamicObject> resultMapOfResource) {
        String fields = JournalSyncHepler.getFields().get(entryNameStr);
        QFilter qFilter = new QFilter("id", "in", entryNameBillsMap.get(entryNameStr));
        DynamicObject[] bills = BusinessDataServiceHelper.load(entryNameStr, selectField + fields + getSourceDateFields(entryNameStr), new QFilter[]{qFilter});
        Map<String, DynamicObject> billData = Arrays.stream(bills).collect(Collectors.toMap(e -> e.getLong("id") + "_" + entryNameStr, e -> e));
        resultMapOfResource.putAll(billData);
    }

    /**
     * Transfer bills keep bank flags on entries, so only the id and entry flags are loaded.
     * Neither the field config nor date columns apply.
     */
    private void loadTransBillSourceBills(String entityName, Map<String, Set<Long>> entryNameBillsMap, HashMap<String, DynamicObject> resultMapOfResource) {
        QFilter qFilter = new QFilter("id", "in", entryNameBillsMap.get(entityName));
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityName,
                "id,entrys.id,entrys.bankcheckflag", new QFilter[]{qFilter});
        Map<String, DynamicObject> billData = Arrays.stream(bills)
                .collect(Collectors.toMap(
                        e -> e.getLong("id") + "_" + entityName,
                        e -> e
                ));
        resultMapOfResource.putAll(billData);
    }

    /**
     * Joins the distinct non-empty entry flags in entry order. Example: entries X, empty, X, Y
     * give "X,Y". Missing or empty entries give "".
     */
    private String joinEntryBankCheckFlags(DynamicObject bill) {
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entrys");
        if ((entries == null) || (entries.isEmpty())) {
            return "";
        }
        Set<String> flags = new LinkedHashSet();
        for (DynamicObject entry : entries) {
            String flag = entry.getString("bankcheckflag");
            if (!CasHelper.isEmpty(flag)) {
                flags.add(flag);
            }
        }
        return flags.isEmpty() ? "" : String.join(",", flags);
    }

    /**
     * Clears the three result caches and copies each seed map. Lazy additions therefore
     * never change the caller's maps, and a call never sees org results from an earlier call.
     */
    private void initValidationCaches(Map<String, Map<String, Object>> systemParamsMap, Map<Long, DynamicObject> orgInitMap, Map<Long, Boolean> bankRollOrgIdMap, Map<Long, String> orgIdNameMap) {
        this.orgBookingModeCache = new HashMap();
        this.orgInitPeriodCache = new HashMap();
        this.entrustOrgCache = new HashMap();
        this.lazySystemParamsMap = new HashMap(systemParamsMap);
        this.lazyOrgInitMap = new HashMap(orgInitMap);
        this.lazyBankRollMap = new HashMap(bankRollOrgIdMap);
        this.lazyOrgNameMap = new HashMap(orgIdNameMap);
    }

    /**
     * Fetches parameters for an org missing from the preload and caches a null for an unknown org,
     * so it is queried only once. A null result makes validateOrgLevel fail, which is why
     * validateOrgBookingMode can read the map without a null check.
     */
    private Map<String, Object> getLazySystemParams(long orgId) {
        String orgIdStr = String.valueOf(orgId);
        if (!this.lazySystemParamsMap.containsKey(orgIdStr)) {
            Map<String, Map<String, Object>> params = SystemParameterHelper.getSystemParamsByOrgIds(Collections.singletonList(orgId));
            if (params != null && params.containsKey(orgIdStr)) {
                this.lazySystemParamsMap.put(orgIdStr, params.get(orgIdStr));
            } else {
                this.lazySystemParamsMap.put(orgIdStr, null);
            }
        }
        return this.lazySystemParamsMap.get(orgIdStr);
    }

    /**
     * Loads cash-management init data for a single org on first use. It caches null when nothing
     * is found.
     */
    private DynamicObject getLazyOrgInit(long orgId) {
        if (!this.lazyOrgInitMap.containsKey(orgId)) {
            Map<Long, DynamicObject> initMap = SystemStatusCtrolHelper.loadCashMgtInit(Collections.singleton(orgId));
            this.lazyOrgInitMap.put(orgId, initMap != null ? initMap.get(orgId) : null);
        }
        return this.lazyOrgInitMap.get(orgId);
    }

    /**
     * Loads the org on first use, caching its bank-roll flag and, when absent, its name. An org
     * that cannot be loaded is cached as not bank-roll, so validateOrgLevel rejects it.
     */
    private boolean getLazyBankRoll(long orgId) {
        if (!this.lazyBankRollMap.containsKey(orgId)) {
            DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "id,fisbankroll,name");
            if (orgObj != null) {
                this.lazyBankRollMap.put(orgId, orgObj.getBoolean("fisbankroll"));
                if (!this.lazyOrgNameMap.containsKey(orgId)) {
                    this.lazyOrgNameMap.put(orgId, orgObj.getString("name"));
                }
            } else {
                this.lazyBankRollMap.put(orgId, false);
            }
        }
        return this.lazyBankRollMap.getOrDefault(orgId, false);
    }

    /**
     * Filling the name goes through getLazyBankRoll. If the org still has no name, its id text is
     * returned; for example org 42 gives "42".
     */
    private String getLazyOrgName(long orgId) {
        if (!this.lazyOrgNameMap.containsKey(orgId)) {
            getLazyBankRoll(orgId);
        }
        return this.lazyOrgNameMap.getOrDefault(orgId, String.valueOf(orgId));
    }

    /**
     * Runs the cached org-level checks first. It then applies the mixed-booking rule, which
     * depends on the voucher's sourcetype and is therefore not cached.
     */
    private Exception validateOrgBookingMode(long orgId, DynamicObject voucher) {
        Exception orgLevelError = validateOrgLevel(orgId, voucher);
        if (orgLevelError != null) {
            return orgLevelError;
        }
        Map<String, Object> paraMap = getLazySystemParams(orgId);

        // In mixed booking mode, only vouchers whose sourcetype passes isCheckVoucherMixBook are
        // booked.
        boolean isVoucherMixBookJournal = SystemParameterHelper.isVoucherMixBookJournalVal(paraMap.get("cs105"));
        String sourceType = voucher.getString("sourcetype");
        if ((isVoucherMixBookJournal) && (!JournalSyncHepler.isCheckVoucherMixBook(sourceType))) {
            return new KDBizException(ResManager.loadKDString("不在“外部导入/手工凭证/模式凭证/扫描生成”的混合登账不登账。", "VoucherBookJournalBuilder_18", "fi-cas-business", new Object[0]));
        }
        return null;
    }

    /**
     * Checks, in order: bank-roll flag, frozen under structure view "08", presence of system
     * parameters, and whether cs105 allows voucher or mixed booking. The outcome, including a null
     * pass, is cached per org, and the first failure stops the checks.
     */
    private Exception validateOrgLevel(long orgId, DynamicObject voucher) {
        if (this.orgBookingModeCache.containsKey(orgId)) {
            return this.orgBookingModeCache.get(orgId);
        }
        String billno = voucher.getString("billno");
        boolean fisbankroll = getLazyBankRoll(orgId);
        if (!fisbankroll) {
            Exception ex = new KDBizException(ResManager.loadKDString("非资金组织不登账。", "VoucherBookJournalBuilder_7_1", "fi-cas-business", new Object[0]));
            this.orgBookingModeCache.put(orgId, ex);
            return ex;
        }
        QFilter orgFreezeFilter = new QFilter("id", "=", orgId);
        QFilter frozenFilter = new QFilter("structure.isfreeze", "=", true);
        QFilter viewFilter = new QFilter("structure.view.number", "=", "08");
        // One exists query settles whether the org is frozen in that view.
        if (QueryServiceHelper.exists("bos_org", orgFreezeFilter.and(frozenFilter).and(viewFilter).toArray())) {
            Exception ex = new KDBizException(ResManager.loadKDString("该组织无资金组织职能，无法登账。", "VoucherBookJournalBuilder_4", "fi-cas-business", new Object[0]));
            this.orgBookingModeCache.put(orgId, ex);
            return ex;
        }
        Map<String, Object> paraMap = getLazySystemParams(orgId);
        if (null == paraMap) {
            Exception ex = new KDBizException(String.format(ResManager.loadKDString("组织未适配系统参数! %s", "VoucherBookJournalBuilder_7_2", "fi-cas-business", new Object[0]), billno));
            this.orgBookingModeCache.put(orgId, ex);
            return ex;
        }
        Object voucherBookObject = paraMap.get("cs105");

        boolean voucherBookJournal = SystemParameterHelper.isVoucherBookJournalVal(voucherBookObject);
        boolean isVoucherMixBookJournal = SystemParameterHelper.isVoucherMixBookJournalVal(voucherBookObject);
        if ((!voucherBookJournal) && (!isVoucherMixBookJournal)) {
            Exception ex = new KDBizException(ResManager.loadKDString("非凭证登账且非混合登账则不登账", "VoucherBookJournalBuilder_17", "fi-cas-business", new Object[0]));
            this.orgBookingModeCache.put(orgId, ex);
            return ex;
        }
        this.orgBookingModeCache.put(orgId, null);
        return null;
    }

    /**
     * Requires the org's cash init to be enabled with a start period that has a begin date, and
     * the voucher period not to end before that date. It then compares the computed book date with
     * the start, unless ebizdate and biz-date-as-book-date are both on. In that case the
     * comparison moves to validateEntryPeriod. The result is cached per org and voucher.
     */
    private Exception validateOrgInitAndPeriod(long orgId, DynamicObject voucher, boolean isEBizdate) {
        String cacheKey = orgId + "_" + voucher.getPkValue();
        if (this.orgInitPeriodCache.containsKey(cacheKey)) {
            return this.orgInitPeriodCache.get(cacheKey);
        }
        String orgName = getLazyOrgName(orgId);
        String billno = voucher.getString("billno");
        Map<String, Object> paraMap = getLazySystemParams(orgId);
        DynamicObject orgInit = getLazyOrgInit(orgId);
        if (!SystemStatusCtrolHelper.isInitEnable(orgInit)) {
            Exception ex = new KDBizException(SystemStatusCtrolHelper.getNotInitMsg(orgName));
            this.orgInitPeriodCache.put(cacheKey, ex);
            return ex;
        }
        //对于已经启用资金组织，而开始启用期间为空的，属于脏数据，登账日记账需提示
        DynamicObject startPeriod = orgInit.getDynamicObject("startperiod");
        // An enabled org without a start period or begin date is reported rather than treated as
        // having no limit.
        if ((null == startPeriod) || (null == startPeriod.getDate("begindate"))) {
            Exception ex = new KDBizException(String.format(ResManager.loadKDString("%1$s关联的资金组织（%2$s）启用期间为空。", "VoucherBookJournalBuilder_7_3", "fi-cas-business", new Object[0]), billno, orgName));
            this.orgInitPeriodCache.put(cacheKey, ex);
            return ex;
        }
        Date periodStartDate = startPeriod.getDate("begindate");
        if (null == periodStartDate) {
            this.orgInitPeriodCache.put(cacheKey, null);
            return null;
        }
        // Compares the whole voucher period, not a single date: if the period's end date falls
        // before the org's first active day, every entry is rejected.
        Date voucherEnddate = voucher.getDynamicObject("period").getDate("enddate");
        if ((voucherEnddate != null) && (voucherEnddate.before(periodStartDate))) {
            Exception ex = new KDBizException(String.format(ResManager.loadKDString("%s凭证所在期间最后一天不能早于资金组织启用期间第一天。", "VoucherBookJournalBuilder_15", "fi-cas-business", new Object[0]), billno));
            this.orgInitPeriodCache.put(cacheKey, ex);
            return ex;
        }
        if (paraMap != null) {
            boolean isBizDateAsBookDate = BookDateHelper.isBizDateAsBookDate(voucher.getDate("bookeddate"), "gl_voucher", paraMap);
            // With both settings on, each entry's business date decides its book date, so the
            // header-level date check is left to validateEntryPeriod.
            if ((isEBizdate) && (isBizDateAsBookDate)) {
                this.orgInitPeriodCache.put(cacheKey, null);
                return null;
            }
            // Builds the book date from the voucher's bookeddate and header bizdate according to
            // the org parameters. A result before the start date rejects the voucher for this org.
            Date bookDate = BookDateHelper.getBookDate(voucher.getDate("bookeddate"), voucher.getDate("bizdate"), "gl_voucher", paraMap);
            if ((bookDate != null) && (bookDate.before(periodStartDate))) {
                Exception ex = new KDBizException(String.format(ResManager.loadKDString("%s对应期间未启用，登记日记账失败，如需继续复核，请先调整资金组织登账参数为非凭证登账或启用对应的资金组织期间。", "CasErrorCode_15", "fi-cas-business", new Object[0]), orgName));
                this.orgInitPeriodCache.put(cacheKey, ex);
                return ex;
            }
        }
        this.orgInitPeriodCache.put(cacheKey, null);
        return null;
    }

    /**
     * Applies only when ebizdate and biz-date-as-book-date are both on, which is exactly the case
     * validateOrgInitAndPeriod passes over. Missing parameters, init data, start period or begin
     * date all give no error. It is not cached, because the outcome depends on each entry's
     * business date.
     */
    private Exception validateEntryPeriod(long orgId, DynamicObject voucher, Date entryBizDate, boolean isEBizdate, int entrySeq) {
        Map<String, Object> paraMap = getLazySystemParams(orgId);
        if (paraMap == null) {
            return null;
        }
        boolean isBizDateAsBookDate = BookDateHelper.isBizDateAsBookDate(voucher.getDate("bookeddate"), "gl_voucher", paraMap);
        if ((!isEBizdate) || (!isBizDateAsBookDate)) {
            return null;
        }
        DynamicObject orgInit = getLazyOrgInit(orgId);
        if (orgInit == null) {
            return null;
        }
        DynamicObject startPeriod = orgInit.getDynamicObject("startperiod");
        if (startPeriod == null) {
            return null;
        }
        Date periodStartDate = startPeriod.getDate("begindate");
        if (periodStartDate == null) {
            return null;
        }
        //按分录业务日期计算登账日期
        Date bookDate = BookDateHelper.getBookDate(voucher.getDate("bookeddate"), entryBizDate, "gl_voucher", paraMap);
        if ((bookDate != null) && (bookDate.before(periodStartDate))) {
            return new KDBizException(String.format(ResManager.loadKDString("凭证ID%1$s凭证第%2$s分录，对应业务日期早于该组织的出纳初始化启用期间，登记日记账失败，如需继续复核，请先调整资金组织登账参数为非凭证登账或调整出纳初始化启用期间。", "CAS-E-350803", "fi-cas-business", new Object[0]), voucher.getLong("id"), entrySeq));
        }
        return null;
    }

    /**
     * Finds the orgs this org entrusts through preset accounting2capital relations. It keeps
     * distinct non-zero targets in query order and caches the list, empty lists included.
     */
    private List<Long> getEntrustOrgIds(long orgId) {
        if (this.entrustOrgCache.containsKey(orgId)) {
            return this.entrustOrgCache.get(orgId);
        }
        QFilter fromOrgFilter = new QFilter("fromorg", "=", orgId);
        QFilter numberFilter = new QFilter("typerelation.number", "=", "accounting2capital");
        QFilter isPreSetFilter = new QFilter("typerelation.ispreset", "=", "1");
        QFilter[] qFilters = fromOrgFilter.and(numberFilter).and(isPreSetFilter).toArray();
        DynamicObjectCollection results = QueryServiceHelper.query("bos_org_orgrelation", "toorg", qFilters);
        Set<Long> orgIdSet = new LinkedHashSet();
        for (DynamicObject row : results) {
            long toOrgId = row.getLong("toorg");
            if (toOrgId != 0L) {
                orgIdSet.add(toOrgId);
            }
        }
        List<Long> result = new ArrayList(orgIdSet);
        this.entrustOrgCache.put(orgId, result);
        return result;
    }

    /**
     * With one entrusted org: use it if the bank account's use orgs include it, otherwise keep the
     * delegating org. With several: intersect them with the use orgs. One match wins. Several
     * matches give the delegating org when it is itself a use org, otherwise the match with the
     * smallest number. No match keeps the delegating org, as does any chosen org that fails to
     * load.
     */
    private DynamicObject resolveOrgWithDelegation(DynamicObject bankAcct, DynamicObject delegatingOrg, List<Long> entrustOrgIds) {
        Long bankAcctId = (Long) bankAcct.getPkValue();
        long delegatingOrgId = delegatingOrg.getLong("id");
        Set<Long> useOrgIds = AccountBankHelper.getUserAuthorityOrgs(bankAcctId);
        if (useOrgIds == null) {
            useOrgIds = Collections.emptySet();
        }
        log.info("resolveOrgWithDelegation: delegatingOrgId={}, entrustOrgIds={}, useOrgIds={}",
                delegatingOrgId, entrustOrgIds, useOrgIds);
        if (entrustOrgIds.size() == 1) {
            Long entrustOrgId = entrustOrgIds.get(0);
            if (useOrgIds.contains(entrustOrgId)) {
                log.info("resolveOrgWithDelegation: 命中规则1.1.1, 受托组织={}", entrustOrgId);
                DynamicObject entrustOrg = BusinessDataServiceHelper.loadSingleFromCache(entrustOrgId, "bos_org");
                return entrustOrg != null ? entrustOrg : delegatingOrg;
            }
            log.info("resolveOrgWithDelegation: 命中规则1.1.2, 委托组织={}", delegatingOrgId);
            return delegatingOrg;
        }
        // Example: entrusted {A, B, C} and use orgs {B, C, D} match B and C. If the delegating org
        // is not a use org, the smaller number of B and C is chosen.
        Set<Long> entrustOrgIdSet = new HashSet(entrustOrgIds);
        Set<Long> matchedEntrustOrgIds = new HashSet(entrustOrgIdSet);
        matchedEntrustOrgIds.retainAll(useOrgIds);
        if (matchedEntrustOrgIds.size() == 1) {
            Long matchedId = matchedEntrustOrgIds.iterator().next();
            log.info("resolveOrgWithDelegation: 命中规则1.2.1, 受托组织={}", matchedId);
            DynamicObject matchedOrg = BusinessDataServiceHelper.loadSingleFromCache(matchedId, "bos_org");
            return matchedOrg != null ? matchedOrg : delegatingOrg;
        }
        if (matchedEntrustOrgIds.size() > 1) {
            if (useOrgIds.contains(delegatingOrgId)) {
                log.info("resolveOrgWithDelegation: 命中规则1.2.2.1, 委托组织={}", delegatingOrgId);
                return delegatingOrg;
            }
            log.info("resolveOrgWithDelegation: 命中规则1.2.2.2, 匹配受托组织={}", matchedEntrustOrgIds);
            return getSmallestCodeOrg(matchedEntrustOrgIds, delegatingOrg);
        }
        log.info("resolveOrgWithDelegation: 命中规则1.2.3, 委托组织={}", delegatingOrgId);
        return delegatingOrg;
    }

    /**
     * Compares org numbers as strings, so "10" sorts before "9". It falls back to the given org
     * when no ids are given, when no rows are found, or when the chosen org cannot be loaded.
     */
    private DynamicObject getSmallestCodeOrg(Set<Long> orgIds, DynamicObject fallbackOrg) {
        if ((orgIds == null) || (orgIds.isEmpty())) {
            return fallbackOrg;
        }
        QFilter idFilter = new QFilter("id", "in", orgIds);
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id,number", new QFilter[]{idFilter});
        Long smallestOrgId = null;
        String smallestNumber = null;
        for (DynamicObject org : orgs) {
            String number = org.getString("number");
            if ((smallestNumber == null) || (number.compareTo(smallestNumber) < 0)) {
                smallestOrgId = org.getLong("id");
                smallestNumber = number;
            }
        }
        if (smallestOrgId != null) {
            DynamicObject result = BusinessDataServiceHelper.loadSingleFromCache(smallestOrgId, "bos_org");
            return result != null ? result : fallbackOrg;
        }
        return fallbackOrg;
    }

    /**
     * Throws unless the org is enabled ("1") with the bank-roll flag and is not frozen in
     * structure view "08". When it passes, the same org object is returned.
     */
    private DynamicObject resolveOrgWithoutDelegation(DynamicObject fallbackOrg) {
        final long orgId = fallbackOrg.getLong("id");

        final DynamicObject orgFull = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "id,fisbankroll,enable");
        boolean isBankRoll = (orgFull != null) && ("1".equals(orgFull.getString("enable"))) && (orgFull.getBoolean("fisbankroll"));
        if (!isBankRoll) {
            throw new KDBizException(ResManager.loadKDString("该组织无资金组织职能，无法登账。", "VoucherBookJournalBuilder_4", "fi-cas-business", new Object[0]));
        }
        QFilter orgFilter = new QFilter("id", "=", orgId);
        QFilter frozenFilter = new QFilter("structure.isfreeze", "=", true);
        QFilter viewFilter = new QFilter("structure.view.number", "=", "08");
        if (QueryServiceHelper.exists("bos_org", orgFilter.and(frozenFilter).and(viewFilter).toArray())) {
            throw new KDBizException(ResManager.loadKDString("该组织无资金组织职能，无法登账。", "VoucherBookJournalBuilder_4", "fi-cas-business", new Object[0]));
        }
        return fallbackOrg;
    }

    /**
     * Lets IVoucherBookOrgExtPlugin replace the booking org. The first element of the returned
     * list is used when it is a DynamicObject. An empty list, a non-DynamicObject result, or any
     * exception keeps the standard org; an exception is also logged as a warning.
     */
    private DynamicObject applyExtensionPoint(DynamicObject voucher, DynamicObject bankAcct, DynamicObject standardOrg) {
        try {
            PluginProxy<IVoucherBookOrgExtPlugin> pluginProxy = PluginProxy.create(IVoucherBookOrgExtPlugin.class, "kd.sdk.fi.cas.extpoint.journal.IVoucherBookOrgExtPlugin");

            List<Object> results = pluginProxy.callReplace(plugin -> plugin.customBookOrg(voucher, bankAcct, standardOrg));
            if (results == null || results.isEmpty()) {
                return standardOrg;
            }
            Object result = results.get(0);
            if (!(result instanceof DynamicObject)) {
                return standardOrg;
            }
            return (DynamicObject) result;
        } catch (Exception e) {
            log.warn("凭证登账二开扩展点执行异常，降级使用标准组织", e);
            return standardOrg;
        }
    }

    /**
     * A bank account with a non-zero id goes through delegation resolution, or through the
     * no-delegation check when the org has no entrusted orgs; that check can throw. Any non-empty
     * bank account then passes the extension point when a voucher is given. Otherwise a cash
     * account's own org is used when set. In all other cases the voucher org is returned.
     */
    private DynamicObject getJournalOrg(DynamicObject bankAcct, DynamicObject cashAcct, DynamicObject fallbackOrg, DynamicObject voucher) {
        DynamicObject standardOrg = fallbackOrg;
        if (CasHelper.isNotEmpty(bankAcct)) {
            Long bankAcctId = (Long) bankAcct.getPkValue();
            if ((bankAcctId != null) && (bankAcctId != 0L)) {
                long orgId = fallbackOrg.getLong("id");
                List<Long> entrustOrgIds = getEntrustOrgIds(orgId);
                if (!entrustOrgIds.isEmpty()) {
                    standardOrg = resolveOrgWithDelegation(bankAcct, fallbackOrg, entrustOrgIds);
                } else {
                    standardOrg = resolveOrgWithoutDelegation(fallbackOrg);
                }
            }
            if (voucher != null) {
                standardOrg = applyExtensionPoint(voucher, bankAcct, standardOrg);
            }
        } else if (CasHelper.isNotEmpty(cashAcct)) {
            DynamicObject cashOrg = cashAcct.getDynamicObject("org");
            if (cashOrg != null) {
                standardOrg = cashOrg;
            }
        }
        return standardOrg;
    }

    /**
     * Parses each entry's assgrp JSON and marks the voucher with the error of any key found in
     * errorMap. When several keys fail, the last one met stays. The org ids added here were
     * already collected by the caller.
     */
    private void fillErrorData(DynamicObjectCollection billColl, Set<Long> orgIdSet, HashMap<Long, Exception> resultOfAssgrp, Map<String, Exception> errorMap) {
        if (errorMap.size() > 0) {
            for (DynamicObject voucher : billColl) {
                orgIdSet.add(voucher.getDynamicObject("org").getLong("id"));
                DynamicObjectCollection entries = voucher.getDynamicObjectCollection("entries");
                for (DynamicObject entry : entries) {
                    DynamicObject assgrp = entry.getDynamicObject("assgrp");
                    if ((null != assgrp) && (null != assgrp.getString("value"))) {
                        JSONObject jsonObject = JSONObject.parseObject(assgrp.getString("value"));
                        for (String keyStr : jsonObject.keySet()) {
                            Exception exception = errorMap.get(keyStr);
                            if (exception != null) {
                                resultOfAssgrp.put(voucher.getLong("id"), exception);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Batch-path account lookup through the helper's getCasAccounts. A null result means the entry
     * has no bank or cash account dimension.
     */
    private DynamicObject getAccounts(DynamicObject voucherEntryRow) {
        return this.voucherBookHelper.getCasAccounts(voucherEntryRow);
    }
}
