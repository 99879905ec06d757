/*
 * Stand-in for the data grid platform's base runtime exception (served by no registry).
 */
package com.mileren;

public class SpaceRuntimeException extends RuntimeException {

    public SpaceRuntimeException(String message) {
        super(message);
    }

    public SpaceRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
