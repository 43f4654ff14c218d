/* Resolves voucher entries to their bank or cash account, with caches for the batch path. */
package kd.fi.cas.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class VoucherBookHelper {

    private static final Log log = LogFactory.getLog(VoucherBookHelper.class);

    // Fields the journal reads from a preloaded account; other base data only needs its type.
    private static final Map<String, String> SELECT_FIELDS = Map.of(
            "bd_accountbanks", "id,number,name,bankaccountnumber,bank",
            "cas_accountcash", "id,number,name,org");

    // bd_accountview by id, filled by getCachedAccountViewsBatch.
    private final Map<Long, DynamicObject> accountViewCache = new ConcurrentHashMap<>();

    // Base data by entity + "_" + id, filled by readBasedatasByEntry.
    private final Map<String, DynamicObject> baseDataCache = new ConcurrentHashMap<>();

    public VoucherBookHelper() {
    }

    // bd_accountbookstype.ismainbook marks the main book type.
    public boolean isMainBookType(DynamicObject bookType) {
        if (bookType == null) {
            return false;
        }
        QFilter filter = new QFilter("id", "=", bookType.getPkValue()).and("ismainbook", "=", Boolean.TRUE);
        return QueryServiceHelper.exists("bd_accountbookstype", filter.toArray());
    }

    // Single path: loads the account view and base data directly.
    public DynamicObject getCasAccount(DynamicObject entryRow) {
        return resolveAccount(entryRow, false);
    }

    // Batch path: reads the preloaded caches first.
    public DynamicObject getCasAccounts(DynamicObject entryRow) {
        return resolveAccount(entryRow, true);
    }

    public Map<Long, DynamicObject> getCachedAccountViewsBatch(Set<Long> accountIds, String entityName) {
        // checkitementry.asstactitem is the bd_asstacttype reference (flexfield, valuesource).
        DynamicObject[] views = BusinessDataServiceHelper.load(entityName, "id,number,checkitementry.asstactitem",
                new QFilter("id", "in", accountIds).toArray());
        Map<Long, DynamicObject> result = new HashMap<>(views.length);
        for (DynamicObject view : views) {
            result.put(view.getLong("id"), view);
        }
        this.accountViewCache.putAll(result);
        return result;
    }

    // Preloads the base data named by the assgrp JSON values; returns an error for each dimension
    // key that could not be resolved.
    public Map<String, Exception> readBasedatasByEntry(Set<String> assgrpValues) {
        // Dimension key -> non-zero base-data ids, e.g. {"f0001": 5001}.
        Map<String, Set<Long>> idsByKey = new LinkedHashMap<>();
        for (String value : assgrpValues) {
            JSONObject dims = JSONObject.parseObject(value);
            for (String key : dims.keySet()) {
                long id = dims.getLongValue(key);
                if (id != 0L) {
                    idsByKey.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(id);
                }
            }
        }
        Map<String, Exception> errors = new HashMap<>();
        if (idsByKey.isEmpty()) {
            return errors;
        }
        // bd_asstacttype: flexfield is the JSON key, valuesource the entity holding the ids.
        DynamicObjectCollection types = QueryServiceHelper.query("bd_asstacttype", "flexfield,valuesource",
                new QFilter("flexfield", "in", idsByKey.keySet()).toArray());
        Map<String, String> entityByKey = new HashMap<>();
        for (DynamicObject type : types) {
            entityByKey.put(type.getString("flexfield"), type.getString("valuesource"));
        }
        // A key fails when no dimension type names its base data.
        Map<String, Set<Long>> idsByEntity = new HashMap<>();
        for (Map.Entry<String, Set<Long>> e : idsByKey.entrySet()) {
            String entity = entityByKey.get(e.getKey());
            if (CasHelper.isNotEmpty(entity)) {
                idsByEntity.computeIfAbsent(entity, k -> new HashSet<>()).addAll(e.getValue());
            } else {
                errors.put(e.getKey(), new KDBizException(ResManager.loadKDString("核算维度%s未定义基础资料来源。",
                        "VoucherBookHelper_0", "fi-cas-business", e.getKey())));
            }
        }
        // One load per entity; an id that isn't stored leaves its entry without an account.
        for (Map.Entry<String, Set<Long>> e : idsByEntity.entrySet()) {
            String entity = e.getKey();
            DynamicObject[] rows = BusinessDataServiceHelper.load(entity, SELECT_FIELDS.getOrDefault(entity, "id,number,name"),
                    new QFilter("id", "in", e.getValue()).toArray());
            for (DynamicObject row : rows) {
                this.baseDataCache.put(entity + "_" + row.getLong("id"), row);
            }
        }
        if (!errors.isEmpty()) {
            log.info("readBasedatasByEntry unresolved dimensions: {}", errors.keySet());
        }
        return errors;
    }

    // Walks the account view's check items in order and picks the entry's bank or cash account,
    // else the first other dimension the entry fills.
    private DynamicObject resolveAccount(DynamicObject entryRow, boolean useCache) {
        // entry row: "account" -> bd_accountview, "assgrp".value -> JSON of dimension key -> id.
        DynamicObject account = entryRow.getDynamicObject("account");
        DynamicObject assgrp = entryRow.getDynamicObject("assgrp");
        if (account == null || assgrp == null || CasHelper.isEmpty(assgrp.getString("value"))) {
            return null;
        }
        Long accountId = account.getLong("id");
        DynamicObject view = useCache ? this.accountViewCache.get(accountId) : null;
        if (view == null) {
            view = BusinessDataServiceHelper.loadSingleFromCache(accountId, "bd_accountview");
        }
        if (view == null) {
            return null;
        }
        JSONObject dims = JSONObject.parseObject(assgrp.getString("value"));
        String entity = null;
        long id = 0L;
        for (DynamicObject item : view.getDynamicObjectCollection("checkitementry")) {
            // asstactitem: the bd_asstacttype with flexfield (JSON key) and valuesource (entity).
            DynamicObject type = item.getDynamicObject("asstactitem");
            if (type == null) {
                continue;
            }
            long itemId = dims.getLongValue(type.getString("flexfield"));
            if (itemId == 0L) {
                continue;
            }
            String itemEntity = type.getString("valuesource");
            if ("bd_accountbanks".equals(itemEntity) || "cas_accountcash".equals(itemEntity)) {
                entity = itemEntity;
                id = itemId;
                break;
            }
            if (entity == null) {
                entity = itemEntity;
                id = itemId;
            }
        }
        if (entity == null) {
            return null;
        }
        DynamicObject data = useCache ? this.baseDataCache.get(entity + "_" + id) : null;
        return data != null ? data : BusinessDataServiceHelper.loadSingleFromCache(id, entity);
    }
}
