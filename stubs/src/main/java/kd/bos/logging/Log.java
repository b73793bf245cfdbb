/* Stand-in for the host platform's logging: a thin wrapper over java.util.logging. */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/** A logger taking "{}" placeholders; a trailing Throwable argument is logged as the throwable. */
public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void info(String message, Object... args) {
        log(Level.INFO, message, args);
    }

    public void error(String message, Object... args) {
        log(Level.SEVERE, message, args);
    }

    public void error(Throwable throwable) {
        logger.logp(Level.SEVERE, logger.getName(), null, String.valueOf(throwable), throwable);
    }

    private void log(Level level, String message, Object[] args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        int count = args.length;
        Throwable thrown = null;
        if (count > 0 && args[count - 1] instanceof Throwable) {
            thrown = (Throwable) args[count - 1];
            count--;
        }
        String pattern = String.valueOf(message);
        StringBuilder text = new StringBuilder();
        int from = 0;
        for (int arg = 0; arg < count; arg++) {
            int at = pattern.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            text.append(pattern, from, at).append(args[arg]);
            from = at + 2;
        }
        text.append(pattern.substring(from));
        logger.logp(level, logger.getName(), null, text.toString(), thrown);
    }
}
