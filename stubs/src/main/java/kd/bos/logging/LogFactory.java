/* Stand-in for the host platform's logging: hands out loggers over java.util.logging. */
package kd.bos.logging;

import java.util.logging.Logger;

/** Makes a {@link Log} named after a class. */
public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new Log(Logger.getLogger(type.getName()));
    }
}
