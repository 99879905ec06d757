/*
 * Stand-in for the data grid platform's future of an asynchronous space operation (served by no
 * registry).
 */
package com.mileren.async;

import java.util.concurrent.Future;

public interface AsyncFuture<T> extends Future<T> {
}
