/* Stand-in for the host platform's entity metadata: the design-time description of an entity. */
package kd.bos.metadata.entity;

/** The design-time metadata of an entity; the module only hands it on to its fields. */
public class EntityMetadata {
}
