/*
 * Stand-in for the data grid platform's hook that hands a task the space it runs in (served by no
 * registry).
 */
package org.openspaces.core.executor;

import org.openspaces.core.GigaSpace;

public interface TaskGigaSpaceAware {

    void setGigaSpace(GigaSpace gigaSpace);
}
