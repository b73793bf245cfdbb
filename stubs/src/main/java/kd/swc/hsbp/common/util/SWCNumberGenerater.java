/*
 * Stand-in for the salary base platform's number generator: prefix, date and a counter.
 */
package kd.swc.hsbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Gives unique numbers.
 */
public class SWCNumberGenerater {

    private static final SWCNumberGenerater INSTANCE = new SWCNumberGenerater();

    private final AtomicLong counter = new AtomicLong();

    public static SWCNumberGenerater getInstance() {
        return INSTANCE;
    }

    /**
     * For example "FTFP202612160001".
     */
    public String generaterNextNumber(Date date, String prefix) {
        return prefix + new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(date)
                + String.format(Locale.ROOT, "%04d", counter.incrementAndGet());
    }
}
