/* Checks on settlement base data. */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Static checks only, with no state kept between calls.
 */
public class BaseDataHelper {

    // bd_settlementtype.iscash marks a cash settlement type.
    public static boolean isSettleTypeCash(DynamicObject settleType) {
        // A null settlement type counts as non-cash, so callers need no null check first.
        if (settleType == null) {
            return false;
        }
        // Key and flag are matched in one exists query, so an id that isn't stored gives false.
        QFilter filter = new QFilter("id", "=", settleType.getPkValue()).and("iscash", "=", Boolean.TRUE);
        return QueryServiceHelper.exists("bd_settlementtype", filter.toArray());
    }
}
