/*
 * Unchecked exception that carries only a message string.
 */
package com.mileren.jdbc.analytics_xtreme;

public class AnalyticsXtremeException extends RuntimeException {

    public AnalyticsXtremeException(String msg) {
        super(msg);
    }
}
