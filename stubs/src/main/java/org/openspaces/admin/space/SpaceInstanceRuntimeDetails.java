/*
 * Stand-in for the data grid platform's runtime details of a space instance (served by no
 * registry).
 */
package org.openspaces.admin.space;

import java.util.Map;

public class SpaceInstanceRuntimeDetails extends SpaceRuntimeDetails {

    public SpaceInstanceRuntimeDetails(Map<String, Integer> countPerClassName) {
        super(countPerClassName);
    }
}
