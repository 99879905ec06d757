/*
 * Stand-in for the data grid platform's result of one partition's run of a task (served by no
 * registry).
 */
package com.mileren.async;

public class AsyncResult<T> {

    private final T result;
    private final Exception exception;

    public AsyncResult(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public T getResult() {
        return result;
    }

    public Exception getException() {
        return exception;
    }
}
