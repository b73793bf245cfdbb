/*
 * Builds the field containers of the cost setup customise dialog's dynamic grid.
 */
package kd.swc.pcs.business.costcfg;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.control.EntryFieldAp;

/**
 * @Desc 分摊自定义动态分录帮助类
 */
public class CostCustomCreateEntryHelper {

    /**
     * 创建分录字段容器
     *
     * @param name 列名称
     * @param id 列标识，同时作为字段容器的id和key
     * @return 分录字段容器
     */
    public static EntryFieldAp createEntryFieldAp(String name, String id) {
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        entryFieldAp.setId(id);
        entryFieldAp.setKey(id);
        entryFieldAp.setName(new LocaleString(name));
        return entryFieldAp;
    }
}
