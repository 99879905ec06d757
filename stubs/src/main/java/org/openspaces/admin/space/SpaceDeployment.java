/*
 * Stand-in for the data grid platform's space deployment (served by no registry): a stateful
 * processing unit that holds only a space of the same name.
 */
package org.openspaces.admin.space;

import org.openspaces.admin.pu.config.Deployment;

public class SpaceDeployment extends Deployment<SpaceDeployment> {

    public SpaceDeployment(String name) {
        super(name, null);
        setContextProperty("space.name", name);
    }
}
