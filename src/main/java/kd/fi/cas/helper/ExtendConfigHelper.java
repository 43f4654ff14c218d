/* Reads switches from the cash-management extension config. */
package kd.fi.cas.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ExtendConfigHelper {

    // cas_extendconfig rows: number (switch name), value; on when the row says true.
    public static boolean isReturnVoucherBookMsg() {
        QFilter filter = new QFilter("number", "=", "isReturnVoucherBookMsg").and("value", "=", Boolean.TRUE);
        return QueryServiceHelper.exists("cas_extendconfig", filter.toArray());
    }
}
