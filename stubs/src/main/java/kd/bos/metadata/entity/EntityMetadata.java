/* Stand-in for the host platform's entity metadata: the design-time description of an entity. */
package kd.bos.metadata.entity;

/** The design-time metadata of an entity, known by its key. */
public class EntityMetadata {

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
