// Stand-in for the host platform: copies data entities.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;

public final class OrmUtils {
    private OrmUtils() {
    }

    /** A deep copy: entry rows are copied too, references to other entities are kept; clearPrimaryKey clears the ids. */
    public static Object clone(Object obj, DynamicObjectType type, boolean onlyDbProperty, boolean clearPrimaryKey) {
        DynamicObject source = (DynamicObject) obj;
        DynamicObject copy = new DynamicObject(type);
        for (String name : source.getProperties()) {
            Object value = source.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add((DynamicObject) clone(row, row.getDataEntityType(), onlyDbProperty, clearPrimaryKey));
                }
                value = rows;
            }
            copy.set(name, value);
        }
        if (clearPrimaryKey) {
            copy.set("id", null);
        }
        return copy;
    }
}
