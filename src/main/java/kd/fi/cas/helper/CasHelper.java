/* Emptiness tests shared by the cash-management code. */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

public class CasHelper {

    // Empty: null, blank text, empty collection or map, a zero amount, or a zero id.
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof String s) {
            return s.trim().isEmpty();
        }
        if (obj instanceof Collection<?> c) {
            return c.isEmpty();
        }
        if (obj instanceof Map<?, ?> m) {
            return m.isEmpty();
        }
        if (obj instanceof BigDecimal d) {
            return d.compareTo(BigDecimal.ZERO) == 0;
        }
        if (obj instanceof Number n) {
            return n.longValue() == 0L;
        }
        return false;
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }
}
