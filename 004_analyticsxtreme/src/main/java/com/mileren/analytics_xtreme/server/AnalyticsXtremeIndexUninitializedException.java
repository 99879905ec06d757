/*
 * Unchecked exception that adds only its own type and a message to SpaceRuntimeException.
 */
package com.mileren.analytics_xtreme.server;

import com.mileren.SpaceRuntimeException;

public class AnalyticsXtremeIndexUninitializedException extends SpaceRuntimeException {

    public AnalyticsXtremeIndexUninitializedException(String message) {
        super(message);
    }
}
