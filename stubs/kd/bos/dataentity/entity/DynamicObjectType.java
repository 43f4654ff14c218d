// Stand-in for the host platform: an entity type, named by its entity number.
package kd.bos.dataentity.entity;

public class DynamicObjectType {
    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The table name, used when ids are generated for the entity. */
    public String getAlias() {
        return "t_" + name;
    }
}
