/*
 * Stand-in for the data grid platform's distributed task: here it runs once, in this JVM, on the
 * one partition of the space (served by no registry).
 */
package org.openspaces.core.executor;

import com.mileren.async.AsyncResult;

import java.io.Serializable;
import java.util.List;

public interface DistributedTask<T extends Serializable, R> extends Serializable {

    T execute() throws Exception;

    R reduce(List<AsyncResult<T>> results) throws Exception;
}
