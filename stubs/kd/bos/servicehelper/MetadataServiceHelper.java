// Stand-in for the host platform: entity metadata, one type per entity number.
package kd.bos.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObjectType;

public final class MetadataServiceHelper {
    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

    private MetadataServiceHelper() {
    }

    public static DynamicObjectType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName, DynamicObjectType::new);
    }
}
