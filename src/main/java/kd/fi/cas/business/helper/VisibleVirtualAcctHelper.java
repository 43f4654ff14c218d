/* Tells virtual bank categories apart. */
package kd.fi.cas.business.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class VisibleVirtualAcctHelper {

    // bd_bankcategory.isvirtual marks a virtual bank category.
    public static boolean checkVirtualAcct(Long bankCateId) {
        QFilter filter = new QFilter("id", "=", bankCateId).and("isvirtual", "=", Boolean.TRUE);
        return QueryServiceHelper.exists("bd_bankcategory", filter.toArray());
    }
}
