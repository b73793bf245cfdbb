/*
 * Shared keys and limits for cost configuration import and export: result keys (data, success,
 * message), record field names, entity numbers for assistant data and organizations, a date
 * pattern and two separators.
 */
package kd.swc.pcs.business.costcfg;

public class CostCfgInterfaceConstants {
    /**
     * 导入导出查询三方接口最大条数。
     */
    public static final int MAX_COUNT = 10000;

    public final static String KEY_DATA = "data";
    public final static String KEY_SUCCESS = "success";

    public final static String KEY_MESSAGE = "message";

    public final static String SOURCE_TYPE = "sourcetype";
    public final static String SOURCE = "source";
    public final static String OPERATE = "operate";
    public final static String ORG = "org";
    public final static String ID = "id";
    public final static String COST_ADAPTER = "costadapter";
    public final static String BSED = "bsed";

    public final static String COST_STRU_CFG_VALUE = "coststrucfgvalue";
    public final static String COST_STRU_TYPE_CFG_VALUE = "coststrutypecfgvalue";
    public final static String CAL_COST_PROPORTION = "calcostproportion";
    public final static String BOS_ASSISTANTDATA_DETAIL = "bos_assistantdata_detail";
    public final static String BOS_ASSISTANTDATAGROUP = "bos_assistantdatagroup";

    public final static String BOS_ORG = "bos_org";
    public final static String FORMAT_YYYY_MM_DD = "yyyy-MM-dd";

    public final static String IS_IMPORT = "isimport";

    public final static String SPLIT = ",";

    public final static String COST_CFG_TYPE = "costCfgType";

    /**
     * COMMA is not an ASCII comma: it holds the enumeration mark "、", while SPLIT holds ",".
     */
    public final static String COMMA = "、";
}
