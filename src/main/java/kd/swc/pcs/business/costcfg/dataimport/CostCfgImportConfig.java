/*
 * State shared by the threads of one cost configuration import. The resolve thread reads the
 * uploaded file into the header rows and the data queue and sets the begin and end flags; the rows
 * are maps from column index to cell text. The queue is thread-safe so other threads can drain it
 * while the file is still being read.
 */
package kd.swc.pcs.business.costcfg.dataimport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * @Desc 成本配置导入上下文
 */
public class CostCfgImportConfig {

    private final CostCfgImportParamEntity costCfgImportParamEntity;

    /**
     * 固定表头高度
     */
    private final int fixHeadHeight;

    private volatile boolean resolveBegin;

    private volatile boolean resolveEnd;

    private final List<Map<Integer, String>> dataHead = new ArrayList<>(2);

    private final BlockingQueue<Map<Integer, String>> dataQueues = new LinkedBlockingQueue<>();

    public CostCfgImportConfig(CostCfgImportParamEntity costCfgImportParamEntity, int fixHeadHeight) {
        this.costCfgImportParamEntity = costCfgImportParamEntity;
        this.fixHeadHeight = fixHeadHeight;
    }

    public CostCfgImportParamEntity getCostCfgImportParamEntity() {
        return costCfgImportParamEntity;
    }

    public int getFixHeadHeight() {
        return fixHeadHeight;
    }

    public boolean isResolveBegin() {
        return resolveBegin;
    }

    public void setResolveBegin(boolean resolveBegin) {
        this.resolveBegin = resolveBegin;
    }

    public boolean isResolveEnd() {
        return resolveEnd;
    }

    public void setResolveEnd(boolean resolveEnd) {
        this.resolveEnd = resolveEnd;
    }

    public List<Map<Integer, String>> getDataHead() {
        return dataHead;
    }

    public BlockingQueue<Map<Integer, String>> getDataQueues() {
        return dataQueues;
    }
}
