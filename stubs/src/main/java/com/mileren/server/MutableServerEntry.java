/*
 * Stand-in for the data grid platform's entry as a change operation sees it inside the space
 * (served by no registry).
 */
package com.mileren.server;

public interface MutableServerEntry {

    <T> T getPropertyValue(String name);

    void setPathValue(String path, Object value);
}
