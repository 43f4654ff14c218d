// Stand-in for the host platform: the push (conversion) service, which makes one target bill per source entry row.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public final class ConvertServiceHelper {
    private ConvertServiceHelper() {
    }

    /**
     * The targets are not saved. Each has sourcebillid, sourcebilltype and one "entry" row copied from its source
     * entry and linked back to it; where the conversion rule (botp_convertrule) links at the head, a billhead_lk row too.
     */
    public static List<DynamicObject> push(String sourceEntity, String targetEntity, List<DynamicObject> sourceBills) {
        DynamicObjectType type = MetadataServiceHelper.getDataEntityType(targetEntity);
        boolean headLink = QueryServiceHelper.exists("botp_convertrule", new QFilter("source", "=", sourceEntity)
                .and("target", "=", targetEntity).and("headlink", "=", true).toArray());
        List<DynamicObject> targets = new ArrayList<>();
        for (DynamicObject source : sourceBills) {
            for (DynamicObject sourceEntry : source.getDynamicObjectCollection("entry")) {
                DynamicObject target = new DynamicObject(type, DB.genLongId(type.getAlias()));
                target.set("sourcebillid", source.getPkValue());
                target.set("sourcebilltype", sourceEntity);
                DynamicObject row = new DynamicObject(MetadataServiceHelper.getDataEntityType(targetEntity + ".entry"));
                for (String name : sourceEntry.getProperties()) {
                    row.set(name, sourceEntry.get(name));
                }
                row.set("id", DB.genLongId(type.getAlias() + "_entry"));
                row.set("sourcebillid", source.getPkValue());
                row.set("sourcebillentryid", sourceEntry.getPkValue());
                target.getDynamicObjectCollection("entry").add(row);
                if (headLink) {
                    DynamicObject link = new DynamicObject(MetadataServiceHelper.getDataEntityType(targetEntity + ".billhead_lk"));
                    link.set("sbillid", source.getPkValue());
                    link.set("stableid", sourceEntity);
                    target.getDynamicObjectCollection("billhead_lk").add(link);
                }
                targets.add(target);
            }
        }
        return targets;
    }
}
