/* Emptiness tests, handed on to CasHelper. */
package kd.fi.cas.util;

import kd.fi.cas.helper.CasHelper;

public class EmptyUtil {

    public static boolean isEmpty(Object obj) {
        return CasHelper.isEmpty(obj);
    }

    public static boolean isNoEmpty(Object obj) {
        return CasHelper.isNotEmpty(obj);
    }
}
