/*
 * Stand-in for the data grid platform's runtime details of a space (served by no registry): the
 * entries per type. The space has no notifications, so no type has notify templates.
 */
package org.openspaces.admin.space;

import java.util.Collections;
import java.util.Map;

public class SpaceRuntimeDetails {

    private final Map<String, Integer> countPerClassName;

    public SpaceRuntimeDetails(Map<String, Integer> countPerClassName) {
        this.countPerClassName = countPerClassName;
    }

    public String[] getClassNames() {
        return countPerClassName.keySet().toArray(new String[0]);
    }

    public Map<String, Integer> getCountPerClassName() {
        return countPerClassName;
    }

    public Map<String, Integer> getNotifyTemplateCountPerClassName() {
        return Collections.emptyMap();
    }
}
