// Stand-in for the host platform: string ids from the database's id generator.
package kd.bos.servicehelper;

import kd.bos.db.DB;

public final class DBServiceHelper {
    private DBServiceHelper() {
    }

    public static String genStringId() {
        return String.valueOf(DB.genLongId("t_string_id"));
    }
}
