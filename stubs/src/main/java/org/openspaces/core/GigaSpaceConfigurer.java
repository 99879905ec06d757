/*
 * Stand-in for the data grid platform's space API configurer (served by no registry).
 */
package org.openspaces.core;

import org.openspaces.core.space.SpaceConfigurer;

public class GigaSpaceConfigurer {

    private final SpaceConfigurer configurer;

    public GigaSpaceConfigurer(SpaceConfigurer configurer) {
        this.configurer = configurer;
    }

    public GigaSpace create() {
        return new GigaSpace(configurer.space());
    }
}
