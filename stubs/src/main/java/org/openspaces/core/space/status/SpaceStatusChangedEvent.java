/*
 * Stand-in for the event of a space instance's status change (served by no registry).
 */
package org.openspaces.core.space.status;

import com.mileren.cluster.activeelection.SpaceMode;
import com.mileren.server.space.suspend.SuspendType;

public class SpaceStatusChangedEvent {

    private final SpaceMode spaceMode;
    private final SuspendType suspendType;

    public SpaceStatusChangedEvent(SpaceMode spaceMode, SuspendType suspendType) {
        this.spaceMode = spaceMode;
        this.suspendType = suspendType;
    }

    public SpaceMode getSpaceMode() {
        return spaceMode;
    }

    public SuspendType getSuspendType() {
        return suspendType;
    }
}
