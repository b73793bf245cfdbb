/*
 * Stand-in for the host platform's query comparison operators.
 */
package kd.bos.orm.query;

/**
 * Operator texts for QFilter.
 */
public class QCP {

    public static final String equals = "=";
    public static final String in = "in";

    private QCP() {
    }
}
