/*
 * Stand-in for the data grid platform's configurer of a proxy to a running space, found by name
 * (served by no registry).
 */
package org.openspaces.core.space;

import com.torvelio.core.IJSpace;

public class SpaceProxyConfigurer implements SpaceConfigurer {

    private final String spaceName;

    public SpaceProxyConfigurer(String spaceName) {
        this.spaceName = spaceName;
    }

    @Override
    public IJSpace space() {
        return IJSpace.find(spaceName, false);
    }
}
