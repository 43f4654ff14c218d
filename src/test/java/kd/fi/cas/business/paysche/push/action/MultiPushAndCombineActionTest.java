/*
 * Tests how MultiPushAndCombineAction merges pay-schedule lines into payment bills. Each test
 * builds cas_payapply source bills in memory and describes pay-schedule lines by bill, entry,
 * batch, fund amount, draft amount and master flag. It wraps those lines in a PushContext and runs
 * the action once. It then reads the merged bills, kept per batch in separate fund and draft maps.
 * Failures surface as KDBizException from the same run.
 */
package kd.fi.cas.business.paysche.push.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.paysche.bean.PaySchePayInfo;
import kd.fi.cas.business.paysche.push.PushContext;

class MultiPushAndCombineActionTest {

    @BeforeEach
    void setUp() {
        // DataStore is static and shared, so a convert rule saved by one test would stay visible
        // to the next unless it is cleared here.
        DataStore.clear();
    }

    // A cas_payapply bill with the given entry ids.
    private static DynamicObject source(long id, long... entryIds) {
        // Every entry gets amount 10, and its id is the one the pay infos point at through their
        // entry id string.
        DynamicObject bill = new DynamicObject(MetadataServiceHelper.getDataEntityType("cas_payapply"), id);
        for (long entryId : entryIds) {
            DynamicObject row = new DynamicObject(MetadataServiceHelper.getDataEntityType("cas_payapply.entry"), entryId);
            row.set("amount", BigDecimal.TEN);
            // In this DynamicObject, the first call creates and stores the empty entry collection,
            // so later adds land on the bill.
            bill.getDynamicObjectCollection("entry").add(row);
        }
        return bill;
    }

    /**
     * A null fund or draft amount stays null, so the line has no part of that kind: info(...,
     * null, 5, false) has only a draft amount of 5.
     */
    private static PaySchePayInfo info(long billId, String entryId, String batch, Integer fund, Integer draft, boolean master) {
        return new PaySchePayInfo(billId, entryId, batch, fund == null ? null : BigDecimal.valueOf(fund),
                draft == null ? null : BigDecimal.valueOf(draft), master);
    }

    /**
     * The action runs synchronously on the context; merged bills are read back from it, and
     * exceptions reach assertThrows unchanged.
     */
    private static PushContext run(List<DynamicObject> sources, PaySchePayInfo... infos) {
        PushContext context = new PushContext(Arrays.asList(infos));
        new MultiPushAndCombineAction(context, sources).doExecute();
        return context;
    }

    // Batch -> the merged bill's entries' source entry ids, in order (the head's own entries first).
    private static Map<String, List<String>> entries(Map<String, DynamicObject> bills) {
        // A TreeMap sorts batches, which keeps failure messages readable; only the order within
        // each entry list matters to the assertions.
        Map<String, List<String>> result = new TreeMap<>();
        bills.forEach((batch, bill) -> result.put(batch,
                bill.getDynamicObjectCollection("entry").stream().map(r -> r.getString("sourcebillentryid")).toList()));
        return result;
    }

    @Test
    void mergesEachBatchAndKindUnderItsMasterBill() {
        // 1001 has draft lines only, 1003 fund lines only; the masters come after other lines of their batch.
        PushContext context = run(Arrays.asList(source(1001L, 2001L, 2002L), source(1003L, 2005L), source(1002L, 2003L, 2004L)),
                info(1001L, "2001", "B1", null, 5, false),
                info(1001L, "2002", "B2", null, 15, false),
                info(1003L, "2005", "B1", 70, null, false),
                info(1002L, "2003", "B1", 50, 10, true),
                info(1002L, "2004", "B2", 40, 20, true));

        // Fund side: B1 holds master entry 2003 and then 2005, while 2001 and 2002 drop out for
        // lack of a fund amount. Draft side: 2005 drops out. The master's entry leads even though
        // its info comes last.
        assertEquals(Map.of("B1", List.of("2003", "2005"), "B2", List.of("2004")), entries(context.getFundPayBills()));
        assertEquals(Map.of("B1", List.of("2003", "2001"), "B2", List.of("2004", "2002")), entries(context.getBillPayBills()));
    }

    @Test
    void entryScheduledInTwoBatchesGetsACopyWithItsOwnId() {
        // One entry with both amounts in two batches yields four bills: one fund and one draft
        // bill per batch.
        PushContext context = run(List.of(source(1001L, 2001L)),
                info(1001L, "2001", "B1", 100, 10, true),
                info(1001L, "2001", "B2", 50, 20, true));

        for (Map<String, DynamicObject> bills : List.of(context.getFundPayBills(), context.getBillPayBills())) {
            assertEquals(Map.of("B1", List.of("2001"), "B2", List.of("2001")), entries(bills));
            // A missing id reads as 0 through getLong, so the check also rejects a bill whose id
            // was cleared and never set again.
            long b1 = bills.get("B1").getLong("id"), b2 = bills.get("B2").getLong("id");
            assertTrue(b1 != b2 && b1 != 0L && b2 != 0L, "distinct set ids: " + b1 + ", " + b2);
        }
    }

    @Test
    void rejectsEmptyPushesAndHeadLinkedConversions() {
        // Pay infos on entry ids the source bill lacks: nothing is pushed.
        KDBizException none = assertThrows(KDBizException.class,
                () -> run(List.of(source(1001L, 2001L)), info(1001L, "9999", "B1", 100, 10, true)));
        // Entry 9999 is not on bill 1001, so no line matches and the whole push fails.
        assertEquals("下推失败", none.getMessage());

        // A conversion linked at the head cannot be merged by entry.
        DynamicObject rule = new DynamicObject(MetadataServiceHelper.getDataEntityType("botp_convertrule"), 1L);
        rule.set("source", "cas_payapply");
        rule.set("target", "cas_paybill");
        rule.set("headlink", true);
        SaveServiceHelper.save(new DynamicObject[] {rule});
        KDBizException headLinked = assertThrows(KDBizException.class,
                () -> run(List.of(source(1001L, 2001L)), info(1001L, "2001", "B1", 100, null, true)));
        // The message names the source entity and bill id 1001 of the head-linked line.
        assertEquals("付款失败，因为合并付款的排程单对应的业务源单[类型：cas_payapply，ID：1001]非分录下推。", headLinked.getMessage());
    }
}
