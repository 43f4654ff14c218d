// Stand-in for the host platform: queries flat rows of selected properties from the in-memory store.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    /** Each row holds the selected properties; a path runs through references, and a reference gives its id. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject obj : DataStore.select(entityName, filters)) {
            DynamicObject row = new DynamicObject(obj.getDataEntityType());
            for (String field : selectFields.split(",")) {
                Object value = obj;
                for (String part : field.trim().split("\\.")) {
                    value = value instanceof DynamicObject ? ((DynamicObject) value).get(part) : null;
                }
                row.set(field.trim(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            rows.add(row);
        }
        return rows;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return new DataSet(query(entityName, selectFields, filters));
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !DataStore.select(entityName, filters).isEmpty();
    }
}
