// Stand-in for the host platform: the in-memory database, one table of objects per entity, keyed by id.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public final class DataStore {
    private static final Map<String, Map<String, DynamicObject>> TABLES = new ConcurrentHashMap<>();

    private DataStore() {
    }

    /** Stores a copy of each object; one without an id gets a new one. */
    public static void save(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        if (obj.getPkValue() == null || obj.getLong("id") == 0L) {
            obj.set("id", DB.genLongId(obj.getDataEntityType().getAlias()));
        }
        table(entity).put(String.valueOf(obj.getPkValue()), copy(obj));
    }

    /** A copy of the stored object, or null. */
    public static DynamicObject find(String entity, Object pk) {
        DynamicObject obj = pk == null ? null : table(entity).get(String.valueOf(pk));
        return obj == null ? null : copy(obj);
    }

    /** Copies of the stored objects that every filter matches. */
    public static List<DynamicObject> select(String entity, QFilter[] filters) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject obj : table(entity).values()) {
            if (QFilter.matchAll(obj, filters)) {
                rows.add(copy(obj));
            }
        }
        return rows;
    }

    public static void clear() {
        TABLES.clear();
    }

    private static DynamicObject copy(DynamicObject obj) {
        return (DynamicObject) OrmUtils.clone(obj, obj.getDataEntityType(), true, false);
    }

    private static Map<String, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }
}
