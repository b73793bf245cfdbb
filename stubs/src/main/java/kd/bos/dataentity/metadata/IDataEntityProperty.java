/*
 * Stand-in for the host platform's entity property contract: a property's name and the database
 * column it is stored in.
 */
package kd.bos.dataentity.metadata;

/**
 * A property of an entity type.
 */
public interface IDataEntityProperty {

    String getName();

    /**
     * The column name; empty for a property that is not stored.
     */
    String getAlias();
}
