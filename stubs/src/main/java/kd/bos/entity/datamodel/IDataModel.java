/* Stand-in for the host platform's data model: the data behind a form view. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

/** The data model of a form: its data entity. */
public interface IDataModel {

    /** Sets a field of the data entity. */
    void setValue(String key, Object value);

    DynamicObject getDataEntity();
}
