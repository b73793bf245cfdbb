/*
 * Parameters of one cost configuration import: where the uploaded file is.
 */
package kd.swc.pcs.business.costcfg.dataimport;

/**
 * @Desc 成本配置导入参数
 */
public class CostCfgImportParamEntity {

    /**
     * 上传文件地址
     */
    private final String url;

    public CostCfgImportParamEntity(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
