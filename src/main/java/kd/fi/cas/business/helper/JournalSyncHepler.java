/* Which source-bill fields feed journals, and how source bills and vouchers are classed. */
package kd.fi.cas.business.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class JournalSyncHepler {

    // Source entity -> header field holding its bank-check flag.
    private static final Map<String, String> CONFIG_MAP;
    // Source entity -> entry collection whose rows hold the flag (entrys.bankcheckflag).
    private static final Map<String, String> ENTRY_MAP;
    // Source entity -> further fields read from the bill, each list starting with a comma.
    private static final Map<String, String> FIELDS;

    static {
        Map<String, String> config = new HashMap<>(8);
        config.put("cas_paybill", "bankcheckflag_tag");
        config.put("cas_recbill", "bankcheckflag_tag");
        config.put("cas_agentpaybill", "bankcheckflag_tag");
        config.put("cas_exchangebill", "bankcheckflag_tag");
        CONFIG_MAP = Collections.unmodifiableMap(config);

        Map<String, String> entry = new HashMap<>(4);
        entry.put("fca_transupbill", "entrys");
        entry.put("fca_transdownbill", "entrys");
        ENTRY_MAP = Collections.unmodifiableMap(entry);

        Map<String, String> fields = new HashMap<>(8);
        fields.put("cas_paybill", ",org,payeracctbank,payeracctcash,payerbank,payeename,payeebanknum,payeebank,payeebankname,settletype,settletnumber,feepayer,iscommitbe");
        fields.put("cas_recbill", ",org,accountbank,accountcash,payeebank,payername,payeracctbanknum,f7_payerbank,payerbankname,settletype,settletnumber");
        fields.put("cas_agentpaybill", ",settletype,settletnumber,iscommitbe");
        fields.put("cas_exchangebill", ",iscommitbe");
        FIELDS = Collections.unmodifiableMap(fields);
    }

    public static Map<String, String> getConfigMap() {
        return CONFIG_MAP;
    }

    public static Map<String, String> getEntryMap() {
        return ENTRY_MAP;
    }

    public static Map<String, String> getFields() {
        return FIELDS;
    }

    // Pay, agent pay and exchange bills record in iscommitbe whether they went through the bank link.
    public static boolean isCommitbe(DynamicObject bill, String billType) {
        if ("cas_paybill".equals(billType) || "cas_agentpaybill".equals(billType) || "cas_exchangebill".equals(billType)) {
            return bill.getBoolean("iscommitbe");
        }
        return false;
    }

    // Mixed booking takes only imported, hand-entered, pattern-made and scanned vouchers.
    public static boolean isCheckVoucherMixBook(String sourceType) {
        return "import".equals(sourceType) || "manual".equals(sourceType) || "pattern".equals(sourceType) || "scan".equals(sourceType);
    }
}
