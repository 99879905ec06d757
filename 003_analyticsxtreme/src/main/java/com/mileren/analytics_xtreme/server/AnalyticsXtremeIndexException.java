/*
 * Unchecked exception for index failures in the analytics server, carrying a message and,
 * optionally, the underlying cause.
 */
package com.mileren.analytics_xtreme.server;

import com.mileren.SpaceRuntimeException;

public class AnalyticsXtremeIndexException extends SpaceRuntimeException {
    public AnalyticsXtremeIndexException(String message) {
        super(message);
    }

    public AnalyticsXtremeIndexException(String message, Throwable cause) {
        super(message, cause);
    }
}
