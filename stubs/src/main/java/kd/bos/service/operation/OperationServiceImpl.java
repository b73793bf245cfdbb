/*
 * Stand-in for the host platform's local operation service. Only the "save" operation is known: it
 * checks the fields the metadata marks required (empty text, null or a reference id 0 fail), saves
 * the objects that pass and reports the others.
 */
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Property;
import kd.bos.entity.operate.result.OperationResult;
import standin.Store;

/**
 * Runs operations on data entities in this process.
 */
public class OperationServiceImpl {

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] objects, OperateOption option) {
        if (!"save".equals(operationKey)) {
            throw new UnsupportedOperationException("The stand-in knows only the save operation, not " + operationKey);
        }
        OperationResult result = new OperationResult();
        List<DynamicObject> passed = new ArrayList<>();
        for (DynamicObject object : objects) {
            String missing = missingRequiredField(object);
            if (missing == null) {
                passed.add(object);
            } else {
                result.addErrorInfo(object.getPkValue(), "\"" + missing + "\" is required.");
            }
        }
        Store.save(passed.toArray(new DynamicObject[0]));
        for (DynamicObject object : passed) {
            result.getSuccessPkIds().add(object.getPkValue());
        }
        return result;
    }

    private static String missingRequiredField(DynamicObject object) {
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            if (((Property) property).isRequired()) {
                Object value = ((Property) property).isRef() ? object.get(property.getName() + "_id") : object.get(property.getName());
                if (Store.isEmptyId(value)) {
                    return property.getName();
                }
            }
        }
        return null;
    }
}
