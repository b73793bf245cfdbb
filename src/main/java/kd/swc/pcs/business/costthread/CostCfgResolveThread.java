/*
 * Reads an uploaded Excel file for a cost configuration import on a worker thread and feeds its
 * rows into the shared CostCfgImportConfig. call binds the submitting request's context, runs
 * resolve, and clears the context in every case. resolve opens the file by the URL held in the
 * import parameters and sets resolveBegin. It then streams rows into either the header list or the
 * data queue, and sets resolveEnd only after the whole sheet has been read. Any failure is logged
 * and rethrown, so resolveEnd stays unset when parsing breaks.
 */
package kd.swc.pcs.business.costthread;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.pcs.business.costcfg.dataimport.CostCfgImportConfig;

/**
 * @Description 成本配置文件解析线程
 */
public class CostCfgResolveThread implements Callable<Object> {

    private static final Log log = LogFactory.getLog(CostCfgResolveThread.class);

    private final RequestContext ctx;

    private final CostCfgImportConfig conf;

    public CostCfgResolveThread(RequestContext ctx, CostCfgImportConfig conf) {
        this.ctx = ctx;
        this.conf = conf;
    }

    @Override
    public Object call() {
        try {
            // The worker thread has no request context of its own, so the caller's context is
            // copied in. The finally block sets it back to null so the thread does not keep it
            // after the task ends.
            RequestContext.copyAndSet(ctx);
            resolve();
        } catch (Exception e) {
            log.error(e);
            throw new RuntimeException(e);
        } finally {
            RequestContext.set(null);
        }

        return null;
    }

    private void resolve() {
        String url = conf.getCostCfgImportParamEntity().getUrl();
        final int headHeight = conf.getFixHeadHeight();
        FileService service = FileServiceFactory.getAttachmentFileService();
        InputStream inputStream = null;
        try {
            // Set before the stream is opened, so resolveBegin is already true even if opening or
            // parsing the file fails.
            conf.setResolveBegin(true);
            inputStream = service.getInputStream(url);
            new ExcelReader().read(inputStream, new SheetHandler() {
                @Override
                public void handleRow(SheetHandler.ParsedRow row) {
                    // With a fixed head height of 2, row 0 is dropped (0 < 1), row 1 goes to the
                    // header list, and rows 2 and later go to the data queue.
                    int rowNum = row.getRowNum();
                    // 去掉表头信息
                    if (rowNum < headHeight - 1) {
                        return;
                    }
                    // 将第一，二行数据当做表头信息
                    if (rowNum <= 1) {
                        conf.getDataHead().add(row.getData());
                    } else {
                        conf.getDataQueues().add(row.getData());
                    }

                    // While the queue holds 9000 or more rows, each further row adds a one-second
                    // pause. This gives whatever drains the shared queue time to catch up before
                    // more rows pile in.
                    if (conf.getDataQueues().size() >= 9000) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            log.error(e);
                            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
                        }
                    }
                }

                @Override
                public void setRowCount(int rowCount) {
                    super.setRowCount(rowCount);
                }
            });
            conf.setResolveEnd(true);
        } catch (Exception e) {
            log.error(ResManager.loadKDString("上传失败，导入模板格式错误。", "CostCfgResolveThread_1", "swc-pcs-business", new Object[0]));
            log.error(e);
            // The original exception is kept as the cause, and call wraps it once more in a
            // RuntimeException.
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                log.error(e);
            }
        }
    }
}
