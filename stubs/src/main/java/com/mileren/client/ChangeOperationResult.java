/*
 * Stand-in for the data grid platform's result of one change operation on one entry (served by no
 * registry).
 */
package com.mileren.client;

public class ChangeOperationResult {

    private final Object result;

    public ChangeOperationResult(Object result) {
        this.result = result;
    }

    public Object getResult() {
        return result;
    }
}
