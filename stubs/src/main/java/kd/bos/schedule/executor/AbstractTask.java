/* Stand-in for the host platform's scheduler: the base of a scheduled task. */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/** A task the scheduler runs with a request context and parameters. */
public abstract class AbstractTask {

    public AbstractTask() {
    }

    public abstract void execute(RequestContext ctx, Map<String, Object> params) throws KDException;
}
