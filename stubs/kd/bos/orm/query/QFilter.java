// Stand-in for the host platform: a query condition, "=" or "in", on a property path through references and entry collections.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Tests conditions in memory: matchAll pools every filter's conditions, and match checks one-name
 * paths on the object itself, then groups longer paths by their first name and needs one
 * collection row, or the referenced object, to pass the whole group.
 */
public class QFilter {
    private final List<Condition> conditions = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        conditions.add(new Condition(Arrays.asList(property.trim().split("\\.")), cp.trim().toLowerCase(), value));
    }

    public QFilter and(QFilter filter) {
        conditions.addAll(filter.conditions);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the object matches all conditions of all filters together. */
    public static boolean matchAll(DynamicObject obj, QFilter[] filters) {
        List<Condition> all = new ArrayList<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                all.addAll(filter.conditions);
            }
        }
        return match(obj, all);
    }

    // Conditions under one entry collection must hold on the same row, as a join would.
    private static boolean match(DynamicObject obj, List<Condition> conditions) {
        Map<String, List<Condition>> nested = new LinkedHashMap<>();
        for (Condition c : conditions) {
            if (c.path.size() == 1) {
                if (!c.test(obj.get(c.path.get(0)))) {
                    return false;
                }
            } else {
                nested.computeIfAbsent(c.path.get(0), k -> new ArrayList<>()).add(c.tail());
            }
        }
        for (Map.Entry<String, List<Condition>> group : nested.entrySet()) {
            Object v = obj.get(group.getKey());
            if (v instanceof DynamicObjectCollection) {
                if (((DynamicObjectCollection) v).stream().noneMatch(row -> match(row, group.getValue()))) {
                    return false;
                }
            } else if (!(v instanceof DynamicObject) || !match((DynamicObject) v, group.getValue())) {
                return false;
            }
        }
        return true;
    }

    /** Compares as a database would: 1, "1" and true alike, numbers by value, a reference by its id. */
    static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof String && b instanceof String) {
            return a.equals(b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        return x != null && y != null ? x.compareTo(y) == 0 : a.toString().equals(b.toString());
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : v;
    }

    private static BigDecimal number(Object v) {
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static final class Condition {
        final List<String> path;
        final String cp;
        final Object value;

        Condition(List<String> path, String cp, Object value) {
            this.path = path;
            this.cp = cp;
            this.value = value;
        }

        Condition tail() {
            return new Condition(path.subList(1, path.size()), cp, value);
        }

        boolean test(Object actual) {
            if ("=".equals(cp)) {
                return same(actual, value);
            }
            if ("in".equals(cp)) {
                Collection<?> values = value instanceof Collection ? (Collection<?>) value
                        : value instanceof Object[] ? Arrays.asList((Object[]) value) : List.of(value);
                return values.stream().anyMatch(v -> same(actual, v));
            }
            // Only "=" and "in" are evaluated here, and any other comparison throws, whereas the
            // platform's QFilter also accepts operators such as ">" and "like".
            throw new UnsupportedOperationException("compare: " + cp);
        }
    }
}
