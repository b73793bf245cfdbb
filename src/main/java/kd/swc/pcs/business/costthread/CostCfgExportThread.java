/*
 * Runs one batch of a cost configuration export on a worker thread and returns the loaded records
 * grouped by cost adapter id. It restores the caller's request context and normalises the filters:
 * null entries are removed, an id filter is added when rows are selected, and an equality filter
 * on bsed becomes a check that the date lies between bsed and bsled. Records load ordered by
 * number, and each adapter's list keeps that order.
 */
package kd.swc.pcs.business.costthread;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * @Description 成本配置导出线程类，按成本适配方案分组
 */
public class CostCfgExportThread implements Callable<Map<Long, List<DynamicObject>>> {

    private int pageIndex;
    private RequestContext requestContext;
    private List<Long> batchList;
    private int pageSize;
    private String billFormId;
    private List<QFilter> filters;

    public CostCfgExportThread(int pageIndex, RequestContext requestContext, List<Long> batchList, int pageSize,
            String billFormId, List<QFilter> filters) {
        super();
        this.pageIndex = pageIndex;
        this.requestContext = requestContext;
        this.batchList = batchList;
        this.pageSize = pageSize;
        this.billFormId = billFormId;
        this.filters = filters;
    }

    protected static final Log logger = LogFactory.getLog(CostCfgExportThread.class);

    @Override
    public Map<Long,List<DynamicObject>> call() {
        // Installs a copy of the captured context on this pooled thread before the data services
        // are called.
        RequestContext.copyAndSet(requestContext);
        return getExportData(batchList, pageIndex, pageSize, billFormId, filters);
    }

    public Map<Long, List<DynamicObject>> getExportData(List<Long> selectRows, int pageIndex, int pageSize,
            String billFormId, List<QFilter> filters) {

        // A new list is used only when none or an empty one is given. A non-empty list is the
        // caller's own object, so adding the id filter and removing nulls change it too.
        if (CollectionUtils.isEmpty(filters)) {
            filters = new ArrayList<>();
        }
        // When ids are selected, all matching records load at once and paging is ignored.
        // Otherwise pageIndex and pageSize select one page.
        if (selectRows.size() > 0) {
            filters.add(new QFilter("id", "in", selectRows));
            QFilter[] selectIdFilter = convertFilter(filters);
            return queryExportData(selectIdFilter, billFormId);
        } else {
            QFilter[] queryFilters = convertFilter(filters);
            return queryExportData(queryFilters ,pageIndex, pageSize, billFormId);
        }
    }

    private QFilter[] convertFilter(List<QFilter> filters) {
        // Every null entry is dropped before the array is sized, so each array slot gets a filter.
        filters.removeAll(Collections.singleton(null));
        QFilter[] qFilterArray = new QFilter[filters.size()];
        for (int i = 0; i < filters.size(); i++) {
            QFilter qFilter = filters.get(i);
            String property = qFilter.getProperty();
            // Only a filter whose top property is bsed is rewritten, and its value is read as a
            // date string. For example, bsed = D becomes bsed <= D and bsled >= D, which matches
            // records valid on D.
            if ("bsed".equals(property)) {
                dealDataFilter(qFilterArray, i, qFilter);
            } else {
                qFilterArray[i] = filters.get(i);
            }
        }
        return qFilterArray;
    }

    private void dealDataFilter(QFilter[] qFilterArray, int i, QFilter qFilter) {
        Object leftDateObj = qFilter.getValue();
        try {
            Date date = SWCDateTimeUtils.parseDate(String.valueOf(leftDateObj));
            QFilter qFilterDate = new QFilter("bsed", "<=", date);
            // and() attaches the bsled condition to the new bsed filter, and that combined filter
            // takes the original filter's slot.
            qFilterArray[i] = qFilterDate.and(new QFilter("bsled", ">=", date));
        } catch (ParseException e) {
            logger.error("dealDataFilter error", e.getMessage());
            // A value that cannot be parsed ends this batch's call with a KDBizException wrapping
            // the parse error.
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }

    private Map<Long,List<DynamicObject>> queryExportData(QFilter[] filters, String billFormId) {
        // Page 0 with Integer.MAX_VALUE as the size loads all matches as a single page.
        return queryExportData(filters, 0, Integer.MAX_VALUE, billFormId);
    }

    private Map<Long, List<DynamicObject>> queryExportData(QFilter[] filters,
            int pageIndex, int pageSize, String billFormId) {
        // All properties of the form are selected, so the exported records carry every field of
        // the entity.
        String selectField = SWCEntityServiceHelper
                .getSelectProperties(billFormId);
        Map<Long, List<DynamicObject>> dataMap = new HashMap<>(16);
        DynamicObject[] coll = BusinessDataServiceHelper
                .load(billFormId, selectField, filters, "number asc", pageIndex, pageSize);

        for (DynamicObject dy : coll) {
            long costAdapterId = dy.getLong("costadapter.id");
            List<DynamicObject> dynamicObjects = dataMap.get(costAdapterId);
            // The first record of an adapter starts a new list, and later records append to it.
            // Groups sit in a HashMap, so the order between adapters is not kept, while the order
            // inside each group follows the number sort.
            if (CollectionUtils.isEmpty(dynamicObjects)) {
                dynamicObjects = new ArrayList<>();
            }
            dynamicObjects.add(dy);
            dataMap.put(costAdapterId, dynamicObjects);
        }

        return dataMap;
    }
}
